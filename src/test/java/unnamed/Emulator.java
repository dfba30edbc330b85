package unnamed;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless in this JVM, once, with the suite's JAD (its properties; the jar is
 * not built yet when tests run) and records kept in memory, so that Connector, RecordStore and
 * MIDlet constructors work in tests.
 */
public final class Emulator
{

    private static boolean started;

    public static synchronized void start()
    {
        if(!started)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {
                "--appclassloader", "system", "--rms", "memory", "suite.jad"
            });
            started = true;
        }
    }
}
