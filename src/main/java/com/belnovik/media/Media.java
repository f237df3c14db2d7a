/*
 * Defines the media messages exchanged by actors: the Storage acts Load and AbortLoad, and the
 * feedback Loaded, LoadError and LoadAborted. A Model folds this feedback into the progress of
 * loads in flight. Track describes a playable item with optional cue points and parameters, which
 * fullUri turns into a query string. Storage.Util strips such a query again to find the file under
 * a storage root.
 */
package com.belnovik.media;

import com.belnovik.protocol.Protocol;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public interface Media {

    /**
     * Storage of media: loads turn a uri into a Track and report their progress.
     */
    interface Storage extends Media {

        class Load implements Storage, Protocol.Act {
            public final String uri;

            public Load(String uri) {
                this.uri = uri;
            }
        }

        class AbortLoad implements Storage, Protocol.Act {
            public final String uri;

            public AbortLoad(String uri) {
                this.uri = uri;
            }
        }

        /**
         * Progress of a load in percent; 100 means done.
         */
        class Loaded implements Storage, Protocol.Feedback {
            public final String uri;
            public final int progress;

            public Loaded(String uri, int progress) {
                this.uri = uri;
                this.progress = progress;
            }
        }

        class LoadError implements Storage, Protocol.Feedback {
            public final String uri;
            public final Exception cause;

            public LoadError(String uri, Exception cause) {
                this.uri = uri;
                this.cause = cause;
            }
        }

        class LoadAborted implements Storage, Protocol.Feedback {
            public final String uri;

            public LoadAborted(String uri) {
                this.uri = uri;
            }
        }

        /**
         * Progress of the loads in flight, by uri.
         */
        class Model implements Protocol.Model {
            /**
             * Only loads still under 100 percent are kept; a uri absent from the map is done,
             * failed, aborted or never started.
             */
            protected final Map<String, Integer> loads = new HashMap<>();

            public void update(Protocol.Feedback feedback) {
                if (feedback instanceof Loaded) {
                    Loaded loaded = (Loaded) feedback;
                    // Progress of 100 or above ends the load, so Loaded(uri, 40) stores 40 and
                    // Loaded(uri, 100) removes the entry.
                    if (loaded.progress < 100) loads.put(loaded.uri, loaded.progress);
                    else loads.remove(loaded.uri);
                } else if (feedback instanceof LoadError) {
                    loads.remove(((LoadError) feedback).uri);
                } else if (feedback instanceof LoadAborted) {
                    onLoadAborted((LoadAborted) feedback);
                }
            }

            /**
             * Protected hook for subclasses; an override that does not remove the uri leaves its
             * entry in place.
             */
            protected void onLoadAborted(LoadAborted aborted) {
                loads.remove(aborted.uri);
            }

            public Integer progress(String uri) {
                // Returns null rather than 0 when the uri has no load in flight.
                return loads.get(uri);
            }
        }

        class Util {

            private Util() {
            }

            /**
             * The file of a storage uri under root; a query on the uri is not part of the file.
             */
            public static String pathOf(File root, String uri) {
                // Only the first '?' counts, e.g. a/b.mp3?x=1 under root /m gives /m/a/b.mp3.
                int query = uri.indexOf('?');
                return new File(root, query < 0 ? uri : uri.substring(0, query)).getPath();
            }
        }
    }

    /**
     * A playable track; duration in milliseconds, negative for an endless one.
     */
    class Track implements Media, Protocol.Message {
        public final String key;
        public final String uri;
        public final long duration;
        public final CuePoints cuePoints;
        public final Map<String, String> parameters;

        public Track(String key, String uri, long duration, CuePoints cuePoints,
                Map<String, String> parameters) {
            this.key = key;
            this.uri = uri;
            this.duration = duration;
            this.cuePoints = cuePoints;
            // Null parameters are replaced by an immutable empty map, so fullUri can call isEmpty
            // without a null check; a non-null map is stored as given.
            this.parameters = parameters == null ? Collections.emptyMap() : parameters;
        }

        /**
         * The uri with the track's parameters as its query, as a deck loads it.
         */
        public String fullUri() {
            if (parameters.isEmpty()) return uri;
            // Entries are joined in the map's iteration order without URL encoding, e.g. uri t.mp3
            // with {gain=2} gives t.mp3?gain=2.
            return uri + "?" + parameters.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("&"));
        }

        @Override
        public String toString() {
            return "Track{" + key + ", " + uri + ", " + duration + "ms}";
        }
    }

    class CuePoints {
        public final CuePoint in;
        public final CuePoint out;

        public CuePoints(CuePoint in, CuePoint out) {
            this.in = in;
            this.out = out;
        }
    }

    /**
     * Start and length in milliseconds; -1 leaves a field unset.
     */
    class CuePoint {
        /**
         * Shared value for a cue point with both fields unset; LocalStorage uses it for in and
         * out.
         */
        public static final CuePoint UNSET = new CuePoint(-1, -1);

        public final long start;
        public final long length;

        public CuePoint(long start, long length) {
            this.start = start;
            this.length = length;
        }
    }
}
