package ZenbeTor;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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
        // The system class loader runs the MIDlet in the test's own classes, so the DartMidlet
        // statics read here are those the game uses; the screen is 240 by 320.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/ZenbeTor.jad",
                "--resizableDevice", "240", "320", "ZenbeTor.Game"});
        waitFor(GameBase.MENU);
        return (Game) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until the given scene takes keys */
    static void waitFor(int scene) throws InterruptedException {
        // A scene takes keys only when it is current, input is unlocked and no key is being
        // handled.
        waitUntil(20000, () -> DartMidlet.currentState == scene && !DartMidlet.inputLocked && !DartMidlet.keyBusy,
                () -> "scene " + scene + " not reached, at " + DartMidlet.currentState);
    }

    /** Polls until done holds, failing with the message after the given milliseconds */
    static void waitUntil(long millis, BooleanSupplier done, Supplier<String> failure) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The condition is checked before the deadline, so one that already holds never fails.
            assertTrue(failure.get(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key given by its game action, or a soft key by its code */
    static void press(int key) {
        DartMidlet.MainCanvas canvas = DartMidlet.canvas;
        // Negative values are passed as raw key codes; game actions are mapped to the canvas's
        // code.
        int code = key < 0 ? key : canvas.getKeyCode(key);
        // Called on the test thread, straight on the canvas.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Presses the fire key and waits for the scene it leads to */
    static void select(int scene) throws InterruptedException {
        press(Canvas.FIRE);
        waitFor(scene);
    }
}
