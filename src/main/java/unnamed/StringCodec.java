package unnamed;

/**
 * One byte a character (ISO 8859-1), so a string has as many bytes as characters.
 */
public final class StringCodec
{

    public static byte[] encode(String s)
    {
        byte b[] = new byte[s.length()];
        for(int i = 0; i < b.length; i++)
            b[i] = (byte)s.charAt(i);
        return b;
    }

    public static String decode(byte b[])
    {
        StringBuffer sb = new StringBuffer(b.length);
        for(int i = 0; i < b.length; i++)
            sb.append((char)(b[i] & 0xff));
        return sb.toString();
    }
}
