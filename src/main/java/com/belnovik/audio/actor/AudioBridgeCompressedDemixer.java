/*
 * Works like AudioBridgeDemixer, but also runs the difference signal through a Compressor built
 * for AudioUtils.FOURTY_FOUR_KILO with the given parameters, one stereo frame at a time.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioBridge;
import com.belnovik.audio.AudioUtils;
import com.belnovik.audio.dsp.Compressor;
import com.belnovik.fluo.utils.Memory;

import io.netty.buffer.ByteBuf;

/**
 * Same as demixer, plus compression of packets.
 */
public class AudioBridgeCompressedDemixer extends AudioBridgeDemixer {
    private Compressor compressor;

    public AudioBridgeCompressedDemixer(AudioBridge bridge,
                                        ActorRef drain,
                                        ActorRef source,
                                        Compressor.Parameters compressorParameters) {
        super(bridge, drain, source);
        compressor = new Compressor(AudioUtils.FOURTY_FOUR_KILO, compressorParameters);
    }

    public AudioBridgeCompressedDemixer(AudioBridge bridge,
                                        ActorRef drain,
                                        ActorRef source,
                                        Compressor.Parameters compressorParameters,
                                        String id) {
        super(bridge, drain, source, id);
        compressor = new Compressor(AudioUtils.FOURTY_FOUR_KILO, compressorParameters);
    }

    /**
     * Two-element scratch frame reused for every frame and passed to compressor.process as both
     * input and output.
     */
    private final short[] sample = new short[2];

    @Override
    protected Flow.Packet process(Flow.Packet packet) {
        int bytes = packet.data.readableBytes();
        ByteBuf data = Memory.ALLOCATOR.buffer(bytes, bytes);

        // Each pass reads one frame of two 16-bit samples, so a packet should hold a multiple of 4
        // bytes and no more than the stored packet.
        while (packet.data.isReadable()) { // optimize: minor changes to the compressor to process directly in the buffer
            for (int c = 0; c < 2; c++) {
                sample[c] = AudioUtils.clipCheck(packet.data.readShort() - lastPacket.data.readShort());
            }
            compressor.process(sample, sample, 0, 2, 2);
            for (int c = 0; c < 2; c++) {
                data.writeShort(sample[c]);
            }
        }
        // Both inputs are released; the new buffer belongs to the returned packet.
        packet.data.release();
        releasePacket();
        return new Flow.Packet(data);
    }
}
