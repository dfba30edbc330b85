/*
 * Carries the framed message protocol through a SOCKS proxy whose host, port and credentials come
 * from Settings. connect splits "host:port" and performs a SOCKS4 or SOCKS5 handshake, or SOCKS5
 * with a SOCKS4 retry, on the shared socket, input and output fields. It then clears the queue and
 * starts a worker thread running run, which reads frames of a 6-byte header plus payload, queues
 * each whole frame and signals Events. send writes serialized messages under a lock on output;
 * after closeStreams nulls the streams, send refuses to write.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import multime.MultiME;

public final class SocksClient extends BaseConnection
{

    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    /**
     * SOCKS5 greeting: version 5, offering two methods, no authentication (0) and
     * username/password (2).
     */
    private final byte authRequest[];
    private boolean connected;
    /**
     * Byte 0 is version 4 and byte 1 is command 1 (CONNECT); the final zero ends an empty user ID.
     */
    private final byte socks4Request[];
    /**
     * SOCKS5 request prefix: version 5, command CONNECT, reserved zero, address type 3 (domain
     * name).
     */
    private final byte connectHeader[];
    /**
     * Incremented once per send and reseeded in connect.
     */
    private int sequence;
    /**
     * Id handed to the next SequencedMessage; restarts at 2 on each connect.
     */
    private int nextMessageId;

    static
    {
        MultiME.classLoaded("ab");
    }

    public SocksClient()
    {
        authRequest = new byte[] {
            5, 2, 0, 2
        };
        connected = false;
        // SOCKS4 CONNECT template; port and address get overwritten per request
        socks4Request = new byte[] {
            4, 1, 20, 70, 64, 12, -95, -71, 0
        };
        
        connectHeader = new byte[] {
            5, 1, 0, 3
        };
    }

    private synchronized String resolveAddress(String host, String port)
    {
        if(ByteUtils.isNumericAddress(host))
            return host;
        try
        {
            SocketConnection testsock = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(host).append(":").append(port).toString(), Connector.READ_WRITE);
            String s = testsock.getAddress();
            try
            {
                testsock.close();
            }
            catch(Exception e) { }
            return s;
        }
        catch(Exception e)
        {
            return "0.0.0.0";
        }
    }

    public void connect(String url)
        throws ProtocolException
    {
        int protocol = Settings.getInt(76);
        connected = false;
        String host = "";
        String port = "";
        {
            // The split is at the first ':'; for example, "example.org:80" gives host
            // "example.org" and port "80". With no colon, index stays 0, so host is empty and port
            // is the string minus its first character.
            int index = 0;
            for(int r = 0; r < url.length(); r++)
                if(url.charAt(r) == ':')
                {
                    index = r;
                    break;
                }

            host = url.substring(0, index);
            port = url.substring(index + 1);
        }
        // Setting 76 picks the handshake: 0 for SOCKS4, 1 for SOCKS5, 2 for SOCKS5 then SOCKS4;
        // any other value performs none and goes straight to starting the worker.
        switch(protocol)
        {
        default:
            break;

        case 0:
            connectV4(host, port);
            break;

        case 1:
            connectV5(host, port);
            break;
            
        case 2:
            // Any SOCKS5 failure is swallowed here. The half-open socket is closed and, after a
            // 2-second pause, SOCKS4 is tried on a fresh connection, whose errors do propagate.
            try
            {
                connectV5(host, port);
            }
            catch(Exception exception)
            {
                connected = false;
            }
            if(!connected)
            {
                closeStreams();
                try
                {
                    Thread.sleep(2000);
                }
                catch(InterruptedException e) { }
                connectV4(host, port);
            }
            break;    
        }
        
        closed = false;
        // Frames left from an earlier connection are dropped before the new worker can add any.
        synchronized(queue)
        {
            queue.removeAllElements();
        }
        worker = new Thread(this);
        worker.start();
        sequence = ByteUtils.random() % 4095;
        nextMessageId = 2;
    }

    private void connectV4(String host, String port)
        throws ProtocolException
    {
        // Both handshakes open the socket to the proxy named by settings 8 and 9, not to the
        // target; the target only travels inside the request.
        String socksHost = Settings.getString(8);
        String socksPort = Settings.getString(9);
        int timer = 0;
        try
        {
            socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(socksHost).append(":").append(socksPort).toString(), Connector.READ_WRITE);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            String resolvedHost = resolveAddress(host, port);
            // The template is copied so the shared one is never modified between requests.
            byte request[] = new byte[socks4Request.length];
            System.arraycopy(socks4Request, 0, request, 0, socks4Request.length);
            // NumberFormatException from parseInt is an IllegalArgumentException, so a bad port
            // ends as ProtocolException(122, 0).
            ByteUtils.writeShort(request, 2, Integer.parseInt(port));
            byte hostBytes[] = ByteUtils.ipBytes(resolvedHost);
            System.arraycopy(hostBytes, 0, request, 4, 4);
            output.write(request);
            output.flush();
            // Polls up to 50 times at 100 ms, about 5 seconds, for the proxy to answer.
            for(; input.available() == 0 && timer < 50; timer++)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) { }
            }

            // The 8-byte reply is read and checked for a granted status; bytes after it are frame
            // data, and fewer is a failure.
            if(input.available() >= 8)
            {
                byte buffer[] = new byte[8];
                input.read(buffer);
                int replyVersion = ByteUtils.readByte(buffer, 0);
                int replyCode = ByteUtils.readByte(buffer, 1);
                // A granted SOCKS4 reply has version byte 0 and code 90; any other pair raises
                // ProtocolException(118, 2).
                if(replyVersion == 0 && replyCode == 90)
                    connected = true;
                else
                {
                    connected = false;
                    throw new ProtocolException(118, 2);
                }
            }
            else
                throw new ProtocolException(118, 2);
        }
        catch(ConnectionNotFoundException e)
        {
            throw new ProtocolException(121, 0);
        }
        catch(IllegalArgumentException e)
        {
            throw new ProtocolException(122, 0);
        }
        catch(IOException e)
        {
            throw new ProtocolException(120, 0);
        }
    }

    private void connectV5(String host, String port)
        throws ProtocolException
    {
        String socksHost = Settings.getString(8);
        String socksPort = Settings.getString(9);
        String username = Settings.getString(11);
        String password = Settings.getString(12);
        // timer is shared by all three waits below and never reset, so the whole SOCKS5 exchange
        // gets about 5 seconds of polling in total.
        int timer = 0;
        try
        {
            socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(socksHost).append(":").append(socksPort).toString(), Connector.READ_WRITE);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            output.write(authRequest);
            output.flush();
            for(; input.available() == 0 && timer < 50; timer++)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) { }
            }

            if(input.available() == 0)
                throw new ProtocolException(118, 2);
            // Whatever bytes are available are taken as the method reply: byte 0 is the version,
            // byte 1 the chosen method.
            byte buffer[] = new byte[input.available()];
            input.read(buffer);
            int version = ByteUtils.readByte(buffer, 0);
            int method = ByteUtils.readByte(buffer, 1);
            // Method 2 leads to username/password sub-negotiation, and method 0 skips
            // authentication; any other method or version fails with (118, 2).
            if(version == 5 && method == 2)
            {
                // Sub-negotiation layout: version 1, username length, username, password length,
                // password, so 3 bytes plus both lengths; for example, "ab" and "xyz" need 8
                // bytes.
                byte authMsg[] = new byte[3 + username.length() + password.length()];
                ByteUtils.writeByte(authMsg, 0, 1);
                ByteUtils.writeByte(authMsg, 1, username.length());
                ByteUtils.writeByte(authMsg, 2 + username.length(), password.length());
                byte uBytes[] = StringCodec.encode(username);
                byte pBytes[] = StringCodec.encode(password);
                System.arraycopy(uBytes, 0, authMsg, 2, uBytes.length);
                System.arraycopy(pBytes, 0, authMsg, 3 + uBytes.length, pBytes.length);
                output.write(authMsg);
                output.flush();
                for(; input.available() == 0 && timer < 50; timer++)
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException e) { }
                }

                if(input.available() == 0)
                    throw new ProtocolException(118, 2);
                buffer = new byte[input.available()];
                input.read(buffer);
                // Byte 1 of the sub-negotiation reply is the status; anything but 0 raises
                // ProtocolException(118, 3).
                if(ByteUtils.readByte(buffer, 1) != 0)
                    throw new ProtocolException(118, 3);
                connected = true;
            } else
            if(version != 5 || method != 0)
                throw new ProtocolException(118, 2);
            else
                connected = true;
            if(connected)
            {
                // Request size is the 4-byte prefix, one length byte, the host bytes and a 2-byte
                // port; for example, host "a.io" gives 7+4 = 11 bytes.
                byte connMsg[] = new byte[7 + host.length()];
                System.arraycopy(connectHeader, 0, connMsg, 0, 4);
                ByteUtils.writeByte(connMsg, 4, host.length());
                byte hBytes[] = StringCodec.encode(host);
                System.arraycopy(hBytes, 0, connMsg, 5, hBytes.length);
                ByteUtils.writeShort(connMsg, 5 + hBytes.length, Integer.parseInt(port));
                output.write(connMsg);
                output.flush();
            }
            for(; input.available() == 0 && timer < 50; timer++)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) { }
            }

            if(input.available() == 0)
                throw new ProtocolException(118, 2);
            // Reply layout: version, reply code (non-zero raises (118, 1)), a reserved byte, an
            // address type, the bound address and a 2-byte port. Address and port are read only to
            // drain them, and a first byte other than 5 leaves the rest unread with connected
            // unchanged.
            int replyVersion = input.read();
            if(replyVersion == 5)
            {
                byte reply = (byte)input.read();
                if(reply != 0)
                    throw new ProtocolException(118, 1);
                input.read();
                byte addrType = (byte) input.read();
                byte addr[];
                switch(addrType)
                {
                // Address types other than 3 are read as four bytes, the same as IPv4 type 1.
                default:
                    addr = new byte[4];
                    input.read(addr);
                    break;

                case 3:
                    // A domain reply carries a length byte, then that many bytes.
                    addr = new byte[input.read()];
                    input.read(addr);
                    break;

                case 1:
                    addr = new byte[4];
                    input.read(addr);
                    break;
                }
                input.read();
                input.read();
                connected = true;
            }
        }
        catch(ConnectionNotFoundException e)
        {
            throw new ProtocolException(121, 0);
        }
        catch(IllegalArgumentException e)
        {
            throw new ProtocolException(122, 0);
        }
        catch(IOException e)
        {
            throw new ProtocolException(120, 0);
        }
    }

    protected void closeStreams()
    {
        // Each close ignores every exception, a null field included, so this can run after a
        // partial handshake. Nulling output makes later sends fail with (123, 0).
        try
        {
            input.close();
        }
        catch(Exception e) { }
        input = null;
        try
        {
            output.close();
        }
        catch(Exception e) { }
        output = null;
        try
        {
            socket.close();
        }
        catch(Exception e) { }
        socket = null;
    }

    public void send(Message message)
        throws ProtocolException
    {
        if(output == null)
            throw new ProtocolException(123, 0);
        try
        {
            // Locking on output keeps concurrent senders from interleaving frames, and from
            // drawing the same sequence value or message id.
            synchronized(output)
            {
                sequence++;
                if(message instanceof SequencedMessage)
                {
                    SequencedMessage sm = (SequencedMessage)message;
                    sm.messageId = nextMessageId++;
                }
                byte data[] = message.toBytes();
                output.write(data);
                output.flush();
                Stats.addSent(51 + data.length);
            }
        }
        catch(IOException e)
        {
            // A write failure tears the connection down before reporting ProtocolException(120,
            // 3).
            disconnect();
            throw new ProtocolException(120, 3);
        }
    }

    public int getLocalPort()
    {
        // Returns 0 when the socket reports an IOException; getLocalAddress below falls back to
        // four zero bytes the same way.
        try
        {
            return socket.getLocalPort();
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    public byte[] getLocalAddress()
    {
        byte addr[];
        try
        {
            addr = ByteUtils.ipBytes(socket.getLocalAddress());
        }
        catch(IOException e)
        {
            addr = new byte[4];
        }
        return addr;
    }

    public void run()
    {
        try
        {
        	byte data[];
            byte header[] = new byte[6];
            while(!closed) 
            {
                int read = 0;
                int totalRead = 0;
                // With setting 166 on, the worker polls every 250 ms instead of blocking in read.
                // If input becomes null meanwhile, the following read throws NullPointerException,
                // which is reported as (120, 3) unless closed is set.
                if(Settings.getBoolean(166))
                    while(input != null && input.available() == 0) 
                        Thread.sleep(250L);
                // Reads repeat until all 6 header bytes arrive or the stream ends; -1 at any point
                // ends the worker loop without reporting an error.
                while((read = input.read(header, totalRead, header.length - totalRead)) != -1 && (totalRead += read) < header.length) 
                {
                    
                }
                if(read == -1) 
                {
                    break;
                }
                // Every frame must start with marker byte 42, the same byte ControlMessage.toBytes
                // writes; the payload length sits in header bytes 4–5.
                if(ByteUtils.readByte(header, 0) != 42)
                    throw new ProtocolException(124, 0);
                totalRead = 0;
                data = new byte[ByteUtils.readShort(header, 4)];               
                // A zero-length payload makes read return 0, not -1, so this loop exits at once
                // and the frame is queued as the header alone.
                while((read = input.read(data, totalRead, data.length - totalRead)) != -1 && (totalRead += read) < data.length) 
                {
                	
                }
                if(read == -1)
                {
                	break;
                }
                // The queued frame keeps its header, so consumers see the marker, id and length as
                // received.
                byte response[] = new byte[header.length + data.length];
                System.arraycopy(header, 0, response, 0, header.length);
                System.arraycopy(data, 0, response, header.length, data.length);
                Stats.addReceived(57 + totalRead);
                synchronized(queue)
                {
                    queue.addElement(response);
                }
                Events.signal();
            }
        }
        catch(NullPointerException e)
        {
            if(!closed)
                Events.fail(new ProtocolException(120, 3));
        }
        catch(InterruptedException e) { }
        catch(ProtocolException e)
        {
            Events.fail(e);
        }
        catch(IOException e)
        {
            if(!closed)
                Events.fail(new ProtocolException(120, 1));
        }
        // Whatever ends the loop, the connection is torn down and Events is signalled so waiters
        // notice.
        disconnect();
        Events.signal();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ab");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
