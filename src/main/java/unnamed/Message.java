package unnamed;

/**
 * A message that goes out as one frame.
 */
public abstract class Message
{

    public abstract byte[] toBytes();
}
