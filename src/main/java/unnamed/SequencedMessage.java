package unnamed;

/**
 * A message that gets the connection's next message id when it is sent.
 */
public abstract class SequencedMessage extends Message
{

    public int messageId;
}
