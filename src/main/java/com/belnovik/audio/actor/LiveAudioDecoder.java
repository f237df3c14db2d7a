/*
 * Decodes a live audio stream inside an actor. Raw ByteBuf messages are written into an NIO pipe,
 * and a background thread reads that pipe with Xuggler and sends each packet back to the actor,
 * which queues it in a PacketBuffer before decoding. A load request closes any open track, starts
 * a new reader thread and calls the subclass's openStream. The requester gets a Loaded reply once
 * the buffer first fills. Pulls get silence while the buffer refills, stream coders pass from the
 * reader thread through a concurrent map, and decoded packets go back to a pool for reuse.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.dispatch.Futures;
import akka.pattern.Patterns;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.media.Media;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMediaData;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Promise;

public abstract class LiveAudioDecoder extends AudioDecoder {

  /**
   * Upper limit, in packets, on how far the buffer target may grow; read once from the system
   * property, default 250.
   */
  private static final int MAX_BUFFER_SIZE = Integer.parseInt(System.getProperty("fluo.audio.maxBufferSize", "250"));

  private BlockingInputHandler handler;
  private PacketBuffer buffer;
  private PipedInputStream stream;

  /**
   * Pending load replies by URI; an entry is removed and completed when the buffer first fills
   * after loading that URI.
   */
  private Map<String, Promise<Media.Storage.Loaded>> loadingUris = new HashMap<>();

  private boolean loading;

  public LiveAudioDecoder(final int bufferSize) {
    this.buffer = new PacketBuffer(bufferSize);
  }

  // lifecycle

  @Override public void onReceive(Object msg) throws Exception {
    // ByteBufs carry raw stream bytes; IPackets arrive from the reader thread through tell.
    if (msg instanceof ByteBuf) onByteBuf((ByteBuf) msg);
    else if (msg instanceof IPacket) buffer.offer((IPacket) msg);
    else super.onReceive(msg);
  }

  // actuation

  @Override protected void onPull(final AudioProtocol.Flow.Pull inquiry) {
    // Downstream still gets a reply during an underflow, but it is silence until the buffer
    // reaches its target again.
    if (buffer.buffering) emitSilence(inquiry);
    else super.onPull(inquiry);
  }

  @Override protected void onLoad(final Media.Storage.Load load) throws Exception {
    this.log.debug("Loading track with URI: [{}].", load.uri);
    final Promise<Media.Storage.Loaded> promise = Futures.promise();
    // The load's reply is whatever this promise completes with, piped to the original sender;
    // PacketBuffer.offer completes it.
    Patterns.pipe(promise.future(), context().dispatcher()).to(sender());
    this.loadingUris.put(load.uri, promise);
    this.uri = load.uri;
    this.loader = sender();
    this.loading = true;
    // This must run before handler and stream are replaced, because close shuts down and closes
    // the current ones.
    if (this.open) {
      this.log.debug("Another track is open, closing it first.");
      close();
    }
    this.handler = new BlockingInputHandler(self());
    this.stream = new PipedInputStream();
    openStream(load.uri);
    this.handler.handle(this.stream);
    // From here on, incoming ByteBufs are written to the pipe instead of being released.
    this.open = true;
  }

  protected abstract void openStream(String uri);

  /**
   * The handler is interrupted first so the reader stops producing, then queued packets are
   * deleted, the current coder is closed and the pipe is closed; a coder close failure throws
   * before the pipe is touched.
   */
  @Override protected void close() {
    if (!this.open) return;
    this.handler.shutdown();
    this.buffer.clear();
    if (this.coder != null && this.coder.isOpen() && this.coder.close() < 0)
      throw new RuntimeException("Failed to close stream coder.");
    this.coder = null;
    try {
      this.stream.close();
    } catch (IOException e) {
      throw new RuntimeException("Failed to close stream.", e);
    }
    this.log.info("Track closed.");
    this.open = false;
  }

  @Override protected boolean readPacket() {
    this.packet = buffer.poll();
    if (this.packet == null) return false;
    checkPacket();
    return true;
  }

  protected void checkPacket() {
    // A switch happens on the first packet and whenever a packet's stream index differs from the
    // current coder's. The new coder is removed from the handler's map, so the reader's cleanUp
    // will not close it; the actor closes it here on the next switch or in close.
    if (this.coder == null || this.coder.getStream().getIndex() != this.packet.getStreamIndex()) {
      this.log.debug("Switching coders.");
      if (this.coder != null && this.coder.isOpen() && this.coder.close() < 0)
        this.log.warning("Failed to close previous stream coder.");
      this.coder = this.handler.coderMap.remove(this.packet.getStreamIndex());
      if (this.coder.open(null, null) < 0) throw new RuntimeException("Failed to open new stream coder.");
      setup();
    }
  }

  @Override protected int decodePacket() {
    try {
      return super.decodePacket();
    } finally {
      // The packet returns to the pool whether decoding succeeds or throws, so the reader thread
      // can reuse it.
      if (this.packet != null) this.handler.recycle(this.packet);
    }
  }

  /**
   * Refused, returning false, while a track is open so the live buffer is never swapped out from
   * under it.
   */
  protected final boolean setBufferSize(final int packets) {
    if (this.open) return false;
    this.buffer = new PacketBuffer(packets);
    this.log.debug("Buffer size set to [{}].", packets);
    return true;
  }

  protected void onOverflow() {}

  protected void onUnderflow() {}

  // internals

  private void onByteBuf(final ByteBuf buf) throws IOException {
    // With no open track, nothing else will take the buffer, so its reference is released here.
    if (!this.open) ReferenceCountUtil.release(buf);
    else this.stream.append(buf);
  }

  // helpers

  class PacketBuffer {

    /**
     * Fill target; buffering ends when this many packets are queued.
     */
    int size;
    /**
     * Fixed at half the initial size; with 100, the target grows 100, 150, 200, 250 and then stops
     * at the default limit.
     */
    final int step;
    /**
     * While true, poll returns null and pulls are answered with silence.
     */
    boolean buffering = true;
    int buffered;
    final LinkedList<IPacket> queue = new LinkedList<>();

    PacketBuffer(final int size) {
      this.size = size;
      this.step = size/2;
    }

    void offer(final IPacket packet) {
      // A full queue first tries to raise the target; if it is already at the limit, the oldest
      // packet is dropped into the pool and onOverflow is called.
      if (this.buffered == this.size) {
        if (!increaseBufferSize()) {
          handler.recycle(poll());
          onOverflow();
        }
      }
      this.queue.offer(packet);
      // Reaching the target ends buffering and, if a load is pending, completes its promise with
      // progress 100. With size 4, the fourth offered packet does this.
      if (++this.buffered == this.size) {
        this.buffering = false;
        if (LiveAudioDecoder.this.loading) {
          loadingUris.remove(LiveAudioDecoder.this.uri).success(new Media.Storage.Loaded(LiveAudioDecoder.this.uri, 100));
          LiveAudioDecoder.this.loading = false;
        }
      }
    }

    IPacket poll() {
      // Draining to zero counts as an underflow: the target grows by step and buffering restarts,
      // so with size 100 and step 50 playback waits for 150 packets.
      if (this.buffering) return null;
      final IPacket packet = this.queue.poll();
      --this.buffered;
      if (this.buffered == 0) {
        log.debug("Buffer underflow.");
        increaseBufferSize();
        this.buffering = true;
        onUnderflow();
      }
      return packet;
    }

    public void clear() {
      // Native packet memory is freed explicitly before the list references are dropped; the
      // next track buffers from empty.
      this.queue.forEach(IMediaData::delete);
      this.queue.clear();
      this.buffered = 0;
      this.buffering = true;
    }

    private boolean increaseBufferSize() {
      // Returns false once the limit is reached; otherwise the growth is clamped, so size 200 with
      // step 100 becomes 250, not 300.
      if (this.size >= MAX_BUFFER_SIZE) return false;
      this.size += this.step;
      if (this.size > MAX_BUFFER_SIZE) this.size = MAX_BUFFER_SIZE;
      log.debug("Buffer size increased to [{}].", this.size);
      return true;
    }

  }

  /**
   * Connects the actor thread, which writes, to the reader thread, which blocks reading the pipe's
   * source.
   */
  static class PipedInputStream extends InputStream {

    private final Pipe.SinkChannel sink;
    private final InputStream source;

    PipedInputStream() throws IOException{
      final Pipe pipe = Pipe.open();
      this.sink = pipe.sink();
      this.source = Channels.newInputStream(pipe.source());
    }

    /**
     * Closing or interrupting the channel yields a zero-length read instead of an exception. A
     * plain ClosedChannelException sets the interrupt flag so the reader loop stops; on
     * ClosedByInterruptException the flag is already set.
     */
    @Override public int read(final byte[] b, final int off, final int len) throws IOException {
      try {
        return this.source.read(b, off, len);
      } catch (final ClosedByInterruptException e) {
        return 0;
      } catch (final ClosedChannelException ex) {
        Thread.currentThread().interrupt();
        return 0;
      }
    }

    @Override public int read() throws IOException {
      throw new UnsupportedOperationException();
    }

    public void append(final ByteBuf data) throws IOException {
      try {
        // The sink is in blocking mode, so a full pipe stalls the actor thread until the reader
        // drains it; the buffer is released even if the write fails.
        data.readBytes(this.sink, data.readableBytes());
      } finally {
        data.release();
      }
    }

    @Override public void close() throws IOException {
      this.sink.close();
      this.source.close();
    }

  }

  static class BlockingInputHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlockingInputHandler.class);

    /**
     * Shared by both threads: the actor recycles packets into it and the reader takes them back
     * out.
     */
    final ConcurrentLinkedQueue<IPacket> packetPool;
    /**
     * The reader publishes each stream's coder here and the actor removes it when first needed.
     */
    final ConcurrentHashMap<Integer, IStreamCoder> coderMap;
    /**
     * Touched only by the reader thread.
     */
    final Set<Integer> offered = new HashSet<>();

    final ActorRef parent;
    InputStream stream;
    Thread runner;
    IContainer container;

    BlockingInputHandler(final ActorRef parent) {
      this.packetPool = new ConcurrentLinkedQueue<>();
      this.coderMap = new ConcurrentHashMap<>();
      this.parent = parent;
    }

    synchronized void handle(final InputStream stream) {
      // Each handler runs at most one reader thread; onLoad creates a new handler for every track.
      if (this.runner != null) throw new IllegalStateException("Already handling a stream.");
      this.stream = stream;
      this.runner = new Thread(this::run, "handler-{" + parent.path().toStringWithoutAddress() + "}");
      this.runner.start();
    }

    synchronized void shutdown() {
      if (this.runner == null) throw new IllegalStateException("Not handling a stream.");
      // The thread is only interrupted, not joined; it exits at its next interrupt check or
      // closed-channel read and runs cleanUp itself.
      this.runner.interrupt();
      this.runner = null;
      this.stream = null;
    }

    void recycle(final IPacket packet) {
      this.packetPool.offer(packet);
    }

    /**
     * An InterruptedException counts as a normal shutdown; any other failure stops the owning
     * actor. cleanUp runs either way and only logs its own failures.
     */
    void run() {
      try {
        init();
        process();
      } catch (final InterruptedException e) {
        // shutdown
      } catch (final Exception e) {
        logAndKill(e);
      } finally {
        try {
          cleanUp();
        } catch (final Exception e) {
          LOGGER.error("Clean up failed.", e);
        }
      }
    }

    void init() throws Exception {
      this.container = IContainer.make();
      if (this.container.open(this.stream, IContainerFormat.make(), true, false) < 0)
        throw new IOException("Failed to open container.");
      final IPacket packet = IPacket.make();
      try {
        // One packet is read before the stream check, then pooled instead of being sent to the
        // actor.
        if (this.container.readNextPacket(packet) < 0)
          throw new IOException("Failed to read first packet.");
      } finally {
        recycle(packet);
      }
      if (AudioDecoder.firstAudioCoder(this.container) == null) throw new IOException("No audio stream found.");
    }

    void process() throws Exception {
      while (!Thread.currentThread().isInterrupted()) {
        IPacket packet = this.packetPool.poll();
        if (packet == null) packet = IPacket.make();
        else packet.reset();
        // On a failed read or an interrupt, the packet is deleted because it will not reach the
        // actor.
        if (this.container.readNextPacket(packet) < 0 || Thread.currentThread().isInterrupted()) {
          LOGGER.debug("Reached EOS.");
          packet.delete();
          break;
        }
        final IStream stream = this.container.getStream(packet.getStreamIndex());
        final IStreamCoder packetCoder = stream.getStreamCoder();
        // A non-audio packet aborts the reader, which through run sends the actor a PoisonPill.
        if (!packetCoder.getCodecType().equals(ICodec.Type.CODEC_TYPE_AUDIO)) throw new RuntimeException("Non-audio packet.");
        // Each stream's coder is offered once, so a coder the actor has taken is not put back.
        if (this.offered.add(stream.getIndex())) coderMap.put(stream.getIndex(), packetCoder);
        // The actor now owns the packet and returns it to the pool after decoding.
        this.parent.tell(packet, null);
      }
    }

    void cleanUp() throws Exception {
      Thread.interrupted();
      int r;
      // Frees pooled packets, then closes only the coders still in the map (those the actor never
      // took), then the container; close errors are logged, not thrown.
      this.packetPool.forEach(IMediaData::delete);
      this.packetPool.clear();
      for (final IStreamCoder coder : this.coderMap.values()) {
        if (coder.isOpen()) if ((r = coder.close()) < 0) {
          logError("Failed to close stream coder.", r);
        }
      }
      if (this.container != null && this.container.isOpened())
        if ((r = this.container.close()) < 0) {
          logError("Failed to close container.", r);
        }
      LOGGER.debug("Cleaned up.");
    }

    void logAndKill(final Exception e) {
      LOGGER.error("Input handling failed.", e);
      this.parent.tell(PoisonPill.getInstance(), null);
    }

    void logError(final String prefix, final int returnValue) {
      // Turns a negative Xuggler return code into its error number, type and description for the
      // log.
      final IError error = IError.make(returnValue);
      LOGGER.warn(prefix + " [{}]-[{}]-[{}].", error.getErrorNumber(), error.getType(), error.getDescription());
    }

  }

}
