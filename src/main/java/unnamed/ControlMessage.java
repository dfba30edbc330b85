/*
 * Holds and serializes one control message in one of three forms: key, value and data (type 1), a
 * code with a reason (type 2), or empty (type 3). toBytes writes a 6-byte header followed by
 * fields, each made of a 2-byte type, a 2-byte length and its bytes. parse walks such fields back
 * and picks the form from which fields appeared, rejecting any other mix.
 */
package unnamed;

import multime.MultiME;

public final class ControlMessage extends Message
{

    private String key;
    public String value;
    public byte data[];
    private int code;
    private String reason;

    static
    {
        MultiME.classLoaded("ac");
    }

    private ControlMessage(String key, String value, byte[] data)
    {
        this.key = key;
        this.value = value;
        // The data array is copied, so later changes to the caller's array do not reach the
        // message.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        code = -1;
        reason = null;
    }

    private ControlMessage(int code, String reason)
    {
        key = null;
        value = null;
        data = null;
        this.code = code;
        this.reason = reason;
    }

    private ControlMessage(int id)
    {
        key = null;
        value = null;
        data = null;
        code = -1;
        reason = null;
    }

    public ControlMessage()
    {
        this(-1);
    }

    public int getType()
    {
        if(key != null)
            return 1;
        // Without a key, a negative code marks the empty form; only the code/reason constructor
        // stores a code other than -1.
        return code < 0 ? 3 : 2;
    }

    public int getCode()
    {
        if(getType() == 2)
            return code;
        return -1;
    }

    public byte[] toBytes()
    {
        // Size is 6 header bytes plus each field's 4-byte prefix and body; for example, key "ab",
        // value "c" and 3 data bytes give 6+(4+2)+(4+1)+(4+3) = 24, and a code with reason "x"
        // gives 6+(4+1)+(4+2) = 17.
        int fullLen = 6;
        if(getType() == 1)
            fullLen += 4 + key.length() + 4 + value.length() + 4 + data.length;
        else
        if(getType() == 2)
            fullLen += 6 + 4 + reason.length();
        byte msg[] = new byte[fullLen];
        // Header layout: marker byte 42, byte 4, a fresh 2-byte id from Events, then the payload
        // length, which excludes these 6 bytes.
        ByteUtils.writeByte(msg, 0, 42);
        ByteUtils.writeByte(msg, 1, 4);
        ByteUtils.writeShort(msg, 2, Events.newId());
        ByteUtils.writeShort(msg, 4, fullLen - 6);
        if(getType() == 1)
        {
            // Type 1 writes key, value and data as field types 1, 5 and 6; type 2 below writes its
            // reason as field 4 and its code as field 8 with a length of 2.
            ByteUtils.writeShort(msg, 6, 1);
            ByteUtils.writeShort(msg, 8, key.length());
            byte kb[] = StringCodec.encode(key);
            System.arraycopy(kb, 0, msg, 10, kb.length);
            int o = 6 + (4 + kb.length);
            ByteUtils.writeShort(msg, o, 5);
            ByteUtils.writeShort(msg, o + 2, value.length());
            byte vb[] = StringCodec.encode(value);
            System.arraycopy(vb, 0, msg, o + 4, vb.length);
            o += 4 + vb.length;
            ByteUtils.writeShort(msg, o, 6);
            ByteUtils.writeShort(msg, o + 2, data.length);
            System.arraycopy(data, 0, msg, o + 4, data.length);
        } else
        if(getType() == 2)
        {
            ByteUtils.writeShort(msg, 6, 4);
            byte rb[] = StringCodec.encode(reason);
            ByteUtils.writeShort(msg, 8, rb.length);
            System.arraycopy(rb, 0, msg, 10, rb.length);
            int o = 6 + (4 + rb.length);
            ByteUtils.writeShort(msg, o, 8);
            ByteUtils.writeShort(msg, o + 2, 2);
            ByteUtils.writeShort(msg, o + 4, code);
        }
        return msg;
    }

    public static Message parse(byte data[], int offset, int length)
        throws ProtocolException
    {
        int id = ByteUtils.readShort(data, offset + 2);
        String skey = null;
        String sval = null;
        byte vdata[] = null;
        int scode = -1;
        String sreason = null;
        byte field[] = null;
        int p = offset + 6;
        while(p < offset + length) 
        {
            // readBlock yields the field body at p, or null for a malformed field, which is
            // rejected; p then skips the 4-byte type/length prefix plus the body.
            if((field = ByteUtils.readBlock(data, p)) == null)
             	throw new ProtocolException(135, 0);
            int type = ByteUtils.readShort(data, p);
            p += field.length + 4;
            // Unknown field types are skipped, and a repeated type overwrites the earlier value;
            // codes are accepted as type 8 or 9, reasons as type 4 or 11.
            switch(type)
            {
            case 1:
                skey = StringCodec.decode(field);
                break;

            case 5:
                sval = StringCodec.decode(field);
                break;

            case 6:
                vdata = field;
                break;

            case 8:
            case 9:
                scode = ByteUtils.readShort(field, 0);
                break;

            case 4:
            case 11:
                sreason = StringCodec.decode(field);
                break;
            }
        }
        // Only three combinations are accepted: no fields at all, key+value+data without code or
        // reason, or code+reason without value or data; anything else raises
        // ProtocolException(135, 2).
        if(skey == null && sval == null && vdata == null && scode == -1 && sreason == null)
            return new ControlMessage(id);
        if(skey != null && sval != null && vdata != null && scode == -1 && sreason == null)
            return new ControlMessage(skey, sval, vdata);
        if(sval == null && vdata == null && scode != -1 && sreason != null)
            return new ControlMessage(scode, sreason);
        else
            throw new ProtocolException(135, 2);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ac");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
    
}
