/*
 * Connects SocksClient through local SOCKS proxies on ports 1080 and 1081 to a MessagingServer on
 * a free local port. Each connect sets the proxy type, host, port and credentials through Settings
 * before it starts. Frames land in client.queue from the connection's worker; next polls that
 * queue with Events.await, and exchange checks the greeting and the reply to a control message
 * before disconnecting. Failures show either as a ProtocolException from connect or, after it,
 * through Events.takeError.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.MessagingServer;

/**
 * The messenger's connection through the real dante proxies (stubs/danted/start.sh: 1080 SOCKS4 and
 * SOCKS5, 1081 SOCKS5 with user socksuser/sockspass, else SOCKS4) to the messaging stand-in.
 */
public class SocksClientTest
{

    /**
     * The server for marked frames, started once for the whole class.
     */
    private static int serverPort;

    @BeforeClass
    public static void setUp() throws IOException
    {
        Emulator.start();
        serverPort = serve(false);
    }

    private static int serve(final boolean unmarked) throws IOException
    {
        // Port 0 lets the system pick a free port; the daemon thread does not keep the JVM alive,
        // and an IOException just ends it.
        final ServerSocket socket = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try
            {
                MessagingServer.serve(socket, unmarked);
            }
            catch(IOException e) { }
        });
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    private static SocksClient connect(int type, int proxyPort, String password, int port) throws ProtocolException
    {
        // Settings are static, so every call sets all five values, else a test would inherit the
        // last one's.
        Settings.set(76, String.valueOf(type));
        Settings.set(8, "localhost");
        Settings.set(9, String.valueOf(proxyPort));
        Settings.set(11, "socksuser");
        Settings.set(12, password);
        SocksClient client = new SocksClient();
        // Throws ProtocolException when the proxy handshake fails, code 118 in refusedConnections.
        client.connect("localhost:" + port);
        return client;
    }

    private static ControlMessage next(SocksClient client) throws ProtocolException
    {
        // Events.await returns early on a signal, else after 200 ms; the loop gives up after 5 s.
        for(long end = System.currentTimeMillis() + 5000; client.queue.isEmpty() && System.currentTimeMillis() < end;)
            Events.await(200);
        assertFalse("no frame came", client.queue.isEmpty());
        byte frame[] = (byte[])client.queue.elementAt(0);
        client.queue.removeElementAt(0);
        // Byte 1 of the frame is checked to be 4 before it is parsed as a ControlMessage.
        assertEquals(4, frame[1]);
        return (ControlMessage)ControlMessage.parse(frame, 0, frame.length);
    }

    /** The greeting comes, and a control message sent comes back. */
    private static void exchange(SocksClient client) throws ProtocolException
    {
        try
        {
            ControlMessage greeting = next(client);
            assertEquals(1, greeting.getType());
            assertEquals("messaging stand-in", greeting.value);
            // An empty ControlMessage sent must be answered by a message of type 3.
            client.send(new ControlMessage());
            assertEquals(3, next(client).getType());
        }
        finally
        {
            // Disconnects even when an assertion fails, so the socket is closed before the next
            // test.
            client.disconnect();
        }
    }

    @Test
    public void socks4() throws ProtocolException
    {
        // Type 0 through port 1080 with no password.
        exchange(connect(0, 1080, "", serverPort));
    }

    @Test
    public void socks5() throws ProtocolException
    {
        exchange(connect(1, 1080, "", serverPort));
    }

    @Test
    public void socks5WithPassword() throws ProtocolException
    {
        // Port 1081 takes the password sockspass.
        exchange(connect(1, 1081, "sockspass", serverPort));
    }

    @Test
    public void refusedSocks5FallsBackToSocks4() throws ProtocolException
    {
        long start = System.currentTimeMillis();
        // Type 2 with a wrong password: the SOCKS5 attempt is refused and the client must pause at
        // least 2000 ms before its SOCKS4 attempt succeeds.
        SocksClient client = connect(2, 1081, "wrong", serverPort);
        assertTrue("no fallback pause", System.currentTimeMillis() - start >= 2000);
        exchange(client);
    }

    @Test
    public void refusedConnections() throws IOException
    {
        ServerSocket closed = new ServerSocket(0);
        // A port just closed has nothing listening, so the proxy's CONNECT to it is refused.
        closed.close();
        // a wrong password; a refused CONNECT, then the SOCKS4 fallback refused too
        Object cases[][] = {{1, "wrong", serverPort}, {2, "sockspass", closed.getLocalPort()}};
        for(int i = 0; i < cases.length; i++)
            try
            {
                // The casts unbox the Integers stored in the Object table.
                connect((Integer)cases[i][0], 1081, (String)cases[i][1], (Integer)cases[i][2]).disconnect();
                fail("connected");
            }
            catch(ProtocolException e)
            {
                // Both a refused password and a refused fallback end in code 118.
                assertEquals(118, e.code);
            }
    }

    @Test
    public void codeAndReasonMessageIsWrittenAsItIsRead() throws ProtocolException
    {
        byte frame[] = {42, 4, 0, 1, 0, 13, 0, 4, 0, 3, 'b', 'y', 'e', 0, 8, 0, 2, 0, 7};
        byte bytes[] = ControlMessage.parse(frame, 0, frame.length).toBytes();
        // Only bytes from index 4 on are compared, so the body must be written back byte for byte
        // while the first four bytes are left out of the check.
        assertArrayEquals(Arrays.copyOfRange(frame, 4, frame.length), Arrays.copyOfRange(bytes, 4, bytes.length));
    }

    @Test
    public void frameWithoutMarker() throws IOException, ProtocolException
    {
        // Drops any failure left by earlier tests so only this connection's is seen.
        Events.takeError();
        // serve(true) starts a second server; connect succeeds, and the failure, code 124, arrives
        // later through Events.
        SocksClient client = connect(1, 1080, "", serve(true));
        ProtocolException e = null;
        for(long end = System.currentTimeMillis() + 5000; e == null && System.currentTimeMillis() < end;)
        {
            Events.await(200);
            e = Events.takeError();
        }
        assertNotNull(e);
        assertEquals(124, e.code);
        client.disconnect();
    }
}
