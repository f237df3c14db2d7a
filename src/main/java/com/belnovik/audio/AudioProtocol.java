package com.belnovik.audio;

import com.belnovik.protocol.Protocol;

import io.netty.buffer.ByteBuf;

/**
 * Messages of the pull-driven audio chain: links between a source and a drain, and the flow of
 * pulls and packets. Packet data is big-endian 16-bit interleaved stereo at 44.1 kHz.
 */
public interface AudioProtocol {

    interface AudioLink extends AudioProtocol {

        class AudioAttach implements AudioLink {
            public final String tag;

            public AudioAttach(String tag) {
                this.tag = tag;
            }
        }

        class AudioAttached implements AudioLink {
            public final String tag;

            public AudioAttached(String tag) {
                this.tag = tag;
            }
        }

        class AudioDetach implements AudioLink {
            public final String tag;

            public AudioDetach(String tag) {
                this.tag = tag;
            }
        }

        class AudioDetached implements AudioLink {
            public final String tag;

            public AudioDetached(String tag) {
                this.tag = tag;
            }
        }
    }

    interface Flow extends AudioProtocol {

        /**
         * Asks for force frames; a frame is two 16-bit channels, 4 bytes.
         */
        class Pull implements Flow {
            /**
             * Count of frames, not bytes: Pull(1024) asks for 1024 * 4 = 4096 bytes of packet
             * data.
             */
            public final int force;

            public Pull(int force) {
                this.force = force;
            }
        }

        class Packet implements Flow {
            public final ByteBuf data;
            /**
             * Marks the data as silence rather than decoded audio; the one-argument constructor
             * always sets it false.
             */
            public final boolean silence;

            public Packet(ByteBuf data) {
                this(data, false);
            }

            public Packet(ByteBuf data, boolean silence) {
                this.data = data;
                this.silence = silence;
            }
        }
    }

    /**
     * Audio time, counted in the bytes of the packets it has ticked over.
     */
    interface AudioClock extends Protocol.Clock {
        /**
         * At 44.1 kHz, 16-bit stereo, one second is 44100 * 4 = 176400 bytes, so 1000 ms of audio
         * is 176400 bytes.
         */
        long bytes();

        long milliseconds();

        void tick(Flow.Packet packet);
    }
}
