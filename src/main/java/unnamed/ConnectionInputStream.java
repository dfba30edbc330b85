/*
 * Bridges a blocking InputStream to a BrowserView. A read publishes the destination array, offset
 * and length in public fields and wakes any waiters. It then waits in one-second rounds until the
 * other side clears buffer, and returns whatever length holds at that point. Setting closed
 * through abort makes a read that is still pending throw, and status, timeout and error details
 * are read back through the view.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class ConnectionInputStream extends InputStream
{

    public BrowserView view;
    public int handle;
    /**
     * One-byte scratch array that the no-argument read reuses on each call.
     */
    private byte singleByte[];
    public byte buffer[];
    public int offset;
    public int length;
    public boolean closed;
    public boolean eof;
    public boolean timedOut;
    public int pending;
    public int status;

    static
    {
        MultiME.classLoaded("Z");
    }

    public ConnectionInputStream()
    {
        singleByte = new byte[1];
    }

    public void close()
        throws IOException
    {
        view.sendAction(handle, 6);
    }

    public void abort(boolean closeNow)
        throws IOException
    {
        closed = true;
        if(closeNow)
            close();
    }

    /**
     * Returns -1 when nothing was read.
     */
    public int read()
        throws IOException
    {
        // Any count below one, zero included, is reported as end of stream; otherwise the byte is
        // masked to 0–255, so a stored -1 comes back as 255.
        if(read(singleByte, 0, 1) < 1)
            return -1;
        return singleByte[0] & 0xff;
    }

    public int read(byte dest[], int off, int len)
        throws IOException
    {
        offset = off;
        length = len;
        buffer = dest;
        BrowserView.notifyWaiters(this);
        // waits until the buffer has been handed back (set to null)
        while(true)
        {
            // A close requested while the request is still pending fails the read with IOException
            // instead of waiting further.
            if(closed && buffer != null)
                throw new IOException();
            if(buffer == null)
                return length;
            view.checkTimeout(this);
            BrowserView.waitOn(this, 1000);
        }
    }

    public void cancel()
        throws IOException
    {
        close();
        status = 32;
        Controller.refresh(true);
    }

    public void stop()
    {
        view.finish();
    }

    public int getStatus()
    {
        // Offline mode sets bit 0x10 on top of the stored status; for example, 32 after cancel
        // becomes 48.
        int s = status;
        if(Platform.offline)
            return s | 0x10;
        return s;
    }

    public String getErrorMessage()
    {
        if(timedOut)
            return "Timeout";
        return view.errorMessage;
    }

    public boolean isFinished()
    {
        return view.finished;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("Z");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
