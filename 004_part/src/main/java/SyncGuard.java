/**
 * Owner-tagged lock: acquire waits while held; only the holder's release frees it and wakes
 * waiters.
 */
class SyncGuard {
  public synchronized void acquire(Object owner) {
    while (held != null)
      try {
        wait();
      }
      catch(Exception e) {
      }
    held = owner;
  }

  public synchronized void release(Object owner) {
    if(held == owner) {
      held = null;
      notifyAll();
    }
  }

  Object held;
}
