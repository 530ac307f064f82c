/*
 * Thread that repeatedly fires one shared ActionEvent to each registered listener, sleeping for
 * the period minus the time the previous round took. It runs a single round when once is set, and
 * otherwise loops until terminate. setPaused blocks the loop after a round until it is unpaused or
 * terminated, and both use this object's monitor for wait and notifyAll.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

class TimerThread extends Thread {
   public boolean once;
   private int period;
   private Vector listeners;
   public boolean paused = false;
   public boolean finished;

   /**
    * Called from run after each round; it returns at once when not paused or already finished.
    */
   public synchronized void waitIfPaused() {
      if (this.paused && !this.finished) {
         try {
            this.wait();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Exceptions from sleep or from a listener are swallowed, so a failing listener skips the rest
    * of that round but not the loop.
    */
   public void run() {
      ActionEvent event = new ActionEvent(this, 0, "OnTriggerTimer");
      long startTime = 0L;
      long lastRun = 0L;
      long elapsed = 0L;

      do {
         try {
            // Subtract the time the listeners took from the next sleep
            if ((long)this.period - elapsed > 0L) {
               // Example: a period of 40 with listeners taking 15 ms gives a 25 ms sleep; if they
               // take 50 ms, the sleep is skipped.
               sleep((long)this.period - elapsed);
            }

            startTime = System.currentTimeMillis();
            if (!this.finished) {
               for(int i = 0; i < this.listeners.size(); ++i) {
                  ((ActionListener)this.listeners.elementAt(i)).actionPerformed(event);
               }

               elapsed = System.currentTimeMillis() - startTime;
               this.waitIfPaused();
            }
         } catch (Exception e) {
         }
      } while(!this.finished && !this.once);

   }

   /**
    * Thread.start throws if the thread was already started, so this works only once per object.
    */
   public synchronized void restart() {
      this.finished = false;
      this.start();
   }

   TimerThread(String name, boolean once) {
      this.setPriority(Thread.NORM_PRIORITY);
      this.listeners = new Vector();
      this.setName(name);
      this.once = once;
   }

   public synchronized void setPaused(boolean paused) {
      this.paused = paused;
      if (!paused) {
         this.notifyAll();
      }

   }

   public void addListener(ActionListener listener) {
      this.listeners.addElement(listener);
   }

   TimerThread(String name) {
      this.setPriority(Thread.NORM_PRIORITY);
      this.listeners = new Vector();
      this.setName(name);
      this.once = false;
   }

   /**
    * Wakes a paused loop so it can see finished and exit; repeated calls do nothing.
    */
   public synchronized void terminate() {
      if (!this.finished) {
         this.paused = false;
         this.finished = true;
         this.notifyAll();
      }

   }

   /**
    * Read on every loop, so a new period applies from the next sleep.
    */
   public void setPeriod(int period) {
      this.period = period;
   }
}
