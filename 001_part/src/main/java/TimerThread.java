/*
 * Runs a thread that passes one OnTriggerTimer event to every registered listener per interval
 * until cancelled, or only once when built as one-shot. The pause and cancel flags are set under
 * the object lock and wake a thread waiting in waitIfPaused. startTimer clears the cancel flag and
 * starts the thread, which Java allows only once per Thread.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

class TimerThread extends Thread {

  TimerThread(String name) {
    setPriority(NORM_PRIORITY);
    listeners = new Vector();
    setName(name);
    oneShot = false;
  } 

  TimerThread(String name, boolean _oneshot) {
    setPriority(NORM_PRIORITY);
    listeners = new Vector();
    setName(name);
    oneShot = _oneshot;
  } 

  public void setInterval(int msec) {
    interval = msec;
  }

    public void addListener(ActionListener a) {
        listeners.addElement(a);
    }

  public synchronized void setPaused(boolean paused) {
    this.paused = paused;
    if(!paused)
      notifyAll();
  } 

  public synchronized void cancel() {
    if(cancelled)
      return;
    paused = false;
    cancelled = true;
    notifyAll();
  } 

  /**
   * Waits for a single notify, from unpausing or from cancel, instead of looping on the flag.
   */
  public synchronized void waitIfPaused() {
    if(paused && !cancelled) {
      try {
         wait();
      } 
      catch (Exception e) {
      }
    }
  } 

  public void run() {
  ActionEvent e = new ActionEvent(TimerThread.this,
                                0,
                                "OnTriggerTimer");
    long t1=0,t2=0;

    while (true) {
      try {
        // sleep the interval minus the time the listeners took last round
        long dd = interval - (t2-t1);
        if (dd > 0)
          Thread.sleep(dd);
        t1=System.currentTimeMillis();
        if (cancelled)
          break;
        for(int n=0; n<listeners.size(); n++)
                ((ActionListener)listeners.elementAt(n)).actionPerformed(e);
        t2 = System.currentTimeMillis();
        if (cancelled)
          break;
        waitIfPaused();
      } 
      catch (Exception ee) {
      }
      if (oneShot || cancelled)
        break;
    }
  }

  public synchronized void startTimer() {
    cancelled = false;
    start();
  }

  private int interval;
  public boolean paused = false;
  public boolean cancelled;
  private Vector listeners;
  public boolean oneShot;
}
