/**
 * Lets one owner at a time hold the slot. acquire waits until it is free, and only the holder's
 * release frees it.
 */
class SingleSlotLock {
  public synchronized void acquire(Object i) {
    if(held != null) {
      while (held != null) 
      try {
        wait();
      } 
      catch(Exception e) {
      }
      held = i;
    }
    else 
      held = i;
  }

  public synchronized void release(Object i) {
    if(held == i) {
      held = null;
      notifyAll();
    }
  }

  Object held;
}
