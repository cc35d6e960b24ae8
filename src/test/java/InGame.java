import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator, the game's host: the first use starts the game with
 * MicroEmulator's headless launcher, and each test class is then loaded by the MIDlet's own class
 * loader, so that it meets the same (instrumented) GameCanvas, resources and record store as the
 * running game.
 */
public class InGame extends BlockJUnit4ClassRunner {
    /**
     * These classes come from the runner's loader, not the MIDlet's, so annotations, asserts and
     * MIDletBridge are the same classes JUnit and the emulator use.
     */
    private static final String[] SHARED = { "InGame", "org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After",
            "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.runner.RunWith", "org.microemu.MIDletBridge",
            "org.microemu.MIDletAccess", "org.microemu.DisplayAccess" };
    private static ClassLoader midletLoader;

    public InGame(Class<?> testClass) throws Exception {
        // JUnit runs the copy loaded by the MIDlet's loader, not the class it was handed.
        super(boot().loadClass(testClass.getName()));
    }

    /**
     * Synchronized and lazy: the game starts once per JVM, and later test classes reuse the same
     * loader.
     */
    private static synchronized ClassLoader boot() throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[] { "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "--propertiesjad",
                    "target/shooter.jad", "cMIDlet" });
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit's and MicroEmulator's classes stay the runner's, so that the test sees their
            // annotations and the running emulator
            for (String name : SHARED) {
                // Must happen before any test class is loaded through this loader.
                loader.disableClassPreporcessing(name);
            }
            midletLoader = loader;
            // MicroEmulator often hides the canvas the game asks for twice at its start: see hoststub.Launcher
            Class.forName("hoststub.Launcher").getMethod("showCurrentAgain").invoke(null);
        }
        return midletLoader;
    }
}
