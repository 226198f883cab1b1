package ZenbeTor;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, in this JVM, and drives it with keys.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet from the built JAD's properties and waits for the menu */
    static Game start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/ZenbeTor.jad",
                "--resizableDevice", "240", "320", "ZenbeTor.Game"});
        waitFor(GameBase.MENU);
        return (Game) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until the given scene takes keys */
    static void waitFor(int scene) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (DartMidlet.currentState != scene || DartMidlet.inputLocked || DartMidlet.keyBusy) {
            assertTrue("scene " + scene + " not reached, at " + DartMidlet.currentState,
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key given by its game action, or a soft key by its code */
    static void press(int key) {
        DartMidlet.MainCanvas canvas = DartMidlet.canvas;
        int code = key < 0 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Presses the fire key and waits for the scene it leads to */
    static void select(int scene) throws InterruptedException {
        press(Canvas.FIRE);
        waitFor(scene);
    }
}
