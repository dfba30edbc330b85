package unnamed;

import java.util.Vector;

/**
 * A connection whose worker thread queues the frames it receives.
 */
public abstract class BaseConnection
    implements Runnable
{

    protected volatile boolean closed = true;
    public final Vector queue = new Vector();
    protected Thread worker;

    public void disconnect()
    {
        closed = true;
        closeStreams();
    }

    protected abstract void closeStreams();
}
