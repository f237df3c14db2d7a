package com.belnovik.streaming.metadata;

/**
 * Metadata a source sends along its stream; a mount point passes it on to its targets.
 */
public interface MetadataUpdate {

    class ShoutcastMetadataUpdate implements MetadataUpdate {
        /**
         * Sent to ICY listeners as StreamTitle='title'; encoded as UTF-8.
         */
        public final String title;

        public ShoutcastMetadataUpdate(String title) {
            this.title = title;
        }
    }
}
