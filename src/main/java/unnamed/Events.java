package unnamed;

/**
 * Wakes whoever waits for the connection's frames and keeps its last failure.
 */
public final class Events
{

    private static final Object lock = new Object();
    private static boolean signalled;
    private static ProtocolException error;
    private static int lastId;

    public static void signal()
    {
        synchronized(lock)
        {
            signalled = true;
            lock.notifyAll();
        }
    }

    public static void fail(ProtocolException e)
    {
        synchronized(lock)
        {
            error = e;
        }
        signal();
    }

    /**
     * Waits up to the given time for a signal that has not been taken yet.
     */
    public static void await(long millis)
    {
        synchronized(lock)
        {
            try
            {
                if(!signalled)
                    lock.wait(millis);
            }
            catch(InterruptedException e) { }
            signalled = false;
        }
    }

    /**
     * Returns the failure reported since the last call, or null.
     */
    public static ProtocolException takeError()
    {
        synchronized(lock)
        {
            ProtocolException e = error;
            error = null;
            return e;
        }
    }

    public static synchronized int newId()
    {
        lastId = (lastId + 1) & 0xffff;
        return lastId;
    }
}
