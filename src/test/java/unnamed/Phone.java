package unnamed;

import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Test helper: starts MicroEmulator headless once per test JVM, with record stores in memory and
 * the MIDlet loaded by the test's own class loader, so tests reach its objects directly.
 */
public final class Phone {
    /**
     * Headless.main runs only once per JVM; later starts launch the MIDlet into the phone already
     * running.
     */
    private static boolean started;
    private static Class running;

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

    /** Starts the phone with midlet; if the phone already runs another MIDlet, midlet is started in it. */
    public static synchronized void start(Class midlet) {
        if (!started) {
            started = true;
            // JSR-75 as start.sh gives it: the roots c/ and e/ are folders under
            // ${user.home}/.microemulator/filesystem
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", midlet.getName()});
        } else if (running != midlet) {
            launch(midlet);
        }
        // Starting the same class again launches nothing, so test classes can share one running
        // MIDlet.
        running = midlet;
    }

    /**
     * Starts midlet again from new copies of the program's classes, as after switching the phone off
     * and on, keeping the record stores. Returns the class loader of those copies.
     */
    public static synchronized ClassLoader restart(Class midlet) throws ClassNotFoundException {
        URL[] program = {midlet.getProtectionDomain().getCodeSource().getLocation()};
        // Child-first loader: a class found at the program's location is defined anew here, so its
        // static fields start empty as on a fresh start.
        ClassLoader fresh = new URLClassLoader(program, Phone.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // A class this loader has defined is returned again, since defining the same name
                // twice in one loader throws a LinkageError.
                Class c = findLoadedClass(name);
                try {
                    return c != null ? c : findClass(name);
                } catch (ClassNotFoundException e) {
                    // JDK and emulator classes are not at the program's location and come from the
                    // parent, so objects such as String pass between both copies.
                    return super.loadClass(name, resolve);
                }
            }
        };
        launch(fresh.loadClass(midlet.getName()));
        return fresh;
    }

    private static void launch(Class midlet) {
        MIDletContext context = new MIDletContext();
        // The MIDlet created below is bound to the context set on this thread; finally clears it
        // so later work on the thread is not tied to it.
        MIDletBridge.setThreadMIDletContext(context);
        try {
            midlet.newInstance();
            context.getMIDletAccess().startApp();
        } catch (Exception e) {
            // Any failure to create or start the MIDlet reaches the test unchecked, carrying only
            // the original's text.
            throw new RuntimeException(e.toString());
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    private Phone() {
    }
}
