package unnamed;

/**
 * A failure of the messenger's connection: the code names its text, the detail the step.
 */
public class ProtocolException extends Exception
{

    public final int code;
    public final int detail;

    public ProtocolException(int code, int detail)
    {
        this.code = code;
        this.detail = detail;
    }

    public String getMessage()
    {
        return Platform.message(code);
    }
}
