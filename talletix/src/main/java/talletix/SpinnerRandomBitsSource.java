/*
 * Derives bytes from timing: getCount starts a thread whose run loop increments count and yields
 * until stop is set, waits sleepTime milliseconds, sets stop and joins before reading count;
 * randomByte keeps that count modulo 256, and seed ignores its input.
 */
package talletix;

public final class SpinnerRandomBitsSource
        extends RandomBitsSource
        implements Runnable
{

    private static final int DEFAULT_SLEEP_TIME = 100;

    public SpinnerRandomBitsSource()
    {
        this(DEFAULT_SLEEP_TIME);
    }

    public SpinnerRandomBitsSource(int sleepTime)
    {
        setSleepTime(sleepTime);
    }

    // Lets a spinning thread count for sleepTime milliseconds and returns how far it got.
    public synchronized int getCount()
    {
        Thread thread = new Thread(this);
        stop = false;
        count = 0;
        thread.start();
        try
        {
            Thread.sleep(sleepTime);
        }
        catch(InterruptedException e) { }
        stop = true;
        // Joining until the thread is dead, even after interrupts, makes count final and visible
        // here.
        do
            try
            {
                thread.join();
            }
            catch(InterruptedException e) { }
        while(thread.isAlive());
        return count;
    }

    public int getSleepTime()
    {
        return sleepTime;
    }

    public synchronized byte randomByte()
    {
        // For example, a count of 1000 gives 1000 % 256 = 232, which the cast turns into -24.
        return (byte)(getCount() % 256);
    }

    public void run()
    {
        while(!stop)
        {
            count++;
            Thread.yield();
        }
    }

    public synchronized void seed(byte seedBytes[])
    {
    }

    public void setSleepTime(int sleepTime)
    {
        if(sleepTime < 1)
        {
            throw new IllegalArgumentException("sleepTime=" + sleepTime);
        } else
        {
            this.sleepTime = sleepTime;
            return;
        }
    }

    private int count;
    /**
     * Volatile so run sees getCount's write.
     */
    private volatile boolean stop;
    private int sleepTime;
}
