package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmsSender through the real Connector to the SMS modem stand-in, reporting through the notifier.
 */
public class SmsSenderTest
{

    private static final File outbox = new File("target/sms-outbox-test.txt");

    /** The messenger as notifier, keeping the last report. */
    static class Recorder extends Messenger
    {

        private String text;

        public synchronized void report(String title, String text)
        {
            this.text = text;
            notifyAll();
        }

        synchronized String next() throws InterruptedException
        {
            for(long end = System.currentTimeMillis() + 5000; text == null && System.currentTimeMillis() < end;)
                wait(200);
            String s = text;
            text = null;
            return s;
        }
    }

    @BeforeClass
    public static void setUp()
    {
        Emulator.start();
        System.setProperty("sms.outbox", outbox.getPath());
    }

    @Test
    public void sends() throws Exception
    {
        outbox.delete();
        Recorder notifier = new Recorder();
        new SmsSender("+49 (170) 123-45", "hello\nthere").start();
        assertEquals(Platform.message(71), notifier.next());
        assertEquals("sms://+4917012345\thello\\nthere\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
    }

    @Test
    public void emptyNumberFails() throws Exception
    {
        outbox.delete();
        Recorder notifier = new Recorder();
        new SmsSender("none", "hello").start();
        assertEquals(Platform.message(55), notifier.next());
        assertEquals(false, outbox.exists());
    }
}
