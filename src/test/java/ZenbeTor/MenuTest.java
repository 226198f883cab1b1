/*
 * Drives the menu of one MIDlet started by Phone, in name order, so each test starts from the menu
 * position the last one left. It checks the sound table and more-games entry read at start, then
 * moving and wrapping the menu. It then checks that the help text wraps and scrolls, and that exit
 * ends the MIDlet.
 */
package ZenbeTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the menu, help and exit, through the MIDlet in MicroEmulator's headless host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
    }

    @Test
    public void a_menuMovesAndWraps() throws Exception {
        assertEquals("/cheer.wav", game.engine.paths[2]);
        assertEquals(0, game.engine.types[0]);
        assertEquals(1, game.engine.types[2]);
        assertEquals("MORE GAMES", game.moreGamesTitle);
        // With both the more-games title and URL set, the menu has 7 items and MORE_GAMES is at
        // index 5.
        assertEquals(7, game.menuItems.length);
        assertEquals(GameBase.MORE_GAMES, game.menuItems[5]);
        assertEquals(0, game.menuIndex);
        Phone.press(Canvas.DOWN);
        assertEquals(1, game.menuIndex);
        // Two UP presses from item 0 wrap to the last item, 6, and DOWN from there wraps back to
        // 0.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        assertEquals(6, game.menuIndex);
        Phone.press(Canvas.DOWN);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void b_moreGamesNeedsBothProperties() throws Exception {
        String url = game.moreGamesUrl;
        // Re-entering MENU rebuilds the items. With the URL null, MORE_GAMES is left out, leaving
        // 6; restoring the URL brings back 7.
        game.moreGamesUrl = null;
        DartMidlet.setPendingState(GameBase.MENU);
        Phone.waitFor(GameBase.MENU);
        assertEquals(6, game.menuItems.length);
        for (int i = 0; i < game.menuItems.length; i++) {
            assertTrue(game.menuItems[i] != GameBase.MORE_GAMES);
        }
        game.moreGamesUrl = url;
        DartMidlet.setPendingState(GameBase.MENU);
        Phone.waitFor(GameBase.MENU);
        assertEquals(7, game.menuItems.length);
    }

    @Test
    public void c_helpWrapsAndScrolls() throws Exception {
        // Four DOWN presses from item 0 reach the help item at index 4.
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.DOWN);
        }
        Phone.select(GameBase.HELP);
        int rows = game.helpRows();
        String[] lines = game.helpLines;
        assertTrue(lines.length > rows);
        // Every wrapped line must fit within the screen width less 20, and no '|' may be left in a
        // line; the first two lines show that each paragraph starts on a new row.
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], DartMidlet.font.stringWidth(lines[i]) <= DartMidlet.screenWidth - 20);
            assertFalse(lines[i], lines[i].indexOf('|') >= 0);
        }
        assertTrue(lines[0], lines[0].startsWith("501 darts for two players."));
        assertTrue(lines[1], lines[1].startsWith("Both players"));
        // UP at the top stays at 0. Enough DOWN presses stop at lines.length minus rows, the last
        // full page, and one UP steps back one line.
        Phone.press(Canvas.UP);
        assertEquals(0, game.helpTop);
        for (int i = 0; i < lines.length; i++) {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(lines.length - rows, game.helpTop);
        Phone.press(Canvas.UP);
        assertEquals(lines.length - rows - 1, game.helpTop);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(GameBase.MENU);

        // A last word wider than a row is split over rows
        String text = "AB CDEFGHIJKLMNOPQRSTUVWXYZ";
        int width = DartMidlet.font.stringWidth("ABCDEFGHIJ");
        String[] split = TextWrapper.wrapText(text, width, DartMidlet.font);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < split.length; i++) {
            assertTrue(split[i], DartMidlet.font.stringWidth(split[i]) <= width);
            all.append(split[i]);
        }
        assertEquals(text, all.toString());
    }

    @Test
    public void d_exitDestroysTheMidlet() throws Exception {
        Phone.press(Canvas.UP);
        // UP from the help item lands on TXT_EXIT. FIRE then clears running and sets canvas to
        // null.
        assertEquals(GameBase.TXT_EXIT, game.menuItems[game.menuIndex]);
        Phone.press(Canvas.FIRE);
        assertFalse(DartMidlet.running);
        assertNull(DartMidlet.canvas);

        // A cleanup that fails part way still ends
        DartMidlet.running = true;
        // With engine null, cleanup fails part way but must still clear running.
        game.engine = null;
        game.cleanup();
        assertFalse(DartMidlet.running);
    }
}
