package unnamed;

/**
 * Traffic counters of the messenger, in bytes.
 */
public final class Stats
{

    public static long sent;
    public static long received;

    public static synchronized void addSent(int n)
    {
        sent += n;
    }

    public static synchronized void addReceived(int n)
    {
        received += n;
    }
}
