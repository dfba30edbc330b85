/*
 * Keeps numeric ids mapped to string values in a Hashtable that is loaded lazily from record 1 of
 * the "settings" store. That record holds a short count followed by one pair per entry, a short id
 * and a UTF value. set changes only the memory copy, and only save writes the whole table back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * The messenger's settings by id, kept as one record in its record store. Ids: 7 server
 * host:port, 76 proxy type, 8 proxy host, 9 proxy port, 11 user, 12 password, 166 polling.
 */
public final class Settings
{

    private static Hashtable values;

    private static synchronized Hashtable values()
    {
        // Loads once. If the read fails partway, the pairs read before the failure stay and no
        // reload is attempted.
        if(values == null)
        {
            values = new Hashtable();
            RecordStore rs = null;
            try
            {
                rs = MultiME.openRecordStore("settings", true, "a");
                if(rs.getNumRecords() > 0)
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    // The count read first bounds the loop, and each pair adds a short id and its
                    // UTF string.
                    for(int n = in.readShort(); n > 0; n--)
                        values.put(new Integer(in.readShort()), in.readUTF());
                }
            }
            catch(Exception e) { }
            // Runs whether or not the load failed, and rs is null when opening the store failed.
            Platform.closeStore(rs);
        }
        return values;
    }

    public static String getString(int id)
    {
        String s = (String)values().get(new Integer(id));
        // An id that was never set reads as "", which getInt turns into 0.
        return s == null ? "" : s;
    }

    public static int getInt(int id)
    {
        try
        {
            // " 8080 " gives 8080 after trimming, while "" or "abc" fails to parse and gives 0.
            return Integer.parseInt(getString(id).trim());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    public static boolean getBoolean(int id)
    {
        return getInt(id) != 0;
    }

    public static void set(int id, String value)
    {
        values().put(new Integer(id), value);
    }

    public static synchronized void save()
    {
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Calling values() here makes sure the table is loaded before the loop below reads the
            // field directly.
            out.writeShort(values().size());
            for(Enumeration e = values.keys(); e.hasMoreElements();)
            {
                Integer id = (Integer)e.nextElement();
                out.writeShort(id.intValue());
                out.writeUTF((String)values.get(id));
            }
            byte data[] = bytes.toByteArray();
            rs = MultiME.openRecordStore("settings", true, "a");
            // Record 1 is overwritten when the store has records, otherwise the first add creates
            // it.
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                Platform.addRecord(rs, data);
        }
        catch(Exception e) { }
        Platform.closeStore(rs);
    }
}
