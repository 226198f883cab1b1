/*
 * Plays a networked match between the MIDlet and a bare BluetoothConnection that stands in as the
 * other phone. The MIDlet is started inside Radio.onNewPhone, so the threads it starts inherit
 * that emulated phone. Tests run in name order and share the static game and other: the first
 * connects, swaps hello messages and throws darts both ways, and the second closes the peer and
 * expects the match to end. Phone drives the MIDlet's keys, while Radio polls the peer for
 * messages.
 */
package ZenbeTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet hosts a Bluetooth match from its menu; the other phone is a
 * BluetoothConnection on a phone of its own, on BlueCove's in-process radio.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothMatchTest {

    /**
     * Set on the emulated phone's thread; onNewPhone joins that thread, so game is set before any
     * test runs.
     */
    static Game game;
    /**
     * Opened by the first test and closed by the second, which therefore depends on it.
     */
    static BluetoothConnection other;

    @BeforeClass
    public static void start() throws Exception {
        Radio.start();
        Radio.onNewPhone(new Runnable() {
            public void run() {
                try {
                    game = Phone.start();
                } catch (Exception ex) {
                    // Wrapped because Runnable.run cannot throw checked exceptions; if start
                    // fails, game stays null.
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @AfterClass
    public static void stop() {
        Radio.stop();
    }

    @Test
    public void a_theScoresFollowTheOtherPhonesThrows() throws Exception {
        // DOWN and three selects pass the player and name scenes and open the link, which stays in
        // state 1 until a client appears.
        Phone.press(Canvas.DOWN);
        Phone.select(GameBase.PLAYER);
        Phone.select(GameBase.NAME);
        Phone.select(GameBase.LINK);
        assertEquals(1, game.link.getState());

        other = Radio.phone(false);
        Radio.waitForState(other, 3);
        // The host sends its hello first, with character 0 and name PL1. The reply with character
        // 3 and name BOB moves the host into GAME as player 0, with the peer in slot 1.
        DataInputStream hello = Radio.receive(other, GameBase.MSG_HELLO);
        assertEquals(0, hello.readInt());
        assertEquals("PL1", hello.readUTF());
        other.clearMessage();
        DataOutputStream out = other.beginMessage(GameBase.MSG_HELLO);
        out.writeInt(3);
        out.writeUTF("BOB");
        other.sendMessage();
        Phone.waitFor(GameBase.GAME);
        assertEquals(0, game.localPlayer);
        assertEquals(3, game.playerChar[1]);
        assertEquals("BOB", game.playerName[1]);

        // The host's three darts go to the other phone
        int thrown = 0;
        // Each FIRE throws one host dart and sends its landing point as two ints; scoreAt on that
        // point must give the score the host recorded, so both phones agree on every dart.
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.FIRE);
            DataInputStream dart = Radio.receive(other, GameBase.MSG_THROW);
            assertEquals(game.landedScore[i], GameBase.scoreAt(dart.readInt(), dart.readInt()));
            thrown += game.landedScore[i];
            other.clearMessage();
        }
        assertEquals(501 - thrown, game.score[0]);

        // The other phone's three darts: T20, T20, bull
        int[] ys = {68, 68, 128};
        for (int i = 0; i < 3; i++) {
            out = other.beginMessage(GameBase.MSG_THROW);
            out.writeInt(128);
            out.writeInt(ys[i]);
            other.sendMessage();
        }
        // Remote darts are handled off the test thread, so the score is polled rather than read at
        // once.
        Phone.waitUntil(10000, () -> game.score[1] == 501 - 170, () -> "score " + game.score[1]);
        // It is still player 1's turn, so the host cannot throw and FIRE leaves the dart count at
        // 3.
        assertEquals(1, game.turnPlayer);
        assertFalse(game.canThrow());
        Phone.press(Canvas.FIRE);
        assertEquals(3, game.darts);
    }

    @Test
    public void b_aDroppedConnectionEndsTheMatch() throws Exception {
        // The host learns of the drop only through its own link: it sets linkLost, sets link to
        // null, stays in GAME at first, then returns to MENU.
        other.close();
        Phone.waitUntil(10000, () -> game.linkLost, () -> "no CONNECTION LOST");
        assertNull(game.link);
        assertEquals(GameBase.GAME, DartMidlet.currentState);
        Phone.waitFor(GameBase.MENU);
    }
}
