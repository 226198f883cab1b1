/*
 * Tests the local two-player 501 match, in name order, on one MIDlet started by Phone, with the
 * bull at 128,128. The first test reaches a match with keys. Later tests call the rules directly
 * while turn() locks input so the game loop stays out of the way, and the last ones load stage
 * files. State carries over between tests: the name and the 180 set earlier are checked in the
 * saved stats, and d releases the lock so that e can wait for player 0's turn.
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
 * The local match: reached from PLAY with keys, then its rules through GameBase
 * with the game loop held (input locked), and the board's stage files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
    }

    /** Starts a turn of the given player at the given score, with the loop held */
    static void turn(int player, int score) {
        DartMidlet.inputLocked = true;
        game.score[player] = score;
        game.startTurn(player);
    }

    @Test
    public void a_playReachesAMatchWithKeys() throws Exception {
        // RIGHT and DOWN move player 0's choice to character 5. The name keys that follow make
        // QK6, stored as names[5], and then player 1 chooses and keeps PL2.
        Phone.select(GameBase.PLAYER);
        assertEquals(0, game.choosing);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.DOWN);
        Phone.select(GameBase.NAME);
        assertEquals(5, game.playerChar[0]);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.DOWN);
        Phone.select(GameBase.PLAYER);
        assertEquals("QK6", game.names[5]);
        assertEquals(1, game.choosing);
        Phone.select(GameBase.NAME);
        Phone.select(GameBase.GAME);
        assertEquals("QK6", game.playerName[0]);
        assertEquals("PL2", game.playerName[1]);
        assertEquals(501, game.score[0]);
        assertEquals(0, game.turnPlayer);
        assertTrue(game.canThrow());
        // FIRE and the left soft key each throw a dart here, so two have landed and the score
        // falls by both landed scores.
        Phone.press(Canvas.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, game.darts);
        assertEquals(501 - game.landedScore[0] - game.landedScore[1], game.score[0]);
    }

    @Test
    public void b_boardPointsScore() {
        // Distance from 128,128 picks the ring. About 4 px scores 50 and 8 px scores 25. Straight
        // up, 60 px gives treble 20 (60), 97 px double 20 (40) and 30 px a single 20; 108 px and a
        // far corner score 0.
        assertEquals(50, GameBase.scoreAt(128, 128));
        assertEquals(50, GameBase.scoreAt(131, 126));
        assertEquals(25, GameBase.scoreAt(136, 128));
        assertEquals(60, GameBase.scoreAt(128, 68));
        assertEquals(40, GameBase.scoreAt(128, 31));
        assertEquals(20, GameBase.scoreAt(128, 98));
        assertEquals(0, GameBase.scoreAt(128, 20));
        assertEquals(0, GameBase.scoreAt(250, 250));
        // Either side of the 20's edges, at 6 and 12 degrees from straight up
        assertEquals(20, GameBase.scoreAt(136, 48));
        assertEquals(1, GameBase.scoreAt(145, 50));
        assertEquals(20, GameBase.scoreAt(120, 48));
        assertEquals(5, GameBase.scoreAt(111, 50));
        // The other three directions: 6 right, 3 below, 11 left; 19 low left, trebled
        assertEquals(6, GameBase.scoreAt(208, 128));
        assertEquals(3, GameBase.scoreAt(128, 208));
        assertEquals(11, GameBase.scoreAt(48, 128));
        // dx -22, dy 57 is a distance of about 61, inside the treble ring, so the 19 scores 57.
        assertEquals(57, GameBase.scoreAt(128 - 22, 128 + 57));
    }

    @Test
    public void c_bustRestoresTheTurnsStart() {
        // From 70 the bull leaves 20, and a treble 20 would go below zero. The turn busts, the
        // score goes back to 70, and a turn end time is set so no more darts are taken.
        turn(0, 70);
        game.landDart(128, 128, 0);
        assertEquals(20, game.score[0]);
        game.landDart(128, 68, 0);
        assertTrue(game.bust);
        assertEquals(70, game.score[0]);
        assertTrue(game.turnEndTime > 0);
        assertFalse(game.canThrow());
    }

    @Test
    public void d_a180StartsTheLedBoard() {
        // Three treble 20s from 501 leave 321 and make a 180, counted in match180 and matchBest.
        // The LED board only shows after the third dart.
        turn(1, 501);
        for (int i = 0; i < 3; i++) {
            assertFalse(game.showLed);
            game.landDart(128, 68, 1000);
        }
        assertEquals(321, game.score[1]);
        assertTrue(game.showLed);
        assertEquals(1, game.match180[1]);
        assertEquals(180, game.matchBest[1]);
        assertEquals(game.dartStartX[0], game.dartX[0]);
        // One dartTickDelay after the darts landed at time 1000, the first dart has moved past its
        // start x.
        game.updateLedBoard(1000 + game.dartTickDelay);
        assertTrue(game.dartX[0] > game.dartStartX[0]);
        // A nonzero turnEndTime and released input let the loop end the turn, so the next test can
        // wait for player 0.
        game.turnEndTime = 1;
        DartMidlet.inputLocked = false;
    }

    @Test
    public void e_exactZeroWinsAndTheStatsAreSaved() throws Exception {
        Phone.waitUntil(5000, () -> game.turnPlayer == 0 && game.turnEndTime == 0, () -> "no turn of player 1");
        turn(0, 60);
        // 97 px up is double 20 (40) and 30 px is a single 20, so 60 goes to exactly 0 and player
        // 0 wins.
        game.landDart(128, 128 - 97, 0);
        game.landDart(128, 128 - 30, 0);
        assertEquals(0, game.winner);
        assertEquals(0, game.score[0]);
        // Stats are indexed by character: player 0 played character 5 and player 1 character 1,
        // whose 180 from the previous test is kept.
        int[] winner = game.stats[5];
        int[] loser = game.stats[1];
        assertEquals(1, winner[GameBase.PLAYED]);
        assertEquals(1, winner[GameBase.WON]);
        assertEquals(0, winner[GameBase.S180]);
        assertEquals(1, loser[GameBase.PLAYED]);
        assertEquals(0, loser[GameBase.WON]);
        assertEquals(1, loser[GameBase.S180]);
        assertEquals(180, loser[GameBase.BEST]);
        // Wiping the in-memory stats and name, then loading record 0, shows the win and the name
        // were saved and read back.
        game.stats = new int[8][4];
        game.names[5] = "XXX";
        assertTrue(game.loadRecord(0));
        assertEquals("QK6", game.names[5]);
        assertEquals(1, game.stats[5][GameBase.WON]);
        assertEquals(180, game.stats[1][GameBase.BEST]);
        DartMidlet.inputLocked = false;
        Phone.select(GameBase.MENU);
    }

    @Test
    public void f_theBoardLoadsAndSwaysBetweenItsLimits() {
        // board.txt gives two layers, the first repeated 9 times at scale 2. After start(0) the
        // stage moves and bounces, so updates every 100 ms must keep posX within minX and maxX,
        // never step more than speedX, and reach a limit more than twice.
        Stage stage = new Stage();
        stage.load("/board.txt");
        assertEquals(2, stage.layerCount);
        assertEquals(9, stage.layers[0].repeatCount);
        assertEquals(2, stage.layers[0].scale);
        stage.start(0);
        assertEquals(256, stage.layers[1].sprite.image.getWidth());
        int speed = stage.speedX;
        assertTrue(speed > 0 && stage.bounce);
        int turns = 0;
        int last = stage.posX;
        for (int t = 1; t < 200; t++) {
            stage.update(t * 100L);
            assertTrue(stage.posX >= stage.minX && stage.posX <= stage.maxX);
            if (stage.posX == stage.maxX || stage.posX == stage.minX) {
                turns++;
            }
            assertTrue(Math.abs(stage.posX - last) <= speed);
            last = stage.posX;
        }
        assertTrue(turns > 2);
    }

    @Test
    public void g_aLayerAdvancesItsSpriteOnlyOnFramesThatSaySo() {
        Stage stage = new Stage();
        stage.load("/board.txt");
        stage.start(0);
        Layer wall = stage.layers[0];
        assertFalse(wall.advanceFrame[0]);
        stage.update(5000);
        // While advanceFrame[0] is false, update leaves nextTime at 1000. Once it is true, the
        // same update at 5000 sets it to 6000, 1000 past the update time.
        assertEquals(1000, wall.sprite.nextTime);
        wall.advanceFrame[0] = true;
        stage.update(5000);
        assertEquals(6000, wall.sprite.nextTime);
    }

    @Test
    public void h_aMissingStageImageLeavesTheRestOfTheStage() {
        // With the first image missing, images[0] stays null, yet the second image, both layers,
        // the limits and the bounce still load.
        Stage stage = new Stage();
        stage.load("/missing_image.txt");
        assertNull(stage.images[0]);
        assertEquals(256, stage.images[1].getWidth());
        assertEquals(2, stage.layerCount);
        assertEquals(-24, stage.minX);
        assertTrue(stage.bounce);
    }
}
