package ZenbeTor;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The darts game: the menu, character and name select, statistics, help,
 * the Bluetooth link and the 501 match on the swaying board.
 */
public abstract class GameBase extends DartMidlet {

    // =========================================================================
    //   Scenes (values of currentState)
    // =========================================================================

    /** Black, with z.png, while run() loads */
    static final int LOADING = 0;

    /** Black, with s.png */
    static final int SPLASH = 1;

    /** The main menu */
    static final int MENU = 2;

    /** Character select */
    static final int PLAYER = 3;

    /** Name entry */
    static final int NAME = 4;

    /** Statistics */
    static final int STATS = 5;

    /** The 501 match */
    static final int GAME = 6;

    /** The help text */
    static final int HELP = 7;

    /** Bluetooth host or join */
    static final int LINK = 8;

    // =========================================================================
    //   Text table
    // =========================================================================

    /** Indices into TEXTS */
    static final int TXT_NONE = 0;
    static final int TXT_SELECT = 1;
    static final int TXT_EXIT = 2;
    static final int TXT_BACK = 3;
    static final int TXT_THROW = 4;
    static final int TXT_QUIT = 5;
    static final int TXT_PLAY = 6;
    static final int TXT_HOST = 7;
    static final int TXT_JOIN = 8;
    static final int TXT_STATS = 9;
    static final int TXT_HELP = 10;
    /**
     * TXT_PLAYER1 + choosing picks PLAYER 1 or PLAYER 2, so index 12 must stay PLAYER 2.
     */
    static final int TXT_PLAYER1 = 11;
    static final int TXT_NAME = 13;
    /**
     * TXT_PLAYED to TXT_PLAYED + 3 label the four stats, in the order of PLAYED, WON, S180 and
     * BEST.
     */
    static final int TXT_PLAYED = 14;
    static final int TXT_WAITING = 18;
    static final int TXT_SEARCHING = 19;
    static final int TXT_LOST = 20;
    static final int TXT_WINS = 21;
    static final int TXT_BUST = 22;
    static final int TXT_HELP_TEXT = 23;

    /** Soft key labels, menu items, titles, stat labels, messages and the help text */
    static final String[] TEXTS = {
        "", "SELECT", "EXIT", "BACK", "THROW", "QUIT",
        "PLAY", "HOST", "JOIN", "STATS", "HELP",
        "PLAYER 1", "PLAYER 2", "NAME",
        "PLAYED", "WON", "180S", "BEST",
        "WAITING", "SEARCHING", "CONNECTION LOST", " WINS", "BUST",
        "501 darts for two players.|"
            + "Both players start at 501 and take turns of three darts. "
            + "Every dart takes its score off yours: the bull is 50, "
            + "the outer bull 25, the thin inner ring trebles a sector "
            + "and the outer ring doubles it. The sectors, clockwise from "
            + "the top: 20 1 18 4 13 6 10 15 2 17 3 19 7 16 8 11 14 9 12 5.|"
            + "A dart that would take you below 0 is a BUST: your turn ends "
            + "and your score goes back to what it was. "
            + "Reach exactly 0 to win.|"
            + "Aim with the arrow keys while the board sways and throw "
            + "with FIRE or THROW. Three darts for 180 light up the board.|"
            + "PLAY: both players on this phone. HOST and JOIN: one player "
            + "on each of two phones, linked by Bluetooth.|"
            + "Each player picks a character and gives it a name of three "
            + "letters: up and down change a letter, left and right pick it.|"
            + "STATS shows what each character has played, won, "
            + "thrown 180 and the best turn.|"
            + "Keys: the arrows move, FIRE or the left soft key selects, "
            + "the right soft key goes back."
    };

    /** Menu item that stands for moreGamesTitle */
    static final int MORE_GAMES = -1;

    // =========================================================================
    //   Layout and rules
    // =========================================================================

    /** Top of the help text */
    static final int HELP_Y = 40;

    /** Top of the score bar in the match */
    static final int BAR_Y = 264;

    /** Bottom of the score panel in the match */
    static final int TOP_HEIGHT = 56;

    /** Radius, in pixels, of the circle the crosshair runs round the aim point */
    static final int AIM_RADIUS = 6;

    /** Pixels the aim point moves a tick while an arrow is held */
    static final int AIM_SPEED = 6;

