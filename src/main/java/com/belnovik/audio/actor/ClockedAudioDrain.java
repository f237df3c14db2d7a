/*
 * Pulls audio from the attached source on its own clock instead of waiting for demand. After
 * attach, startRound sends one pull at once; each later packet hands the current pullPeriod to a
 * Puller thread, which sleeps that long minus the running average latency and then sends the next
 * pull. Every ADJUST_PACKETS packets, the measured round time is compared with the time that many
 * pulls should take at AudioUtils.FOURTY_FOUR_KILO, and pullPeriod is corrected. The Latency
 * object is shared by the actor thread and the puller thread. If the puller is busy, the pull is
 * retried later through the actor's own mailbox.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioUtils;

import java.util.LinkedList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.FastMath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.FiniteDuration;

/**
 * Warning: this class uses multi-threading
 *
 * Drain which uses clock-based synchronization instead of the relaxed pull-based one,
 * which means that it pulls data on it's own periodical basis.
 * Pulls are sent from a side thread, and the interval between pulls is adjusted
 * every round of packets so that drain and source time flows stay in sync.
 */
public class ClockedAudioDrain extends AudioActor.Drain {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClockedAudioDrain.class);

    private static final int FORCE = 1764;
    /**
     * One Pull instance is reused for every pull, both the direct one in startRound and those sent
     * by the puller thread.
     */
    private static final AudioProtocol.Flow.Pull PULL = new AudioProtocol.Flow.Pull(FORCE);
    public static final int LATENCY_SCALE = 6;
    /**
     * A power-of-two window lets next divide by a shift; with scale 6 the window holds 64
     * latencies.
     */
    private static final int LATENCY_SIZE = 1 << LATENCY_SCALE;
    private static final int ADJUST_PACKETS = 25;
    /**
     * Numerator for the traced sample rate: dividing it by the nanoseconds of one round gives the
     * per-second rate of the FORCE * ADJUST_PACKETS pulled units.
     */
    private static final double RATE_CONSTANT = FastMath.pow(10.0, 9) * FORCE * ADJUST_PACKETS;
    private static final long ADJUST_NANOS = AudioUtils.nanoSecondDuration(FORCE * ADJUST_PACKETS, AudioUtils.FOURTY_FOUR_KILO);
    private final Latency latency = new Latency();
    /**
     * Holds the negated start time during a round, so adding System.nanoTime() at its end leaves
     * the elapsed nanoseconds.
     */
    private long roundTime;
    private int packets;
    /**
     * Starts at the nominal duration of one pull and is then corrected every round.
     */
    private long pullPeriod = AudioUtils.nanoSecondDuration(FORCE, AudioUtils.FOURTY_FOUR_KILO);
    private Puller puller;
    public static final FiniteDuration PULL_RETRY_DELAY = FiniteDuration.create(10, TimeUnit.MILLISECONDS);
    public static final String RETRY_PULL = "RETRY_PULL";
    private int retries = 0;
    public static final int PULL_RETRY_WARNING = 5;

    static class Latency {
        long sum = 0; // sum of all latencies in sliding window
        long average; // average latency
        long timestamp;
        LinkedList<Long> values = new LinkedList<>();

        /**
         * The start time is stored negated, so count only has to add the current time to get the
         * elapsed time.
         */
        void mark() {
            timestamp = -System.nanoTime();
        }

        void count() {
            average = next(timestamp + System.nanoTime());
        }

        /**
         * Keeps the sum of the last 64 values but always divides by 64, so the average reads low
         * until the window fills: one value of 640000 gives 10000.
         */
        long next(long value) {
            values.offer(value);
            sum += value;
            if (values.size() > LATENCY_SIZE) {
                sum -= values.poll();
            }
            return sum >> LATENCY_SCALE;
        }
    }

    // Side thread that sends a pull to the source after each requested delay
    static class Puller implements Runnable {
        final ActorRef source, drain;
        final Latency latency;
        /**
         * offer on a SynchronousQueue succeeds only while run is blocked in take, so pullAfter
         * returns false whenever the thread is still sleeping or sending.
         */
        final SynchronousQueue<Long> queue = new SynchronousQueue<>();
        Thread self;

        Puller(ActorRef source, ActorRef drain, Latency latency) {
            this.source = source;
            this.drain = drain;
            this.latency = latency;
            start();
        }

        /**
         * Returns early if already running, so the call in onAttach after the constructor starts
         * no second thread.
         */
        synchronized void start() {
            if (self != null) {
                return;
            }
            self = new Thread(this, "puller-{" + drain.path().toStringWithoutAddress() + "}");
            self.start();
        }

        /**
         * The interrupt wakes take or sleep, and the resulting InterruptedException ends run.
         */
        synchronized void shutdown() {
            if (self == null) {
                return;
            }
            self.interrupt();
            self = null;
        }

        boolean pullAfter(long delay) {
            return queue.offer(delay);
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Subtracts the average trip time so the pull goes out that much earlier: a
                    // 40000000 ns delay with a 2000000 ns average sleeps 38000000 ns. A
                    // non-positive result returns at once.
                    TimeUnit.NANOSECONDS.sleep(queue.take() - latency.average);
                    // Marking just before the tell makes the latency span from sending the pull to
                    // the packet reaching onPacket.
                    latency.mark();
                    source.tell(PULL, drain);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Resets the round and sends its first pull directly, without any puller delay.
     */
    private void startRound() {
        packets = 0;
        roundTime = -System.nanoTime();
        latency.mark();
        drag(PULL);
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet message) {
        try {
            latency.count();
            packets++;
            if (packets == ADJUST_PACKETS) {
                roundTime += System.nanoTime();
                // Spreads the round's error over its pulls: a target of 1000000000 ns against a
                // measured 1050000000 ns gives -50000000 / 25, so each pull comes 2000000 ns
                // sooner.
                pullPeriod += FastMath.round((ADJUST_NANOS - roundTime) / ADJUST_PACKETS);
                if (LOGGER.isTraceEnabled()) {
                    long rate = FastMath.round(RATE_CONSTANT / roundTime);
                    LOGGER.trace("Adjust round time: [{}]ns", roundTime);
                    LOGGER.trace("Average packet latency: [{}]ns", latency.average);
                    LOGGER.trace("Sample rate: [{}]Hz, nanos per pull: [{}]", rate, pullPeriod);
                }
                // The last packet of a round goes through no puller; the new round pulls at once.
                startRound();
            } else {
                tryPull();
            }
        } finally {
            // The drain is the end of the chain, so the packet's buffer is released here even if
            // adjusting throws.
            message.data.release();
        }
    }

    private void tryPull() {
        // When the puller is not waiting, the pull is retried after PULL_RETRY_DELAY via a
        // RETRY_PULL message.
        if (!puller.pullAfter(pullPeriod)) {
            context().system().scheduler().scheduleOnce(
                    PULL_RETRY_DELAY, self(), RETRY_PULL, context().dispatcher(), null);
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (RETRY_PULL.equals(message)) {
            tryPull();
            // The counter is never cleared on success, so the warning appears once every sixth
            // retry.
            if (++retries > PULL_RETRY_WARNING) {
                log.warning("Too many pull retries.");
                retries = 0;
            }
        } else {
            super.onReceive(message);
        }
    }

    @Override
    public void postStop() throws Exception {
        // puller stays null if the actor stopped before any attach.
        if (puller == null) {
            return;
        }
        puller.shutdown();
        puller = null;
    }

    @Override
    protected Design makeDesign() {
        return new ClockedDesign();
    }

    class ClockedDesign extends Design {

        @Override
        protected void onAttach(AudioProtocol.AudioLink.AudioAttach message) {
            super.onAttach(message);
            // super.onAttach must run first, since it sets design.source used here.
            puller = new Puller(design.source, self(), latency);
            puller.start();
            startRound();
        }
    }
}
