/*
 * Runs SmsSender and the Messenger's send command inside the emulator, checking the report that
 * reaches a Messenger subclass and the file named by the sms.outbox property. Recorder hands
 * reports from the sending thread to the test thread under its own monitor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmsSender through the real Connector to the SMS modem stand-in, reporting through the notifier.
 */
public class SmsSenderTest
{

    /**
     * Deleted at the start of each test so a file from an earlier run is never read.
     */
    private static final File outbox = new File("target/sms-outbox-test.txt");

    /** The messenger as notifier, keeping the last report. */
    static class Recorder extends Messenger
    {

        /**
         * Null means no report since the last next().
         */
        private String text;
        Displayable shown;

        public synchronized void report(String title, String text)
        {
            this.text = text;
            try
            {
                // the screen that the alert goes back to
                Field current = Messenger.class.getDeclaredField("current");
                current.setAccessible(true);
                // Kept so a test can check which screen was current when the report came.
                shown = (Displayable)current.get(this);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
            // Wakes next(), which waits on the same monitor.
            notifyAll();
        }

        synchronized String next() throws InterruptedException
        {
            // Waits in 200 ms slices up to 5 s and returns null on timeout, which then fails the
            // assertEquals; clearing text makes the next call wait for a new report.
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
        // The number is written without spaces, brackets or dash, and the newline in the text as
        // backslash n, one tab-separated line per message.
        assertEquals("sms://+4917012345\thello\\nthere\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
    }

    @Test
    public void emptyNumberFailsAfterTheMessengerShowsItsNextScreen() throws Exception
    {
        outbox.delete();
        Recorder notifier = new Recorder();
        // startApp shows the messenger's screens; the private send command is then fired on the
        // private sms screen with no number entered.
        notifier.startApp();
        Field send = Messenger.class.getDeclaredField("send");
        Field sms = Messenger.class.getDeclaredField("sms");
        send.setAccessible(true);
        sms.setAccessible(true);
        notifier.commandAction((Command)send.get(notifier), (Displayable)sms.get(notifier));
        assertEquals(Platform.message(55), notifier.next());
        // At report time the messenger already shows its screen titled Messenger, and nothing
        // reaches the outbox.
        assertEquals("Messenger", notifier.shown.getTitle());
        assertEquals(false, outbox.exists());
    }
}