    /** Degrees the crosshair turns a tick */
    static final int AIM_TURN = 30;

    /** How long a finished turn stays shown, in ms */
    static final int TURN_PAUSE = 2500;

    /** How long CONNECTION LOST stays shown, in ms */
    static final int LOST_PAUSE = 2000;

    /** The sector values clockwise from the top */
    static final int[] SECTORS = {
        20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5
    };

    /** Indices into a character's stats */
    static final int PLAYED = 0;
    static final int WON = 1;
    static final int S180 = 2;
    static final int BEST = 3;

    /** Service UUID of the Bluetooth match */
    static final String UUID = "5A656E6265546F724461727473353031";

    /** Message types */
    static final int MSG_HELLO = 0;
    static final int MSG_THROW = 1;

    // =========================================================================
    //   Saved data (record slot 0)
    // =========================================================================

    /** The eight characters' names */
    String[] names = new String[8];

    /** The eight characters' PLAYED, WON, 180S and BEST */
    int[][] stats = new int[8][4];

    // =========================================================================
    //   Scene state
    // =========================================================================

    /** Menu items, as text indices (MORE_GAMES for the JAD's title) */
    int[] menuItems;

    /** Selected menu item */
    int menuIndex;

    /** The menu item that started the current choice: TXT_PLAY, TXT_HOST or TXT_JOIN */
    int mode;

    /** Player (0 or 1) whose character and name are chosen */
    int choosing;

    /** Character under the selection mark in PLAYER and STATS */
    int charIndex;

    /** The name being edited, and the letter being changed */
    char[] nameEdit = new char[3];
    int letter;

    /** Wrapped help text and its first row shown */
    String[] helpLines;
    int helpTop;

    // =========================================================================
    //   Bluetooth link
    // =========================================================================

    /** Connection to the other phone, or null */
    BluetoothConnection link;

    /** HELLO has been sent */
    boolean helloSent;

    /** The connection failed: CONNECTION LOST is shown until leaveTime */
    boolean linkLost;
    long leaveTime;

    // =========================================================================
    //   Match state
    // =========================================================================

    /** The swaying board */
    Stage board;

    /** Each player's character, name, score, 180s and best turn */
    int[] playerChar = {0, 1};
    String[] playerName = new String[2];
    int[] score = new int[2];
    int[] match180 = new int[2];
    int[] matchBest = new int[2];

    /** The player this phone throws for; -1 for both */
    int localPlayer;

    /** Player whose turn it is, and the score at the start of that turn */
    int turnPlayer;
    int turnStartScore;

    /** Darts thrown this turn, their board points and their scores */
    int darts;
    int[] landedX = new int[3];
    int[] landedY = new int[3];
    int[] landedScore = new int[3];

    /** The turn ended in a BUST */
    boolean bust;

    /** The turn was a 180: the LED board shows instead of the score bar */
    boolean showLed;

    /** Time the shown finished turn gives way to the next, 0 while a turn runs */
    long turnEndTime;

    /** Player who won, -1 while the match runs */
    int winner;

    /** Aim point, its direction of movement and the crosshair's angle round it */
    int aimX;
    int aimY;
    int aimDX;
    int aimDY;
    int aimAngle;

    /**
     * Creates the sound engine and the default names.
     */
    public GameBase() {
        engine = new SoundPlayer();
        for (int i = 0; i < 8; i++) {
            names[i] = "PL" + (i + 1);
        }
    }

    // =========================================================================
    //   DartMidlet's scene hooks
    // =========================================================================

    protected void updateScreen() {
        loadRecord(0);
        engine.load("/sounds.txt", false);
        engine.play(0, -1);
        setPendingState(MENU);
    }

    protected void onHide() {
        engine.stop(-1);
    }

    protected String getText(int actionIndex) {
        return TEXTS[actionIndex];
    }

