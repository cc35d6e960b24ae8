import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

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
    private static final String[] SHARED = { "InGame", "org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After",
            "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.runner.RunWith", "org.microemu.MIDletBridge",
            "org.microemu.MIDletAccess", "org.microemu.DisplayAccess" };
    private static ClassLoader midletLoader;

    public InGame(Class<?> testClass) throws Exception {
        super(boot().loadClass(testClass.getName()));
    }

    private static synchronized ClassLoader boot() throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[] { "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "--propertiesjad",
                    "target/shooter.jad", "cMIDlet" });
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit's and MicroEmulator's classes stay the runner's, so that the test sees their
            // annotations and the running emulator
            for (String name : SHARED) {
                loader.disableClassPreporcessing(name);
            }
            midletLoader = loader;
            showAgainIfHidden(loader.loadClass("GameCanvas"));
        }
        return midletLoader;
    }

    /**
     * The game asks for its canvas twice at its start (its constructor, then startApp); when the
     * second request comes before MicroEmulator has shown the canvas for the first, MicroEmulator
     * hides the canvas again after showing it (on a phone, showing the current screen again does
     * nothing). Switching to another screen and back shows it, as it does for a user.
     */
    private static void showAgainIfHidden(Class<?> canvasClass) throws Exception {
        Thread.sleep(1000);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = (Displayable) canvasClass.getDeclaredField("instance").get(null);
        java.lang.reflect.Field hidden = canvasClass.getDeclaredField("hidden");
        hidden.setAccessible(true);
        if (display.getCurrent() == canvas && hidden.getBoolean(null)) {
            Form other = new Form("");
            display.setCurrent(other);
            while (display.getCurrent() != other) {
                Thread.sleep(10);
            }
            display.setCurrent(canvas);
        }
    }
}
