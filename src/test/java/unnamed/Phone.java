package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Test helper: starts MicroEmulator headless once per test JVM, with record stores in memory and
 * the MIDlet loaded by the test's own class loader, so tests reach its objects directly.
 */
public final class Phone {
    private static boolean started;

    /** A MIDlet that does nothing, for tests that need only the phone (RMS, images, fonts). */
    public static class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public static synchronized void start() {
        start(Idle.class);
    }

    public static synchronized void start(Class midlet) {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", midlet.getName()});
        }
    }

    private Phone() {
    }
}
