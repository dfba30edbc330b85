package unnamed;

import java.util.Random;

/**
 * Big-endian fields in byte arrays, dotted IPv4 addresses and random numbers.
 */
public final class ByteUtils
{

    private static final Random random = new Random();

    public static void writeByte(byte data[], int p, int value)
    {
        data[p] = (byte)value;
    }

    public static void writeShort(byte data[], int p, int value)
    {
        data[p] = (byte)(value >> 8);
        data[p + 1] = (byte)value;
    }

    public static int readByte(byte data[], int p)
    {
        return data[p] & 0xff;
    }

    public static int readShort(byte data[], int p)
    {
        return (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
    }

    /**
     * The payload of the field at p (2-byte type, 2-byte length, payload), or null when the
     * field does not fit in the array.
     */
    public static byte[] readBlock(byte data[], int p)
    {
        if(p < 0 || p + 4 > data.length)
            return null;
        int length = readShort(data, p + 2);
        if(p + 4 + length > data.length)
            return null;
        byte block[] = new byte[length];
        System.arraycopy(data, p + 4, block, 0, length);
        return block;
    }

    public static boolean isNumericAddress(String host)
    {
        return parseAddress(host) != null;
    }

    /**
     * The four bytes of "a.b.c.d" (also "name/a.b.c.d" as a socket gives it), zeros when it is
     * not such an address.
     */
    public static byte[] ipBytes(String address)
    {
        byte ip[] = parseAddress(address.substring(address.lastIndexOf('/') + 1));
        return ip == null ? new byte[4] : ip;
    }

    private static byte[] parseAddress(String s)
    {
        byte ip[] = new byte[4];
        int part = 0;
        int value = -1;
        for(int i = 0; i <= s.length(); i++)
        {
            char c = i < s.length() ? s.charAt(i) : '.';
            if(c >= '0' && c <= '9' && value < 256)
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            else
            if(c != '.' || value < 0 || value > 255 || part == 4)
                return null;
            else
            {
                ip[part++] = (byte)value;
                value = -1;
            }
        }
        return part == 4 ? ip : null;
    }

    /**
     * A random number that is not negative.
     */
    public static int random()
    {
        return random.nextInt() >>> 1;
    }
}
