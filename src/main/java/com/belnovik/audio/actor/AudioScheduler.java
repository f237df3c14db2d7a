/*
 * Passes packets through unchanged while using their audio as a clock for delivering delayed
 * messages. Each DelayedMessage, whether sent alone or in an array, is given a byte deadline. Each
 * packet advances the clock, every due message is sent, and only then is the packet emitted. Time
 * advances only as packets flow, so messages wait while no packets arrive.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioProtocol.Flow.Packet;
import com.belnovik.audio.AudioTimeUnit;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AudioScheduler extends AudioActor.Processor {
    private final AudioProtocol.AudioClock clock = AudioTimeUnit.clock();
    private final List<Map.Entry<Long, DelayedMessage>> schedule = new ArrayList<>();

    @Override
    public void onReceive(final Object message) throws Exception {
        if(message instanceof DelayedMessage) {
            schedule((DelayedMessage) message);
        } else if(message instanceof DelayedMessage[]) {
            for(final DelayedMessage delayedMessage : (DelayedMessage[]) message) {
                schedule(delayedMessage);
            }
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected void onPacket(final Packet packet) {
        clock.tick(packet);
        checkSchedule();
        emit(packet);
    }

    public long bytes() {
        return clock.bytes();
    }

    public long milliseconds() {
        return clock.milliseconds();
    }

    protected void schedule(final DelayedMessage delayedMessage) {
        // The deadline is the clock's current byte count plus the delay in milliseconds converted
        // by AudioTimeUnit, so it is measured against the audio that has passed, not against wall
        // time.
        final long delay = clock.bytes() +
                AudioTimeUnit.MILLISECONDS.toBytes(delayedMessage.delay);
        schedule.add(new AbstractMap.SimpleImmutableEntry<>(delay, delayedMessage));
    }

    protected void checkSchedule() {
        if(schedule.isEmpty()) {
            return;
        }

        final Iterator<Map.Entry<Long, DelayedMessage>> iterator = schedule.iterator();
        DelayedMessage delayedMessage;
        Map.Entry<Long, DelayedMessage> entry;

        while(iterator.hasNext()) {
            entry = iterator.next();
            // Several entries may fire on one packet, in the order they were scheduled; each is
            // sent with its stored sender and then removed.
            if(entry.getKey() <= clock.bytes()) {
                delayedMessage = entry.getValue();
                delayedMessage.receiver.tell(delayedMessage.message, delayedMessage.sender);
                iterator.remove();
            }
        }
    }

    /**
     * A message to send once the given milliseconds of audio have passed, with the sender to
     * report.
     */
    public static final class DelayedMessage {
        final long delay;
        final ActorRef receiver;
        final Object message;
        final ActorRef sender;

        public DelayedMessage(final long delay, final ActorRef receiver, final Object message,
                              final ActorRef sender) {
            this.delay = delay;
            this.receiver = receiver;
            this.message = message;
            this.sender = sender;
        }
    }
}
