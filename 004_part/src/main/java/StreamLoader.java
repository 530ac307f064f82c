import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * Reads a media stream on its own thread and queues the decoded blocks; the player takes them
 * while it plays. bufferSeconds holds the seconds to buffer, threshold the blocks they make.
 */
abstract class StreamLoader extends Thread
{
  URL location;
  int bufferSeconds;
  int threshold;
  LittleEndianInputStream bufferedInput;
  boolean closed;
  StatusListener listener;
  private Vector queue;
  private boolean finished;

  StreamLoader(URL location, int bufferSeconds)
  {
    this.location = location;
    this.bufferSeconds = bufferSeconds;
    queue = new Vector();
    // Starts closed, so waits do not block and fireStatus stays silent until open succeeds.
    closed = true;
  }

  public void open() throws IOException
  {
    bufferedInput = new LittleEndianInputStream(new BufferedInputStream(location.openStream()));
    closed = false;
  }

  /** Queues a block; waits while twice the buffered amount is already queued. */
  synchronized void put(Object block)
  {
    // The test runs before adding, so with threshold 10 up to 21 blocks can queue. After a close
    // the loop exits and the block is still added.
    while (!closed && queue.size() > 2 * threshold)
      try {
        wait();
      } catch (InterruptedException e) {
        // An interrupt drops this block.
        return;
      }
    queue.addElement(block);
    notifyAll();
  }

  /** End of data, normal or after an error. */
  synchronized void shutdown()
  {
    finished = true;
    try {
      // finished is already set, so waiting readers stop even if closing fails.
      bufferedInput.close();
    } catch (Exception e) {
    }
    notifyAll();
  }

  void fireStatus(int code, String message)
  {
    if (listener != null && !closed)
      listener.onStatus(this, code, message);
  }

  /** The next queued block, or null when none is queued yet. */
  synchronized Object nextBlock()
  {
    if (queue.isEmpty())
      return null;
    Object block = queue.elementAt(0);
    queue.removeElementAt(0);
    // Wakes a put waiting for room in the queue.
    notifyAll();
    return block;
  }

  /**
   * Waits for the next block. An empty queue refills up to threshold before play goes on; null
   * means the end of the stream or a close.
   */
  Object nextFrame()
  {
    boolean refill;
    synchronized (this) {
      // Decided under the lock but reported outside it, so a slow listener cannot hold up put or
      // nextBlock.
      refill = queue.isEmpty() && !finished && !closed;
    }
    if (refill)
      fireStatus(6, "Buffering...");
    synchronized (this) {
      // After an empty queue, play waits for threshold blocks (at least 1), otherwise for just
      // one. With threshold 8, an empty queue waits for 8.
      while (!closed && !finished && queue.size() < (refill ? Math.max(threshold, 1) : 1))
        try {
          wait();
        } catch (InterruptedException e) {
          // An interrupt is treated like the end of the stream.
          return null;
        }
      // A close discards what is still queued. After finished, the remaining blocks are returned
      // one per call, and then null.
      return closed ? null : nextBlock();
    }
  }

  synchronized boolean isFinished()
  {
    // True only once the queue has also been drained.
    return finished && queue.isEmpty();
  }

  synchronized void close()
  {
    closed = true;
    notifyAll();
  }
}