    /**
     * Reads when inStream is given, else writes. Both paths use the same order, the names and then
     * the stats row by row, which is the record's layout. An exception ends the pass, and whatever
     * was read before it is kept.
     */
    protected void serialize(int slot, DataInputStream inStream, DataOutputStream outStream) {
        try {
            for (int i = 0; i < 8; i++) {
                if (inStream != null) {
                    names[i] = inStream.readUTF();
                } else {
                    outStream.writeUTF(names[i]);
                }
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    if (inStream != null) {
                        stats[i][j] = inStream.readInt();
                    } else {
                        outStream.writeInt(stats[i][j]);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception serialize: " + ex.toString());
        }
    }

    protected void setState(int newState) {
        long now = System.currentTimeMillis();
        switch (newState) {
            case MENU:
                if (currentState == GAME) {
                    engine.play(0, -1);
                }
                // The extra item appears only when both the title and the URL are set.
                if (moreGamesTitle != null && moreGamesUrl != null) {
                    menuItems = new int[] {TXT_PLAY, TXT_HOST, TXT_JOIN, TXT_STATS, TXT_HELP, MORE_GAMES, TXT_EXIT};
                } else {
                    menuItems = new int[] {TXT_PLAY, TXT_HOST, TXT_JOIN, TXT_STATS, TXT_HELP, TXT_EXIT};
                }
                menuIndex = 0;
                startWipeIn();
                startBanner(now);
                break;
            case PLAYER:
                charIndex = playerChar[choosing];
                break;
            case NAME:
                // getChars needs every name to have at least three characters. The defaults PL1 to
                // PL8 and the names nameKey stores have exactly three.
                names[playerChar[choosing]].getChars(0, 3, nameEdit, 0);
                letter = 0;
                break;
            case STATS:
                charIndex = 0;
                break;
            case HELP:
                helpLines = TextWrapper.wrapText(getText(TXT_HELP_TEXT), screenWidth - 20, font);
                helpTop = 0;
                break;
            case LINK:
                linkLost = false;
                helloSent = false;
                link = new BluetoothConnection(UUID);
                // Any mode other than HOST joins as a client.
                if (mode == TXT_HOST) {
                    link.startServer();
                } else {
                    link.startClient();
                }
                break;
            case GAME:
                board = new Stage();
                board.load("/board.txt");
                board.start(now);
                // In PLAY, -1 lets this phone throw for both players. When linked, it throws only
                // for the player it chose: 0 on the host, 1 on the joining phone.
                localPlayer = mode == TXT_PLAY ? -1 : choosing;
                for (int p = 0; p < 2; p++) {
                    score[p] = 501;
                    match180[p] = 0;
                    matchBest[p] = 0;
                }
                winner = -1;
                linkLost = false;
                aimX = screenWidth >> 1;
                aimY = screenHeight >> 1;
                aimDX = aimDY = 0;
                // Both phones start with player 0, so their turns agree from the first dart.
                startTurn(0);
                break;
        }
    }

    protected void tick() {
        long now = System.currentTimeMillis();
        switch (currentState) {
            case MENU:
                updateWipe(now);
                updateBanner(now);
                break;
            case LINK:
            case GAME:
                if (linkLost) {
                    // CONNECTION LOST stays shown until leaveTime, then the menu
                    if (now >= leaveTime) {
                        setPendingState(MENU);
                    }
                } else if (currentState == LINK) {
                    tickLink(now);
                } else {
                    tickMatch(now);
                }
                break;
        }
    }

    // =========================================================================
    //   Keys
    // =========================================================================

    protected void onKey(boolean keyDown, int keyCode) {
        boolean back = keyCode == -7;
        int action = 0;
        // -6 is handled as FIRE and -7 as back. Neither goes through getGameAction.
        if (keyCode == -6) {
            action = Canvas.FIRE;
        } else if (!back) {
            // getGameAction may throw on a code with no game action, and such a key then does
            // nothing.
            try {
                action = canvas.getGameAction(keyCode);
            } catch (Exception ex) {
                action = 0;
            }
        }
        if (currentState == GAME) {
            // Arrows move the aim point while held
            int d = keyDown ? 1 : 0;
            if (action == Canvas.LEFT) {
                aimDX = -d;
            } else if (action == Canvas.RIGHT) {
                aimDX = d;
            } else if (action == Canvas.UP) {
                aimDY = -d;
            } else if (action == Canvas.DOWN) {
                aimDY = d;
            }
        }
        // Releases were needed only above, where letting go of an arrow sets its axis back to 0
        // and stops the aim. Only presses go further.
        if (!keyDown) {
            return;
        }
        switch (currentState) {
            case MENU:
                menuKey(action, back);
                break;
            case PLAYER:
                if (back) {
                    setPendingState(MENU);
                } else if (action == Canvas.LEFT) {
                    // (charIndex + 7) % 8 steps back one, with wrap. Adding 4 moves to the same
                    // column in the other row of the four-by-two grid that drawPortraits lays out.
                    charIndex = (charIndex + 7) % 8;
                } else if (action == Canvas.RIGHT) {
                    charIndex = (charIndex + 1) % 8;
                } else if (action == Canvas.UP || action == Canvas.DOWN) {
                    charIndex = (charIndex + 4) % 8;
                } else if (action == Canvas.FIRE) {
                    playerChar[choosing] = charIndex;
                    setPendingState(NAME);
                }
                break;
            case NAME:
                nameKey(action, back);
                break;
            case STATS:
                if (back) {
                    setPendingState(MENU);
                } else if (action == Canvas.LEFT) {
                    charIndex = (charIndex + 7) % 8;
                } else if (action == Canvas.RIGHT) {
                    charIndex = (charIndex + 1) % 8;
                }
                break;
            case HELP:
                if (back) {
                    setPendingState(MENU);
                } else if (action == Canvas.UP && helpTop > 0) {
                    helpTop--;
                } else if (action == Canvas.DOWN && helpTop + helpRows() < helpLines.length) {
                    helpTop++;
                }
                break;
            case LINK:
                if (back) {
                    leave();
                }
                break;
            case GAME:
                // After a win, FIRE leaves like back. Before that, FIRE throws only when canThrow
                // allows.
                if (back || action == Canvas.FIRE && winner >= 0) {
                    leave();
                } else if (action == Canvas.FIRE && canThrow()) {
                    throwDart(System.currentTimeMillis());
                }
                break;
        }
    }

    /** Menu keys: up and down move the selection, fire takes the item */
    void menuKey(int action, boolean back) {
        int count = menuItems.length;
        if (back) {
            cleanup();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // Adding count - 1 is one step up with wrap, so UP from item 0 selects the last item.
            menuIndex = (menuIndex + (action == Canvas.UP ? count - 1 : 1)) % count;
            startWipeOut();
        } else if (action == Canvas.FIRE) {
            int item = menuItems[menuIndex];
            switch (item) {
                case TXT_PLAY:
                case TXT_HOST:
                case TXT_JOIN:
                    // The host is player 1, the phone that joins player 2
                    mode = item;
                    choosing = item == TXT_JOIN ? 1 : 0;
                    setPendingState(PLAYER);
                    break;
                case TXT_STATS:
                    setPendingState(STATS);
                    break;
                case TXT_HELP:
                    setPendingState(HELP);
                    break;
                case MORE_GAMES:
                    try {
                        platformRequest(moreGamesUrl);
                    } catch (Exception ex) {
                        System.out.println("Exception platformRequest: " + ex.toString());
                    }
                    break;
                default:
                    cleanup();
            }
        }
    }

    /** Name keys: up and down step a letter, left and right pick it, fire stores the name */
    void nameKey(int action, boolean back) {
        if (back) {
            setPendingState(PLAYER);
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // A step of 25 is one letter back in the 26. A character outside A to Z, such as the
            // digit of a default name, lands inside on its first step: '1' becomes 'L' going up
            // and 'J' going down.
            int step = action == Canvas.UP ? 1 : 25;
            nameEdit[letter] = (char) ('A' + (nameEdit[letter] - 'A' + 26 + step) % 26);
        } else if (action == Canvas.LEFT && letter > 0) {
            letter--;
        } else if (action == Canvas.RIGHT && letter < 2) {
            letter++;
        } else if (action == Canvas.FIRE) {
            // The name goes into the saved character names and into the match's player names, and
            // is saved at once.
            names[playerChar[choosing]] = new String(nameEdit);
            playerName[choosing] = names[playerChar[choosing]];
            saveRecord(0);
            // In a linked game each phone chooses only its own player. In PLAY, player 1 and then
            // player 2 choose on this phone.
            if (mode != TXT_PLAY) {
                setPendingState(LINK);
            } else if (choosing == 0) {
                choosing = 1;
                setPendingState(PLAYER);
            } else {
                setPendingState(GAME);
            }
        }
    }

    /** Rows of help text that fit on the screen */
    int helpRows() {
        // Example: a 320-pixel screen and a 16-pixel font give (320 - 40 - 24) / 16 = 16 rows.
        return (screenHeight - HELP_Y - 24) / font.getHeight();
    }

    /** Closes the connection, if any, and goes to the menu */
    void leave() {
        if (link != null) {
            link.close();
            link = null;
        }
        setPendingState(MENU);
    }

    // =========================================================================
    //   Bluetooth link
    // =========================================================================

    /** Closes the failed connection and shows CONNECTION LOST for a moment */
    void connectionLost(long now) {
        // Callers reach this only with a link open.
        link.close();
        link = null;
        linkLost = true;
        leaveTime = now + LOST_PAUSE;
    }

    /** Exchanges HELLO once connected, then starts the match */
    void tickLink(long now) {
        // HELLO is exchanged only in state 3. State 4 closes the link and shows CONNECTION LOST,
        // and any other state just waits.
        int state = link.getState();
        if (state == 4) {
            connectionLost(now);
        } else if (state == 3) {
            try {
                // HELLO carries this phone's character and name, once. The other phone's HELLO
                // fills the other player's slot.
                if (!helloSent) {
                    DataOutputStream out = link.beginMessage(MSG_HELLO);
                    out.writeInt(playerChar[choosing]);
                    out.writeUTF(playerName[choosing]);
                    link.sendMessage();
                    helloSent = true;
                }
                if (link.hasMessage()) {
                    if (link.getMessageType() == MSG_HELLO) {
                        DataInputStream in = link.getMessage();
                        playerChar[1 - choosing] = in.readInt();
                        playerName[1 - choosing] = in.readUTF();
                        setPendingState(GAME);
                    }
                    // Every message is cleared after the check, so a message of another type is
                    // dropped.
                    link.clearMessage();
                }
            } catch (Exception ex) {
                System.out.println("Exception link: " + ex.toString());
            }
        }
    }

    // =========================================================================
    //   The 501 match
    // =========================================================================

    /** Starts a turn of three darts for the given player */
    void startTurn(int player) {
        turnPlayer = player;
        turnStartScore = score[player];
        darts = 0;
        bust = false;
        showLed = false;
        turnEndTime = 0;
        // Each turn, and each dart through throwDart, starts the crosshair at a random point of
        // its circle round the aim point.
        aimAngle = randomInt(360);
    }

    /** True while this phone may throw a dart */
    boolean canThrow() {
        // localPlayer -1 lets this phone throw for either player.
        return winner < 0 && turnEndTime == 0 && !linkLost
                && (localPlayer < 0 || localPlayer == turnPlayer);
    }

    /** Screen x of the crosshair */
    int crossX() {
        // cosDeg and sinDeg are read as 128ths, so >> 7 leaves an offset of at most AIM_RADIUS
        // pixels.
        return aimX + (cosDeg(aimAngle) * AIM_RADIUS >> 7);
    }

    /** Screen y of the crosshair */
    int crossY() {
        return aimY + (sinDeg(aimAngle) * AIM_RADIUS >> 7);
    }

    /** Lands a dart at the crosshair, and sends it to the other phone */
    void throwDart(long now) {
        Layer face = board.layers[1];
        // The crosshair's screen point is stored relative to the face layer. A landed dart then
        // stays on the board while it sways, and the other phone, whose board sways on its own,
        // scores the very same point.
        int x = crossX() + board.posX - face.x;
        int y = crossY() + board.posY - face.y;
        if (link != null) {
            try {
                // Only the board point is sent. Both phones run landDart on it, so they keep the
                // same scores without exchanging them.
                DataOutputStream out = link.beginMessage(MSG_THROW);
                out.writeInt(x);
                out.writeInt(y);
                link.sendMessage();
            } catch (Exception ex) {
                System.out.println("Exception throw: " + ex.toString());
            }
        }
        landDart(x, y, now);
        aimAngle = randomInt(360);
    }

    /**
     * Scores a dart of the current player at a board point: BUST below 0,
     * the win at exactly 0, the end of the turn after the third dart.
     */
    void landDart(int x, int y, long now) {
        int points = scoreAt(x, y);
        landedX[darts] = x;
        landedY[darts] = y;
        landedScore[darts] = points;
        darts++;
        engine.play(1, 1);
        // A dart worth more than the score left is a BUST. The score goes back to the turn's start
        // and the turn ends at once, even before the third dart. Exactly 0 is allowed and wins.
        if (points > score[turnPlayer]) {
            bust = true;
            score[turnPlayer] = turnStartScore;
            turnEndTime = now + TURN_PAUSE;
            return;
        }
        score[turnPlayer] -= points;
        // Running total of this turn so far. It is checked against the best turn after every dart,
        // so a turn cut short by a win still counts. Example: starting at 301, darts of 60 and 60
        // give 120.
        int total = turnStartScore - score[turnPlayer];
        if (total > matchBest[turnPlayer]) {
            matchBest[turnPlayer] = total;
        }
        // A winning dart sets no turnEndTime and is not counted as a 180. canThrow then stays
        // false through winner.
        if (score[turnPlayer] == 0) {
            winner = turnPlayer;
            // Both players' stats take the match. If both picked the same character, it takes both
            // updates.
            for (int p = 0; p < 2; p++) {
                int[] s = stats[playerChar[p]];
                s[PLAYED]++;
                s[S180] += match180[p];
                if (matchBest[p] > s[BEST]) {
                    s[BEST] = matchBest[p];
                }
            }
            // WON goes to the winner's character after both characters took PLAYED.
            stats[playerChar[winner]][WON]++;
            saveRecord(0);
        } else if (darts == 3) {
            if (total == 180) {
                match180[turnPlayer]++;
                showLed = true;
                startLedMove(now);
                engine.play(2, 1);
            }
            turnEndTime = now + TURN_PAUSE;
        }
    }

    /**
     * Score of a board point: bull 50, outer bull 25, a miss 0, else the
     * sector's value, trebled or doubled on its rings.
     */
    static int scoreAt(int x, int y) {
        // Board points are in the face layer's own coordinates, with (128, 128) as the centre of
        // the bull.
        int dx = x - 128;
        int dy = y - 128;
        int distance = isqrt(square(dx) + square(dy));
        // The rings are tested from the inside out, so each test only needs the outer bound: bull
        // to 4, outer bull to 10, a miss beyond 100.
        if (distance <= 4) {
            return 50;
        }
        if (distance <= 10) {
            return 25;
        }
        if (distance > 100) {
            return 0;
        }
        // Angle from straight up, clockwise: the largest one whose tangent fits
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int angle = 0;
        // Steps while the next degree's tangent, in the 128ths this comparison uses, is at most ax
        // / ay, so angle ends as whole degrees from the vertical, 0 to 89. With dy == 0 every step
        // passes and angle stops at 89.
        while (angle < 89 && tanDeg(angle + 1) * ay <= ax * 128) {
            angle++;
        }
        // Screen y grows downward, so dy >= 0 is the lower half: 180 - angle on the right, 180 +
        // angle on the left. The upper left becomes 360 - angle and the upper right keeps angle.
        if (dy >= 0) {
            angle = dx >= 0 ? 180 - angle : 180 + angle;
        } else if (dx < 0) {
            angle = 360 - angle;
        }
        // Each sector spans 18 degrees centred on a multiple of 18, so adding 9 before dividing
        // rounds to the nearest centre, and % 20 folds 351 to 359 back into the 20. Example: the
        // point (228, 128) has dx 100 and dy 0, so angle is 180 - 89 = 91 and the index is (91 +
        // 9) / 18 = 5, the 6. At distance 100 it is doubled to 12.
        int value = SECTORS[(angle + 9) / 18 % 20];
        // Treble from 58 to 63, double from 95 to 100. Every other distance from 11 to 100 scores
        // the plain value.
        if (distance >= 58 && distance <= 63) {
            return value * 3;
        }
        if (distance >= 95) {
            return value * 2;
        }
        return value;
    }

    /** Advances the board, the aim, the other phone's darts and the turn */
    void tickMatch(long now) {
        board.update(now);
        if (link != null) {
            if (link.getState() == 4) {
                connectionLost(now);
                // Returns before the aim moves, so after the loss only CONNECTION LOST changes the
                // scene.
                return;
            }
            if (link.hasMessage()) {
                try {
                    if (link.getMessageType() == MSG_THROW) {
                        DataInputStream in = link.getMessage();
                        int x = in.readInt();
                        int y = in.readInt();
                        // A dart from the other phone may arrive while this phone still shows the
                        // finished turn. The next turn then starts at once, so the two phones stay
                        // in step.
                        if (turnEndTime != 0) {
                            startTurn(1 - turnPlayer);
                        }
                        landDart(x, y, now);
                    }
                } catch (Exception ex) {
                    System.out.println("Exception message: " + ex.toString());
                }
                link.clearMessage();
            }
        }
        if (showLed) {
            updateLedBoard(now);
        }
        // After TURN_PAUSE the other player takes over. No more than three darts land in a turn,
        // because canThrow refuses while turnEndTime is set.
        if (turnEndTime != 0 && now >= turnEndTime) {
            startTurn(1 - turnPlayer);
        }
        // The aim stays within the screen's width and between the score panel and the score bar.
        aimX = Math.max(0, Math.min(screenWidth, aimX + aimDX * AIM_SPEED));
        aimY = Math.max(TOP_HEIGHT, Math.min(BAR_Y, aimY + aimDY * AIM_SPEED));
        // At 30 degrees a tick, the crosshair goes round its circle in 12 ticks.
        aimAngle = (aimAngle + AIM_TURN) % 360;
    }

    // =========================================================================
    //   Drawing
    // =========================================================================

    protected void drawGame() {
        switch (currentState) {
            case LOADING:
            case SPLASH:
                fillScreen(0);
                if (images[0] != null) {
                    drawImageCentered(0);
                }
                break;
            case MENU:
                drawMenu();
                break;
            case PLAYER:
                drawImage(0, 0, 5);
                drawPlainFontTextAligned(getText(TXT_PLAYER1 + choosing), 0, 24, 2);
                drawPortraits(17);
                drawPlainFontTextAligned(names[charIndex], 0, 210, 2);
                drawSoftKeys(TXT_SELECT, TXT_BACK);
                break;
            case NAME:
                drawName();
                break;
            case STATS:
                drawImage(0, 0, 5);
                drawPlainFontTextAligned(getText(TXT_STATS), 0, 24, 2);
                drawPortraits(19);
                drawPlainFontTextAligned(names[charIndex], 0, 194, 2);
                for (int k = 0; k < 4; k++) {
                    drawPlainFontTextAligned(getText(TXT_PLAYED + k), 20, 214 + k * 17, 0);
                    drawPlainFontTextAligned(String.valueOf(stats[charIndex][k]), 20, 214 + k * 17, 1);
                }
                drawSoftKeys(TXT_NONE, TXT_BACK);
                break;
            case HELP:
                drawHelp();
                break;
            case LINK:
                drawImage(0, 0, 5);
                drawPlainFontTextAligned(getText(mode), 0, 24, 2);
                if (linkLost) {
                    drawFontTextAligned(getText(TXT_LOST), 0, 150, 2);
                } else if (blinkOn) {
                    drawPlainFontTextAligned(getText(mode == TXT_HOST ? TXT_WAITING : TXT_SEARCHING), 0, 150, 2);
                }
                drawSoftKeys(TXT_NONE, TXT_BACK);
                break;
            case GAME:
                drawMatch();
                break;
        }
    }

    /** The menu: backdrop, top, banner and one row an item */
    void drawMenu() {
        drawImage(0, 0, 5);
        drawImage(0, 0, 10);
        drawBanner(graphics);
        for (int i = 0; i < menuItems.length; i++) {
            int y = 64 + i * 30;
            String text = menuItems[i] == MORE_GAMES ? moreGamesTitle : getText(menuItems[i]);
            // Centred as if each character were 13 pixels wide: "PLAY" is 52 wide, so it starts at
            // x 94 on a 240-pixel screen.
            int x = (screenWidth - text.length() * 13) >> 1;
            drawImage(20, y, 14);
            if (i == menuIndex) {
                drawImage(20, y, 15);
                drawFontText(text, x, y + 4);
            } else {
                drawPlainFontText(text, x, y + 4);
            }
        }
        drawSoftKeys(TXT_SELECT, TXT_EXIT);
    }

    /** The eight portraits in two rows, the selected one marked */
    void drawPortraits(int markSlot) {
        for (int i = 0; i < 8; i++) {
            // Four columns 56 pixels apart and two rows 64 apart. The mark is drawn two pixels up
            // and left of its portrait.
            int x = 16 + (i % 4) * 56;
            int y = 70 + (i / 4) * 64;
            if (i == charIndex) {
                drawImage(x - 2, y - 2, markSlot);
            }
            drawSpriteClipped(x, y, i * 40, 5, 40, 48, 11);
        }
    }

    /** The chosen character and its three letters, the one being changed marked */
    void drawName() {
        drawImage(0, 0, 5);
        drawPlainFontTextAligned(getText(TXT_NAME), 0, 24, 2);
        drawSpriteClipped((screenWidth - 40) >> 1, 70, playerChar[choosing] * 40, 5, 40, 48, 11);
        for (int i = 0; i < 3; i++) {
            int x = ((screenWidth - 60) >> 1) + i * 20;
            if (i == letter) {
                drawImage(x - 1, 148, 18);
            }
            drawPlainFontTextAligned(String.valueOf(nameEdit[i]), x, 150, 0);
        }
        drawSoftKeys(TXT_SELECT, TXT_BACK);
    }

    /** The help rows in view, with arrows where more lie above or below */
    void drawHelp() {
        drawImage(0, 0, 5);
        drawPlainFontTextAligned(getText(TXT_HELP), 0, 12, 2);
        int rows = helpRows();
        int height = font.getHeight();
        setColor(packRgb(255, 255, 255));
        for (int i = 0; i < rows && helpTop + i < helpLines.length; i++) {
            drawText(helpLines[helpTop + i], 10, HELP_Y + i * height, false);
        }
        if (helpTop > 0) {
            drawArrow(screenWidth - 12, HELP_Y - 6, false);
        }
        if (helpTop + rows < helpLines.length) {
            drawArrow(screenWidth - 12, HELP_Y + rows * height + 2, true);
        }
        drawSoftKeys(TXT_NONE, TXT_BACK);
    }

    /** The board with this turn's darts, the crosshair, the scores and the turn */
    void drawMatch() {
        board.paint(graphics);
        Layer face = board.layers[1];
        for (int i = 0; i < darts; i++) {
            // Image 24 marks a dart that scored 0, and image 7 + turnPlayer one that scored for
            // the player throwing.
            int slot = landedScore[i] == 0 ? 24 : 7 + turnPlayer;
            // The inverse of the conversion in throwDart, from board point back to screen.
            graphics.drawImage(images[slot], landedX[i] + face.x - board.posX,
                    landedY[i] + face.y - board.posY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (canThrow()) {
            graphics.drawImage(images[29], crossX(), crossY(), Graphics.HCENTER | Graphics.VCENTER);
        }
        drawImage(0, 0, 26);
        for (int p = 0; p < 2; p++) {
            int x = p == 0 ? 2 : screenWidth - 46;
            drawImage(x, 2, 23);
            drawSpriteClipped(x + 2, 4, playerChar[p] * 40, 5, 40, 48, 11);
            // The name and score of the player to throw blink. Once the match is won, both show
            // steadily.
            if (p != turnPlayer || blinkOn || winner >= 0) {
                drawPlainFontTextAligned(playerName[p], 50, 8, p);
                drawPlainFontTextAligned(String.valueOf(score[p]), 50, 30, p);
            }
        }
        if (showLed) {
            drawLedBoard(graphics);
        } else {
            drawImage(0, BAR_Y, 27);
            // One image for each dart still to throw.
            for (int i = darts; i < 3; i++) {
                drawImage(4 + i * 8, BAR_Y + 6, 25);
            }
            for (int i = 0; i < darts; i++) {
                drawPlainFontTextAligned(String.valueOf(landedScore[i]), 32 + i * 40, BAR_Y + 10, 0);
            }
            String total = bust ? getText(TXT_BUST) : String.valueOf(turnStartScore - score[turnPlayer]);
            drawPlainFontTextAligned(total, 4, BAR_Y + 10, 1);
        }
        if (linkLost) {
            drawFontTextAligned(getText(TXT_LOST), 0, 150, 2);
        } else if (winner >= 0) {
            drawFontTextAligned(playerName[winner] + getText(TXT_WINS), 0, 150, 2);
        }
        drawSoftKeys(winner >= 0 ? TXT_SELECT : TXT_THROW, TXT_QUIT);
    }
}
