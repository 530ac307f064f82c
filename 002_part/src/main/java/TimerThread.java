/*
 * Thread that calls each registered ActionListener, in the order added, with an "OnTriggerTimer"
 * event every interval milliseconds, either once or repeatedly. startTimer launches the loop.
 * setPaused(true) makes the loop wait after a round of calls until setPaused(false) or stopTimer
 * wakes it. stopTimer ends the loop.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

//线程
 class TimerThread extends Thread{

     
    public boolean singleShot;
    private int interval;
    private Vector listeners;
    public boolean paused =false;
    public boolean stopped;

    /**
     * This is called from the loop itself, so it blocks the timer thread, not the thread that
     * called setPaused.
     */
    public synchronized void waitIfPaused() {
        if (paused && !stopped) 
            try {
                wait();
            } catch (Exception e) {}
    }
    public void run() 
    {

    	ActionEvent actionevent = new ActionEvent(this, 0, "OnTriggerTimer");
    	long lastTime = 0L;
    	long startTime = 0L;
    	long elapsed = 0L;
    	do
    {
    	// Every exception, interruption included, is swallowed, and the loop continues until it is
    	// stopped or single-shot.
    	try
    	{
    	    // Subtracts the time the listeners took: with interval 100 and 30 ms spent, it sleeps
    	    // 70. A round longer than the interval starts the next one at once.
    	    if((long)interval - elapsed > 0L)
    	        sleep((long)interval - elapsed);
    	    startTime = System.currentTimeMillis();
    	    if(!stopped)
    	    {
    	        for(int i = 0; i < listeners.size(); i++)
    	            ((ActionListener)listeners.elementAt(i)).actionPerformed(actionevent);

    	        elapsed = System.currentTimeMillis() - startTime;
    	        waitIfPaused();
    	    }
    	}
    	catch(Exception exception) { }
    }
    while(!stopped && !singleShot);
     
    }

    public synchronized void startTimer()
    {
    	stopped = false;
        start();
    }
    
    TimerThread(String threadname, boolean flag)
    {
        setPriority(Thread.NORM_PRIORITY);
        listeners = new Vector();
        setName(threadname);
        singleShot = flag;
    }
    public synchronized void setPaused(boolean paused)
    {
    	this.paused = paused;
    	if(!paused)
    	{ 
    	       notifyAll();	
    	}
    	

    }

    public void addListener(ActionListener actionlistener)
    {
        listeners.addElement(actionlistener);
    }

    TimerThread(String threadname)
    {
        setPriority(Thread.NORM_PRIORITY);
        listeners = new Vector();
        setName(threadname);
        singleShot = false;
    }

    public synchronized void stopTimer()
    {
        // Clears paused and notifies, so a thread waiting in waitIfPaused wakes and sees stopped.
        // A second call does nothing.
        if(stopped){
            return;
        }
        else
        {
        	paused = false;
        	stopped = true;
        }
        
        notifyAll();	
    }
    public void setInterval(int i)
    {
        interval = i;
    }
 
}
