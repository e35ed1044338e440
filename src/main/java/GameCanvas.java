/*
 * Runs a table-driven menu and screen system for a J2ME game on an MIDP Canvas. A background
 * thread repaints every 20 ms. Each paint() reads the keyStates flags set by keyPressed and
 * commandAction, updates the cursor for the current screen type, lets processKeys move on through
 * changeScreen, and then draws with drawScreen. changeScreen reads one screenTable row to set the
 * title, soft keys, background and per-type state, and it also handles side effects on leaving or
 * entering a screen. Options, high scores and a saved game are written with DataOutputStream into
 * single-record RMS stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared by every screen, so only one canvas is expected. The
 * constructor sets instance, and static code reaches the overridable callbacks loadStep,
 * startGame, onPause and onResume through it.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    //<editor-fold defaultstate="collapsed" desc=" Static Properties & Constants ">
    public static boolean keyStates[] = new boolean[7];
    /**
     * These are indices into keyStates. A flag is set by keyPressed or commandAction and cleared
     * by the handler that consumes it, and changeScreen clears all seven, so a press never carries
     * over to the next screen.
     */
    public static int KEY_UP = 0;
    public static int KEY_DOWN = 1;
    public static int KEY_LEFT = 2;
    public static int KEY_RIGHT = 3;
    public static int KEY_FIRE = 4;
    public static int KEY_LEFT_SOFT = 5;
    public static int KEY_RIGHT_SOFT = 6;
    /**
     * A logo image stays up for at least this long before the next one is loaded. changeScreen
     * sets lastImageTime to 0, so the first logo loads on the first frame.
     */
    private static long ANIM_INTERVAL_MS = 3000L;
    private static long lastImageTime;
    /**
     * Set by the constructor and used by static code to call loadStep, startGame and onResume.
     */
    public static GameCanvas instance;
    /**
     * paint returns at once until run has fixed the screen size and entered the first screen.
     */
    private boolean running;
    public static int screenWidth;
    public static int screenHeight;
    private Command rightCommand;
    private Command leftCommand;
    /**
     * Counts how many keys of cheatCode have been pressed in order. Any key that breaks the
     * sequence resets it to 0.
     */
    protected static short cheatIndex = 0;
    /** Key sequence followed by cheatIndex. */
    protected static int cheatCode[] = {KEY_NUM0, KEY_NUM0, KEY_NUM4, KEY_NUM8, KEY_NUM6, KEY_NUM1, KEY_NUM3};
    /**
     * Index into screenTable. changeScreen assigns it only at its very end, so while it runs it
     * still names the screen being left, which the leave-side effects rely on.
     */
    private static int currentScreen = 0;
    /**
     * Drawn behind every screen whose type is 0 or more. The logo and splash screens also keep
     * their own image here.
     */
    private static Image backgroundImage;
    /**
     * One row per screen: type, title glyph, left soft key glyph, right soft key glyph,
     * background image (-1 for none), screen on back, screen on select,
     * then the text id (type 2) or the menu list (type 0).
     */
    private static short[][] screenTable = {{0, 9, 23, 7, -1, 7, -1, -1, 0}, {2, 4, -1, 9, -1, 0, -1, 26},
            {2, 5, -1, 9, -1, 0, -1, 27}, {2, 11, 21, 22, -1, 0, 0, 28}, {-1, -1, -1, -1, -1, -1, -1, -1},
            {-2, -1, -1, -1, -1, -1, -1, -1}, {0, 3, 23, 10, -1, 0, -1, -1, 2}, {2, 7, 21, 22, -1, 0, -1, 7},
            {-3, -1, -1, -1, -1, -1, -1}, {-3, -1, -1, -1, -1, -1, -1}, {0, 14, 23, -1, -1, -1, -1, -1, -1},
            {0, 33, 23, 24, -1, 0, 0, -1, 3}, {0, 13, 23, 24, -1, 11, 11, -1, 4},
            {4, -1, -1, -1, 42, 0, 16, -1, -1, -1}, {7, 40, 9, -1, -1, -1, 0, -1, -1, -1},
            {6, 41, 21, -1, -1, -1, 14, -1, -1}, {5, 1, 25, 9, -1, 0, 8, -1, -1}, {5, 45, 25, -1, -1, -1, 8, -1, -1},
            {2, 54, 21, 9, -1, 0, 8, 57}, {2, 54, 58, 9, -1, 0, 13, 55}, {2, 54, 21, 22, -1, 0, 16, 56},
            {2, 54, 9, 58, -1, 13, 0, 59}};
    /** Menu lists as pairs of (item glyph, target screen). */
    private static int[][] menuLists = {{36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7},
            {8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7}, {-2, -1, -3, -1, 14, -1}, {34, 12, 35, 12},
            {18, 8, 19, 8, 20, 8}};
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc=" CORE MENU SYSTEM ">
    private static int itemsPerPage = 0;
    /**
     * These cursor fields are reused by every screen type. On menus, rowCount is the item count
     * and selectedRow the highlighted item. On the name grid they are grid rows and columns. On
     * the score table, selectedCol picks one of the six tables and scrollOffset the first visible
     * entry. On logo and loading screens, selectedRow counts steps.
     */
    private static int rowCount = 0;
    private static int columnCount = 0;
    private static int selectedRow = 0;
    private static int selectedCol = 0;
    private static int scrollOffset = 0;
    /**
     * Flat pairs: even indices hold the item glyph and odd indices hold the target screen that
     * processKeys passes to changeScreen.
     */
    private static int[] menuItems;
    /**
     * Y position of the first list row or of the name field. changeScreen sets it for each layout.
     */
    private static int listTop = 0;
    /**
     * Text ids copied from the screenTable row. A value of -1 hides the title bar or that soft
     * key.
     */
    private static int titleText = 0;
    private static int leftKeyText = 0;
    private static int rightKeyText = 0;
    /**
     * Wrapped line table used for the text screens (type 2) and the level intros (type 5).
     */
    private static short[] textLines;
    /**
     * Raw text bytes for type 5 screens. drawList receives both these bytes and their wrapped
     * lines.
     */
    private static byte[] introText;
    /**
     * drawList returns the scroll position, and it is passed back in on the next frame.
     * changeScreen does not reset it.
     */
    public static int scrollY;
    /**
     * Height of the title bar, the soft key bar and each menu button. Most layout below is
     * measured in it.
     */
    public static int rowHeight = 15;
    /**
     * Number of loadStep calls on the loading screen. The progress bar fills as selectedRow /
     * (progressMax + 2).
     */
    private static int progressMax = 0;
    /**
     * The pieces shown on the level intro screens, 16 and 17.
     */
    private static Actor[] cells;
    /** Positions of the level markers on the map screen. */
    private static final int[][] levelMapPoints = {{55, 139}, {42, 139}, {30, 137}, {20, 131}, {15, 124}, {28, 110},
            {41, 104}, {57, 109}, {71, 111}, {82, 106}, {56, 88}, {41, 88}, {26, 87}, {11, 83}, {31, 77}, {49, 73},
            {61, 69}, {70, 62}, {84, 60}, {94, 55}, {67, 46}, {72, 38}, {70, 29}, {64, 23}, {54, 23}};
    /**
     * Highest level the map lets the player pick. Both levelMapPoints and levelSpec have 25 rows,
     * so it must stay below 25.
     */
    public static int maxLevel = 0;
    /**
     * Index into levelSpec and levelMapPoints. Leaving screen 12, or replaying from 18, sets it to
     * -42, the same value tested on GameScreen.levelIndex in changeScreen.
     */
    public static int currentLevel = 0;
    /**
     * The row chosen on screen 12, stored when that screen is left.
     */
    protected static short lineLengthChoice;
    /**
     * Set to -1 or 100 from the row chosen on screen 11. A value of -1 selects high score tables 0
     * to 2, and any other value selects tables 3 to 5.
     */
    protected static int specialChance;
    /**
     * Per-level rows. Column 0 is the number of intro pieces. A nonzero column 2 turns the intro
     * into screen 17 and offsets its text ids. Columns 4 and 3 are the numbers printed after text
     * ids 37 and 38. No other column is read in this class.
     */
    protected static final int[][] levelSpec = {{4, -1, 0, 120, 60, 0}, {4, 30, 1, 180, 130, 120, 0},
            {4, 30, 2, 180, 130, 120, 0}, {4, 30, 3, 180, 130, 120, 0}, {4, 30, 4, 180, 130, 120, 0},
            {4, 15, 5, 180, 130, 120, 0}, {4, 40, 0, 240, 200, 180, 0}, {4, 20, 0, 240, 200, 180, 0},
            {5, -1, 0, 180, 100, 120, 0}, {5, 40, 0, 240, 250, 180, 0}, {5, 40, 0, 280, 275, 180, 0},
            {5, 20, 0, 280, 300, 180, 0}, {5, 20, 0, 300, 325, 200, 0}, {5, 20, 0, 300, 350, 200, 0},
            {5, 13, 0, 340, 375, 220, 0}, {5, 13, 0, 340, 400, 240, 0}, {6, -1, 0, 310, 200, 250, 0},
            {6, 40, 0, 240, 275, 180, 0}, {6, 40, 0, 260, 300, 200, 0}, {6, 20, 0, 280, 325, 220, 0},
            {6, 20, 0, 280, 350, 220, 0}, {6, 13, 0, 280, 375, 220, 0}, {6, 13, 0, 290, 400, 230, 0},
            {7, 40, 0, 310, 425, 250, 0}, {7, -1, 0, 360, 250, 300, 0}};
    /**
     * Full-screen rectangle built once in run and passed to every AnimSprite.drawSub call.
     */
    protected static int[] clipRect;
    /**
     * The name being typed, eight glyph bytes long. A value of -1 marks an empty position.
     */
    private static byte[] inputBuffer = {-1, -1, -1, -1, -1, -1, -1, -1};
    /** High score tables: 6 tables of 10 entries. */
    private static StateBlock[][] highScores = new StateBlock[6][10];
    /**
     * Number of glyphs typed so far, from 0 to inputBuffer.length. Drawing and storing only use
     * positions below it.
     */
    private static int inputLength = 0;
    /**
     * Keeps AnimSprite.tick from advancing more than once every 90 ms on the intro screens.
     */
    private static long lastAnimTimeMs = 0L;
    /**
     * State of the intro demo: 2 while the last piece slides in, 3 while the placed pieces play
     * out.
     */
    private static int phase = 1;
    /**
     * changeScreen sets this to screenWidth + 10 before each slide, so the value set at class load
     * is not the one used.
     */
    private static int slideX = GameCanvas.screenWidth + 10;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Drawing Methods ">
    private static void drawGrid(Graphics gfx, int x, int y, int width, int height) {
        // Each cell gets the full row height. For example, a width of 115 gives 115 / 6 - 2 = 17
        // pixels per cell, with a 19-pixel pitch that leaves a 2-pixel gap.
        gfx.setClip(x, y, width, height);
        final int cellWidth = width / columnCount - 2;
        final int cellHeight = height / rowCount;
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                // Only glyph indices 0 to 25 get cells. Rows 0 to 3 are full, and row 4 holds
                // indices 24 and 25. The remaining cells stay blank except the bottom-right one
                // drawn below.
                if ((i * 6) + j < 26) {
                    drawButton(gfx, x + (cellWidth + 2) * j, y + cellHeight * i, i == selectedRow && j == selectedCol, cellWidth, SpriteSheet.textBytes(48, SpriteSheet.currentSet), (i * 6) + j);
                }
            }
        }
        // the last cell of the grid holds the last glyph of the set
        drawButton(gfx, x + (cellWidth + 2) * (columnCount - 1), y + cellHeight * (rowCount - 1), (rowCount - 1) == selectedRow && (columnCount - 1) == selectedCol, cellWidth, SpriteSheet.textBytes(48, SpriteSheet.currentSet), SpriteSheet.textBytes(48, SpriteSheet.currentSet).length - 1);
    }

    /**
     * Fills and outlines one button, using brighter colors when selected. It then draws the single
     * glyph at index glyph of data, centred on the button.
     */
    private static void drawButton(Graphics gfx, int x, int y, boolean selected, int width, byte[] data, int glyph) {
        gfx.setClip(x, y, width, rowHeight);
        gfx.setColor(selected ? 13339484 : 5122873);
        gfx.fillRect(x, y, width, rowHeight);
        gfx.setColor(selected ? 15319696 : 10836814);
        gfx.drawRect(x, y, width - 1, rowHeight - 1);
        // Drawing the run [glyph, glyph + 1) renders exactly one glyph of the set.
        SpriteSheet.drawRun(gfx, data, glyph, glyph + 1, x + width / 2, y + rowHeight / 2, 5);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Callback methods ">
    public void loadStep(int step) {
    }

    /**
     * Called from changeScreen when screen 8 is entered, with the chosen level. This class leaves
     * it empty.
     */
    public void startGame(int level) {
    }

    /**
     * Called by hideNotify while a game is playing on a type -3 screen.
     */
    public void onPause() {
    }

    /**
     * Called when a type -3 screen other than 8 is entered.
     */
    public void onResume() {
    }
    //</editor-fold>

    public void commandAction(Command cmd, Displayable disp) {
        // The two commands have blank labels and only raise the same soft-key flags that key codes
        // 202 and 203 raise in keyPressed.
        if (cmd == leftCommand) {
            keyStates[KEY_LEFT_SOFT] = true;
        }
        if (cmd == rightCommand) {
            keyStates[KEY_RIGHT_SOFT] = true;
        }
    }

    //<editor-fold defaultstate="collapsed" desc=" Constructor & Initialization ">
    public GameCanvas() {
        // Every high score entry must exist before loadOptions runs, because it writes into the
        // existing name arrays rather than creating new ones.
        byte[] noName = {-1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 10; j++) {
                highScores[i][j] = new StateBlock(noName, 0L);
            }
        }
        // Set before the thread starts, so run and paint can already reach the callbacks through
        // instance.
        GameCanvas.instance = this;
        rightCommand = new Command(" ", Command.OK, 1);
        leftCommand = new Command(" ", Command.OK, 1);
        addCommand(rightCommand);
        addCommand(leftCommand);
        setCommandListener(this);
        // Full screen mode hides the command labels, so the soft-key bar in drawScreen is the
        // visible label.
        setFullScreenMode(true);
        // The thread runs run(), which drives every frame.
        new Thread(this).start();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Canvas paint() method ">
    protected void paint(Graphics gfx) {
        // Any exception during a frame is printed and that frame's drawing is skipped. The next
        // repaint tries again.
        try {
            if (!running) {
                return;
            }
            // Game screens hand the whole frame to paintGame. They get no drawScreen and no
            // processKeys here.
            if (screenTable[currentScreen][0] == -3) {
                paintGame(gfx);
                return;
            }
            if (screenTable[currentScreen][0] == -1) {
                // loading: the font, the text sets, then the subclass resources step by step
                switch (selectedRow) {
                    case 0:
                        SpriteSheet.load("f");
                        selectedRow++;
                        break;
                    case 1:
                        SpriteSheet.loadTexts("t");
                        selectedRow++;
                        break;
                    default:
                        // If progressMax is 6, selectedRow 2 to 7 run loadStep(0) to loadStep(5).
                        // At 8 loading ends, and the bar has just reached 8 / 8.
                        if (selectedRow > progressMax + 1) {
                            // When saved options exist they are loaded and the main menu opens.
                            // Otherwise the tables get default scores and screen 10, the text set
                            // chooser, opens.
                            if (recordExists("qlines.save.opt")) {
                                loadOptions();
                                changeScreen(0);
                                break;
                            }
                            byte[] defaultName = {26, 25, 21, 10, 35, 14, -1, -1};
                            for (int i = 0; i < 6; i++) {
                                for (int j = 0; j < 10; j++) {
                                    // Every entry is given the same array reference.
                                    highScores[i][j].name = defaultName;
                                    // Scores run from 100 for entry 0 down to 10 for entry 9, so
                                    // each table starts sorted high to low.
                                    highScores[i][j].score = 10 * (10 - j);
                                }
                            }
                            changeScreen(10);
                            break;
                        }
                        // One step runs per frame, so the progress bar is repainted between steps.
                        instance.loadStep(selectedRow - 2);
                        selectedRow++;
                        break;
                }
            } else if (screenTable[currentScreen][0] == -2) {
                // logo images /l0.png, /l1.png, ... until one is missing
                try {
                    // Reads the real canvas size, replacing the 128 by 160 set in run.
                    GameCanvas.screenWidth = GameCanvas.instance.getWidth();
                    GameCanvas.screenHeight = GameCanvas.instance.getHeight();
                    long now = System.currentTimeMillis();
                    // A new logo /l0.png, /l1.png, and so on is loaded every ANIM_INTERVAL_MS.
                    // When the next file is missing, createImage throws.
                    if (now - lastImageTime > ANIM_INTERVAL_MS) {
                        backgroundImage = Image.createImage("/l" + selectedRow + ".png");
                        selectedRow++;
                        lastImageTime = now;
                    }
                } catch (Exception e) {
                    // The missing logo ends the sequence and moves to screen 4, the loading
                    // screen. processKeys then runs against that new screen.
                    changeScreen(4);
                    processKeys();
                }
            } else if (screenTable[currentScreen][0] == 0) {
                if (keyStates[KEY_UP]) {
                    keyStates[KEY_UP] = false;
                    // The cursor moves inside the visible page and scrolls at its edges, wrapping
                    // from the top to the last item.
                    if (selectedRow <= scrollOffset) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            selectedRow--;
                        } else {
                            // With 7 items and 5 per page, going up from item 0 lands on item 6
                            // with scrollOffset 2.
                            selectedRow = rowCount - 1;
                            scrollOffset = Math.max(rowCount - itemsPerPage, 0);
                        }
                    } else {
                        selectedRow--;
                    }
                } else if (keyStates[KEY_DOWN]) {
                    keyStates[KEY_DOWN] = false;
                    // Going down past the last visible row scrolls the page. At the end it wraps:
                    // with 7 items and 5 per page, item 6 at offset 2 goes back to item 0 at
                    // offset 0.
                    if (selectedRow < itemsPerPage + scrollOffset - 1) {
                        if (selectedRow < rowCount - 1) {
                            selectedRow++;
                        } else {
                            selectedRow = 0;
                        }
                    } else if (scrollOffset < rowCount - itemsPerPage) {
                        scrollOffset++;
                        selectedRow++;
                    } else {
                        selectedRow = 0;
                        scrollOffset = 0;
                    }
                }
                processKeys();
            } else if (screenTable[currentScreen][0] == 7) {
                // Left and right cycle through the six score tables, 0 to 5, and restart
                // scrolling. Up and down scroll from 0 to 10 - itemsPerPage, wrapping at both
                // ends.
                if (keyStates[KEY_RIGHT]) {
                    scrollOffset = 0;
                    if (++selectedCol > 5) {
                        selectedCol -= 6;
                    }
                    keyStates[KEY_RIGHT] = false;
                } else if (keyStates[KEY_LEFT]) {
                    scrollOffset = 0;
                    if (--selectedCol < 0) {
                        selectedCol += 6;
                    }
                    keyStates[KEY_LEFT] = false;
                } else if (keyStates[KEY_UP]) {
                    if (--scrollOffset < 0) {
                        scrollOffset = 10 - itemsPerPage;
                    }
                    keyStates[KEY_UP] = false;
                } else if (keyStates[KEY_DOWN]) {
                    if (++scrollOffset > 10 - itemsPerPage) {
                        scrollOffset = 0;
                    }
                    keyStates[KEY_DOWN] = false;
                }
                processKeys();
            } else if (screenTable[currentScreen][0] == 4) {
                // Down and up step through levels from 0 to maxLevel without wrapping. A key that
                // hits a limit keeps its flag set until changeScreen clears all flags.
                if (keyStates[KEY_DOWN] && currentLevel > 0) {
                    currentLevel--;
                    keyStates[KEY_DOWN] = false;
                }
                if (keyStates[KEY_UP] && currentLevel < maxLevel) {
                    currentLevel++;
                    keyStates[KEY_UP] = false;
                }
                processKeys();
            } else if (screenTable[currentScreen][0] == 6) {
                // name entry: the last grid cell deletes, the others append their glyph
                if (keyStates[KEY_FIRE]) {
                    keyStates[KEY_FIRE] = false;
                    // FIRE on the bottom-right cell deletes the last glyph. FIRE on any other cell
                    // appends that cell's glyph while fewer than eight are typed.
                    if (selectedRow == rowCount - 1 && selectedCol == columnCount - 1) {
                        if (inputLength > 0) {
                            if (inputLength < inputBuffer.length) {
                                inputBuffer[inputLength] = -1;
                            }
                            inputLength--;
                        }
                    } else if (inputLength < inputBuffer.length) {
                        // The cell index selectedRow * 6 + selectedCol is the same index drawGrid
                        // uses for the glyph shown in that cell.
                        inputBuffer[inputLength] = SpriteSheet.textBytes(48, SpriteSheet.currentSet)[selectedRow * 6 + selectedCol];
                        inputLength++;
                    }
                } else {
                    // Left from the delete cell jumps to the last glyph cell of the bottom row.
                    // With 5 rows that is 26 - 24 - 1 = 1, which holds glyph 25.
                    if (selectedRow == rowCount - 1 && selectedCol == columnCount - 1 && keyStates[KEY_LEFT]) {
                        keyStates[KEY_LEFT] = false;
                        selectedCol = 26 - selectedRow * 6 - 1;
                    } else {
                        if (keyStates[KEY_LEFT]) {
                            keyStates[KEY_LEFT] = false;
                            if (--selectedCol < 0) {
                                selectedCol = columnCount - 1;
                            }
                        }
                        if (keyStates[KEY_RIGHT]) {
                            keyStates[KEY_RIGHT] = false;
                            if (++selectedCol >= columnCount) {
                                selectedCol = 0;
                            }
                        }
                        if (keyStates[KEY_UP]) {
                            keyStates[KEY_UP] = false;
                            if (--selectedRow < 0) {
                                selectedRow = rowCount - 1;
                            }
                        }
                        if (keyStates[KEY_DOWN]) {
                            keyStates[KEY_DOWN] = false;
                            if (++selectedRow >= rowCount) {
                                selectedRow = 0;
                            }
                        }
                        // Landing on a blank cell snaps the cursor to the delete cell. For
                        // example, row 4 column 2 gives 26, and row 4 column 3 reached from row 3
                        // gives 27.
                        if (selectedRow * 6 + selectedCol >= 26) {
                            selectedRow = rowCount - 1;
                            selectedCol = columnCount - 1;
                        }
                    }
                    // This runs only on frames without FIRE, so FIRE always types or deletes and
                    // only the soft keys can leave this screen.
                    processKeys();
                }
            } else {
                // Text, intro and other screens only react to the soft keys and FIRE.
                processKeys();
            }
            // Drawing comes after the state update, so a screen just entered through changeScreen
            // is drawn in the same frame.
            drawScreen(gfx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Thread Implementation ">
    public void run() {
        // When the MoreGamesOn property is "true", lists 0 and 1 get an extra item whose target is
        // screen 22, and changeScreen treats that target as a link-out. List 1 is list 0 with an
        // extra first item leading to screen 9.
        String appProperty = Mid.ins.getAppProperty("MoreGamesOn");
        boolean moregames = (appProperty != null) && appProperty.equals("true");
        if (moregames) {
            menuLists = new int[][]{{36, 13, 2, 11, 40, 14, 3, 6, 6, 22, 5, 2, 4, 1, 7, 7},
                    {8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 6, 22, 5, 2, 4, 1, 7, 7}, {14, -1}, {34, 12, 35, 12},
                    {18, 8, 19, 8, 20, 8}};
        } else {
            menuLists = new int[][]{{36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7},
                    {8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7}, {14, -1}, {34, 12, 35, 12},
                    {18, 8, 19, 8, 20, 8}};
        }
        try {
            // Waits briefly before the first frame.
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        // Starting size until the logo screen reads the canvas's own width and height.
        GameCanvas.screenWidth = 128;
        GameCanvas.screenHeight = 160;
        GameCanvas.clipRect = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
        // Screen 5 is the logo sequence. running is set only after it is entered, so paint never
        // sees a half-set screen.
        changeScreen(5);
        running = true;
        // serviceRepaints blocks until paint has finished, so all logic and drawing run once per
        // loop, about every 20 ms plus the paint time. The loop has no exit.
        for (;;) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
    }
    //</editor-fold>

    protected void keyReleased(int keyCode) {
    }

    protected void keyPressed(int keyCode) {
        // A correct next key advances the sequence, and any other key restarts it from the
        // beginning.
        if (cheatIndex < cheatCode.length && keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
        } else {
            cheatIndex = 0;
        }
        // Each direction accepts the number key or a device key code compared by absolute value,
        // so for example both 1 and -1 mean up.
        if (keyCode == KEY_NUM6 || Math.abs(keyCode) == 4) {
            keyStates[KEY_RIGHT] = true;
        } else if (keyCode == KEY_NUM4 || Math.abs(keyCode) == 3) {
            keyStates[KEY_LEFT] = true;
        } else if (keyCode == KEY_NUM2 || Math.abs(keyCode) == 1) {
            keyStates[KEY_UP] = true;
        } else if (keyCode == KEY_NUM8 || Math.abs(keyCode) == 2) {
            keyStates[KEY_DOWN] = true;
        } else if (keyCode == KEY_NUM9 || keyCode == KEY_NUM3 || keyCode == KEY_NUM1 || keyCode == KEY_NUM0 || keyCode == KEY_POUND || keyCode == KEY_NUM7) {
            // these keys have no action
        } else if (keyCode == KEY_NUM5 || Math.abs(keyCode) == 5) {
            // Key 5, or device code 5 or -5, is FIRE.
            keyStates[KEY_FIRE] = true;
        } else if (Math.abs(keyCode) == 202) {
            // Device codes 202 and 203, of either sign, act as the left and right soft keys.
            keyStates[KEY_LEFT_SOFT] = true;
        } else if (Math.abs(keyCode) == 203) {
            keyStates[KEY_RIGHT_SOFT] = true;
        }
    }

    /**
     * Steps in order: clear keys, handle the link-out screen 22, apply the effects of leaving
     * currentScreen, redirect screenId for special cases, then load the new row and set
     * currentScreen. A screenId of -1 stops after the leave effects, so the screen stays the same.
     */
    public static void changeScreen(int screenId) {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        // Screen 22 has no screenTable row, as the table holds rows 0 to 21. It opens the SiteURL
        // application property, or a built-in default, through platformRequest and then calls
        // destroyApp.
        if (screenId == 22) {
            try {
                String url;
                if ((url = Mid.ins.getAppProperty("SiteURL")) == null) {
                    url = "http://wap.portal.example";
                }
                Mid.ins.platformRequest(url);
                Mid.ins.destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Leaving the options screen (6) or the set chooser (10) writes the options record.
        if (currentScreen == 6 || currentScreen == 10) {
            GameCanvas.saveOptions();
        }
        // Leaving screen 11 stores the choice: row 0 gives -1, row 1 gives 100, and other rows
        // leave specialChance unchanged.
        if (currentScreen == 11) {
            switch (selectedRow) {
                case 0:
                    specialChance = -1;
                    break;
                case 1:
                    specialChance = 100;
                    break;
                default:
                    break;
            }
        }
        // The row picked on screen 12 is kept, and currentLevel becomes -42 instead of a map
        // level.
        if (currentScreen == 12) {
            lineLengthChoice = (short) selectedRow;
            currentLevel = -42;
        }
        // Starting a level whose levelSpec column 2 is nonzero first shows screen 17 instead of
        // going straight to screen 8.
        if (currentScreen == 16 && GameCanvas.levelSpec[currentLevel][2] != 0 && screenId == 8) {
            screenId = 17;
        }
        // a score that beats the last entry of its table asks for a name
        if (screenId == 18 && GameScreen.levelIndex == -42) {
            int lengthIndex = GameScreen.lineLength - 4;
            int modeOffset = specialChance == -1 ? 0 : 3;
            if (GameScreen.totalScore > highScores[lengthIndex + modeOffset][9].score) {
                screenId = 15;
            }
        }
        // Replaying from screen 18 keeps the line length of the game just played.
        if (currentScreen == 18 && screenId == 8) {
            lineLengthChoice = (short) (GameScreen.lineLength - 4);
            currentLevel = -42;
        }
        if (screenId == 14) {
            if (currentScreen == 15) {
                // Positions after the typed name are set back to -1 before the name is stored.
                for (int pos = inputLength; pos < 8; pos++) {
                    inputBuffer[pos] = -1;
                }
                int table;
                // selectedCol is set to the table being written, so the score screen opens on that
                // table. Coming from any other screen, it opens on table 0.
                selectedCol = table = GameScreen.lineLength - 4 + (specialChance == -1 ? 0 : 3);
                int entry;
                // Starting at entry 8, every entry with a lower score shifts down one place, and
                // the tenth entry drops out. For example, with scores 100 to 10, a new 55 moves
                // entries 5 to 8 (50 to 20) to 6 to 9 and lands at entry 5. An equal score stays
                // above the new one.
                for (entry = highScores[table].length - 2; entry >= 0 && highScores[table][entry].score < GameScreen.totalScore; entry--) {
                    highScores[table][entry + 1].copyFrom(highScores[table][entry]);
                }
                highScores[table][entry + 1].setState(inputBuffer, GameScreen.totalScore);
                saveOptions();
            } else {
                selectedCol = 0;
            }
        }
        // A target of -1 keeps the current screen.
        if (screenId == -1) {
            return;
        }
        // Leaving the loading screen (4) or the map (13) loads /back.png as the background.
        if (currentScreen == 4 || currentScreen == 13) {
            try {
                backgroundImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        short[] row = screenTable[screenId];
        short type = row[0];
        titleText = row[1];
        leftKeyText = row[2];
        rightKeyText = row[3];
        // Column 4 of the row names a background image. If loading fails, the background is
        // cleared and the garbage collector is asked to run.
        if (row[4] != -1) {
            try {
                backgroundImage = Image.createImage("/" + row[4] + ".png");
            } catch (Throwable e) {
                backgroundImage = null;
                System.gc();
            }
        }

        switch (type) {
            case -3:
                // Screen 8 starts a new game at currentLevel, and any other type -3 screen resumes
                // the one in progress.
                if (screenId == 8) {
                    instance.startGame(currentLevel);
                    break;
                }
                instance.onResume();
                break;
            // Restarts the logo counter. A lastImageTime of 0 makes the first logo load
            // immediately.
            case -2:
                selectedRow = 0;
                lastImageTime = 0L;
                break;
            case -1:
                selectedRow = 0;
                try {
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/splash.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                // listTop is first a rowHeight margin for the page count, then recentred below.
                listTop = GameCanvas.rowHeight;
                selectedRow = 0;
                scrollOffset = 0;
                // A list id of -1 builds a menu with one item per text set. Both the glyph and the
                // target of set j are -10 - j, so 3 sets give {-10, -10, -11, -11, -12, -12}.
                // Screen 10 uses selectedRow, not the target.
                if (row[8] == -1) {
                    menuItems = new int[SpriteSheet.getSetCount() << 1];
                    for (int j = 0; j < menuItems.length; j++) {
                        menuItems[j] = -10 - j / 2;
                    }
                } else {
                    menuItems = GameCanvas.menuLists[row[8]];
                    // When a saved game exists, the main menu uses the next list, which adds the
                    // resume item.
                    if (recordExists("qlines.save") && screenId == 0) {
                        menuItems = GameCanvas.menuLists[row[8] + 1];
                    }
                }
                rowCount = menuItems.length / 2;
                // On a 160-pixel screen with 7 items, the page holds min(7, 130 / 18) = 7 rows,
                // and listTop = 80 - 7 * 18 / 2 = 17 centres them.
                itemsPerPage = Math.min(rowCount, (screenHeight - rowHeight - listTop) / (rowHeight + 3));
                listTop = screenHeight / 2 - itemsPerPage * (rowHeight + 3) / 2;
                break;
            case 2:
                // The text id in column 7 is wrapped to the screen width.
                textLines = SpriteSheet.wrapLines(row[7], screenWidth);
                break;
            case 4:
                // The map cursor starts on the highest unlocked level.
                currentLevel = maxLevel;
                break;
            case 5:
                if (screenId == 16) {
                    // Builds the level 16 intro text: text 37 followed by column 4, text 38
                    // followed by column 3, then text 39. The -1 and -2 bytes are the separators
                    // passed to SpriteSheet.join.
                    byte[] header = SpriteSheet.join(
                            SpriteSheet.join(SpriteSheet.textBytes(37, SpriteSheet.currentSet), SpriteSheet.encode(GameCanvas.levelSpec[currentLevel][4] + ""), (byte) -1),
                            SpriteSheet.join(SpriteSheet.textBytes(38, SpriteSheet.currentSet), SpriteSheet.encode(GameCanvas.levelSpec[currentLevel][3] + ""), (byte) -1),
                            (byte) -2);
                    introText = SpriteSheet.join(header, SpriteSheet.textBytes(39, SpriteSheet.currentSet), (byte) -2);
                    textLines = SpriteSheet.wrap(introText, 0, introText.length, GameCanvas.screenWidth);
                    // Column 0 pieces are built, all sharing one random kind, for the sliding demo
                    // drawn in drawScreen.
                    cells = new Actor[GameCanvas.levelSpec[currentLevel][0]];
                    short kind = (short) (GameScreen.randomBelow(6) + 1);
                    for (int j = 0; j < levelSpec[currentLevel][0]; j++) {
                        cells[j] = new Actor(kind, (short) 0);
                    }
                    // Starts the slide with the last piece just off the right edge.
                    phase = 2;
                    slideX = screenWidth + 10;
                    break;
                }
                // Screen 17 uses text id 48 + column 2 and a single piece built from column 2.
                introText = SpriteSheet.textBytes(49 + GameCanvas.levelSpec[currentLevel][2] - 1, SpriteSheet.currentSet);
                textLines = SpriteSheet.wrap(introText, 0, introText.length, GameCanvas.screenWidth);
                cells = new Actor[1];
                cells[0] = new Actor((short) (GameScreen.randomBelow(6) + 1), (short) GameCanvas.levelSpec[currentLevel][2]);
                // A piece whose stage is 3 is marked armed before it is shown.
                if (cells[0].stage == 3) {
                    cells[0].armed = true;
                }
                break;
            case 6:
                selectedRow = 0;
                selectedCol = 0;
                // The name grid has 5 rows of 6 columns. On a 160-pixel screen the name field sits
                // at 80 - 60 + 6 = 26.
                listTop = screenHeight / 2 - (rowHeight << 2) + 6;
                rowCount = 5;
                columnCount = 6;
                inputBuffer = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
                inputLength = 0;
                break;
            case 7:
                listTop = 2 * rowHeight;
                scrollOffset = 0;
                rowCount = 10;
                // Rows here use the glyph cell height plus 2, not rowHeight, so more entries fit
                // on a page.
                itemsPerPage = Math.min(10, (screenHeight - rowHeight - listTop) / (SpriteSheet.getCellHeight() + 2));
                listTop += 4;
                break;
            default:
                break;
        }
        // Set last, so every step above could still read the screen being left.
        GameCanvas.currentScreen = screenId;
    }

    private static void drawScreen(Graphics gfx) {
        // Logo and loading screens draw their own full-screen images instead.
        if ((backgroundImage != null) && (screenTable[currentScreen][0] >= 0)) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(backgroundImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        // The score screen has a two-line header chosen by selectedCol: the first line is text 34
        // for tables 0 to 2 and 35 for tables 3 to 5, and the second is 18, 19 or 20 by
        // selectedCol % 3. Table 4 shows 35 and 19.
        if (currentScreen == 14) {
            gfx.setClip(0, 0, screenWidth, GameCanvas.rowHeight << 1);
            gfx.setColor(2819345);
            gfx.fillRect(0, 0, screenWidth, GameCanvas.rowHeight << 1);
            gfx.setColor(2819345);
            gfx.drawRect(0, 0, screenWidth - 1, (GameCanvas.rowHeight << 1) - 1);
            if ((selectedCol / 3) > 0) {
                SpriteSheet.drawTextId(gfx, 35, screenWidth / 2, 0, 1);
            } else {
                SpriteSheet.drawTextId(gfx, 34, screenWidth / 2, 0, 1);
            }
            switch (selectedCol % 3) {
                case 0:
                    SpriteSheet.drawTextId(gfx, 18, screenWidth / 2, GameCanvas.rowHeight, 1);
                    break;
                case 1:
                    SpriteSheet.drawTextId(gfx, 19, screenWidth / 2, GameCanvas.rowHeight, 1);
                    break;
                case 2:
                    SpriteSheet.drawTextId(gfx, 20, screenWidth / 2, GameCanvas.rowHeight, 1);
                    break;
                default:
                    break;
            }
        } else if (titleText != -1) {
            gfx.setClip(0, 0, screenWidth, rowHeight);
            gfx.setColor(2819345);
            gfx.fillRect(0, 0, screenWidth, rowHeight);
            gfx.setColor(2819345);
            gfx.drawRect(0, 0, screenWidth - 1, rowHeight - 1);
            // The level intro title is the title text followed by the one-based level number.
            if (currentScreen == 16) {
                SpriteSheet.drawText(gfx, SpriteSheet.join(SpriteSheet.textBytes(titleText, SpriteSheet.currentSet), SpriteSheet.encode((GameCanvas.currentLevel + 1) + ""), (byte) -1), screenWidth / 2, 0, 1);
            } else if (currentScreen == 17) {
                // The special intro title is text 42 + levelSpec column 2.
                SpriteSheet.drawTextId(gfx, 43 + GameCanvas.levelSpec[currentLevel][2] - 1, screenWidth / 2, 0, 1);
            } else {
                SpriteSheet.drawTextId(gfx, titleText, screenWidth / 2, 0, 1);
            }
        }
        // The soft-key bar is drawn when at least one label is set.
        if ((leftKeyText != -1) || (rightKeyText != -1)) {
            gfx.setClip(0, screenHeight - rowHeight, screenWidth, screenHeight);
            gfx.setColor(2819345);
            gfx.fillRect(0, screenHeight - rowHeight, screenWidth, screenHeight);
            gfx.setColor(2819345);
            gfx.drawRect(0, screenHeight - rowHeight, screenWidth - 1, screenHeight - 1);
            if (leftKeyText != -1) {
                SpriteSheet.drawTextId(gfx, leftKeyText, 0, screenHeight, 8);
            }
            if (rightKeyText != -1) {
                SpriteSheet.drawTextId(gfx, rightKeyText, screenWidth, screenHeight, 10);
            }
        }

        switch (screenTable[currentScreen][0]) {
            case -2:
                // The logo is centred on a filled screen, and nothing else is drawn.
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(-1);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case -1: {
                // splash with a progress bar
                gfx.setColor(-1);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                // The bar width is screenWidth * selectedRow / (progressMax + 2). With a width of
                // 128 and progressMax 6, step 4 draws 64 pixels.
                gfx.fillRect(0, screenHeight - GameCanvas.rowHeight / 2, screenWidth, GameCanvas.rowHeight);
                gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                gfx.setColor(11099708);
                gfx.fillRect(0, screenHeight - GameCanvas.rowHeight / 2 + 6, screenWidth * selectedRow / (progressMax + 2), 4);
                return;
            }
            case 0:
                for (int i = 0; i < itemsPerPage; i++) {
                    final int x = screenWidth / 20;
                    final int y = listTop + i * (rowHeight + 3);
                    final boolean sel = (i + scrollOffset) == selectedRow;
                    final int width = screenWidth * 9 / 10;
                    // Only the visible page is drawn. Row i shows item i + scrollOffset, whose
                    // glyph is at the even index.
                    final int id = menuItems[(i + scrollOffset) << 1];
                    gfx.setClip(x, y, width, GameCanvas.rowHeight);
                    gfx.setColor(sel ? 13339484 : 5122873);
                    gfx.fillRect(x, y, width, GameCanvas.rowHeight);
                    gfx.setColor(sel ? 15319696 : 10836814);
                    gfx.drawRect(x, y, width - 1, GameCanvas.rowHeight - 1);
                    SpriteSheet.drawTextId(gfx, id, x + width / 2, y + GameCanvas.rowHeight / 2, 5);
                }
                // Scrollbar: h is the space between the bars, the thumb length is h / rowCount *
                // itemsPerPage, and its offset is h / rowCount * scrollOffset. With 9 items and a
                // height of 160, h / rowCount is 130 / 9 = 14, so 7 visible rows give a 98-pixel
                // thumb.
                if (itemsPerPage < rowCount) {
                    final int h = screenHeight - GameCanvas.rowHeight - GameCanvas.rowHeight;
                    gfx.setColor(5122873);
                    gfx.fillRect(screenWidth - 3, GameCanvas.rowHeight, 3, h);
                    gfx.setColor(13339484);
                    gfx.fillRect(screenWidth - 3, GameCanvas.rowHeight + h / rowCount * scrollOffset, 3, h / rowCount * itemsPerPage);
                    return;
                }
                break;
            case 2:
                // drawList returns the updated scroll position, which is kept for the next frame.
                scrollY = SpriteSheet.drawList(gfx, textLines, scrollY, new int[]{0, rowHeight, screenWidth, screenHeight - rowHeight}, 5);
                return;
            case 4:
                // Every unlocked level gets marker 90, and the current one is drawn again with
                // marker 91.
                for (int i = 0; i <= maxLevel; i++) {
                    AnimSprite.drawSub(gfx, 90, levelMapPoints[i][0], levelMapPoints[i][1], Graphics.TOP | Graphics.LEFT, clipRect, false);
                }
                AnimSprite.drawSub(gfx, 91, levelMapPoints[currentLevel][0], levelMapPoints[currentLevel][1], Graphics.TOP | Graphics.LEFT, clipRect, false);
                AnimSprite.drawSub(gfx, 93, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM, clipRect, false);
                AnimSprite.drawSub(gfx, 94, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM, clipRect, false);
                return;
            case 5: {
                final long t = System.currentTimeMillis();
                final int index = screenHeight - GameCanvas.rowHeight - 20;
                // Advances the shared animation tick at most once per 90 ms, wrapping at 1000.
                if (lastAnimTimeMs + 90L < t) {
                    AnimSprite.tick = (AnimSprite.tick + 1) % 1000;
                    lastAnimTimeMs = t;
                }
                scrollY = SpriteSheet.drawList(gfx, introText, textLines, scrollY, new int[]{0, GameCanvas.rowHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.rowHeight - 10}, 5);
                // The special intro shows its single piece centred above the soft-key bar.
                if (currentScreen == 17) {
                    cells[0].draw(gfx, screenWidth / 2, screenHeight - GameCanvas.rowHeight - 10);
                    return;
                }
                switch (phase) {
                    case 2:
                        // the last piece slides in from the right
                        for (int i = 0; i < levelSpec[currentLevel][0] - 1; i++) {
                            // Placed pieces are 10 pixels apart around the centre. With 5 pieces
                            // on a 128-pixel screen they sit at 44, 54, 64 and 74, and the last
                            // slides to 84.
                            cells[levelSpec[currentLevel][0] - 2 - i].draw(gfx,
                                    screenWidth / 2 - 10 * (i + 1) + 10 * (levelSpec[currentLevel][0] / 2),
                                    index);
                        }
                        cells[levelSpec[currentLevel][0] - 1].draw(gfx, slideX, index);
                        // The slide moves 3 pixels per frame: from 138 it reaches 84 after 18
                        // frames. Resetting the tick starts the next phase's animation from its
                        // beginning.
                        if ((slideX -= 3) <= screenWidth / 2 + 10 * (levelSpec[currentLevel][0] / 2)) {
                            phase = 3;
                            AnimSprite.tick = 0;
                            return;
                        }
                        break;
                    case 3: {
                        // Once any piece's drawIfVisible returns false, a new set with a new
                        // random kind is built and the slide restarts, so the demo loops while the
                        // screen is open.
                        boolean valid = true;
                        for (int i = 0; i < levelSpec[currentLevel][0] - 1; i++) {
                            valid &= cells[levelSpec[currentLevel][0] - 2 - i].drawIfVisible(gfx,
                                    screenWidth / 2 - 10 * (i + 1) + 10 * (levelSpec[currentLevel][0] / 2),
                                    index);
                        }
                        valid &= cells[levelSpec[currentLevel][0] - 1].drawIfVisible(gfx,
                                screenWidth / 2 + 10 * (levelSpec[currentLevel][0] / 2),
                                index);
                        if (!valid) {
                            cells = new Actor[levelSpec[currentLevel][0]];
                            short kind = (short) (GameScreen.randomBelow(6) + 1);
                            for (int i = 0; i < levelSpec[currentLevel][0]; i++) {
                                cells[i] = new Actor(kind, (short) 0);
                            }
                            phase = 2;
                            slideX = screenWidth + 10;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 6:
                // The name field shows only the typed glyphs, from 0 to inputLength.
                gfx.setColor(8947848);
                gfx.fillRect(screenWidth / 20, listTop, screenWidth * 9 / 10, GameCanvas.rowHeight);
                gfx.setColor(3617825);
                gfx.drawRect(screenWidth / 20, listTop, screenWidth * 9 / 10, GameCanvas.rowHeight);
                SpriteSheet.drawRun(gfx, inputBuffer, 0, inputLength, screenWidth / 2, listTop + GameCanvas.rowHeight / 2, 5);
                // The grid gets rowHeight * (rowCount + 1) = 90 pixels, so each of the 5 rows is
                // 18 pixels tall.
                drawGrid(gfx, 2 + screenWidth / 20, listTop + GameCanvas.rowHeight + 4, screenWidth * 9 / 10, GameCanvas.rowHeight * (rowCount + 1));
                break;
            case 7: {
                final int rowSpacing = SpriteSheet.getCellHeight() + 2;
                for (int i = 0; i < itemsPerPage; i++) {
                    // Each line shows the one-based rank and the name on the left and the score on
                    // the right, both from the table picked by selectedCol.
                    SpriteSheet.drawText(gfx, SpriteSheet.join(SpriteSheet.encode((i + scrollOffset + 1) + "."), highScores[selectedCol][i + scrollOffset].name, (byte) -1), screenWidth / 10, listTop + rowSpacing * i, 0);
                    SpriteSheet.drawText(gfx, SpriteSheet.encode(highScores[selectedCol][i + scrollOffset].score + ""), screenWidth - screenWidth / 10, listTop + rowSpacing * i, 2);
                }
                if (itemsPerPage < rowCount) {
                    // Same scrollbar arithmetic as the menu, but starting below the two-line
                    // header.
                    final int h = screenHeight - (GameCanvas.rowHeight << 1) - GameCanvas.rowHeight;
                    gfx.setColor(5122873);
                    gfx.fillRect(screenWidth - 3, GameCanvas.rowHeight << 1, 3, h);
                    gfx.setColor(13339484);
                    gfx.fillRect(screenWidth - 3, (GameCanvas.rowHeight << 1) + h / rowCount * scrollOffset, 3, h / rowCount * itemsPerPage);
                }
                // The arrows hint that left and right switch tables.
                SpriteSheet.drawText(gfx, SpriteSheet.encode("<"), screenWidth / 10, GameCanvas.rowHeight, 6);
                SpriteSheet.drawText(gfx, SpriteSheet.encode(">"), screenWidth - screenWidth / 10, GameCanvas.rowHeight, 4);
                return;
            }
            default:
                break;
        }
    }

    /**
     * The right soft key goes back to column 5 of the row. The left soft key or FIRE selects,
     * going to column 6 or to the highlighted menu item's target.
     */
    private static void processKeys() {
        if (keyStates[KEY_RIGHT_SOFT]) {
            // On screen 3 the two soft keys answer the sound question and return to the main menu.
            // changeScreen clears the unconsumed flag.
            if (currentScreen == 3) {
                Flags.soundOn = false;
                changeScreen(0);
                return;
            }
            keyStates[KEY_RIGHT_SOFT] = false;
            changeScreen(screenTable[currentScreen][5]);
            return;
        }
        if (keyStates[KEY_LEFT_SOFT] || keyStates[KEY_FIRE]) {
            keyStates[KEY_FIRE] = false;
            keyStates[KEY_LEFT_SOFT] = false;
            if (currentScreen == 3) {
                Flags.soundOn = true;
                changeScreen(0);
                return;
            }
            // On the set chooser, the highlighted row becomes the text set used for all glyph
            // lookups.
            if (currentScreen == 10) {
                SpriteSheet.currentSet = selectedRow;
                recordExists("qlines.save.opt");
                changeScreen(0);
                return;
            }
            // Leaving the options screen goes to the set chooser and stores the options.
            if (currentScreen == 6) {
                changeScreen(10);
                saveOptions();
                return;
            }
            // Selecting on screen 7 ends the application.
            if (currentScreen == 7) {
                try {
                    Mid.ins.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // A menu overrides column 6 with the odd entry of the highlighted pair. For example,
            // row 1 of list 0 gives menuItems[3] = 11.
            int next = screenTable[currentScreen][6];
            if (screenTable[currentScreen][0] == 0) {
                next = menuItems[(selectedRow << 1) + 1];
            }
            changeScreen(next);
        }
    }

    /**
     * Draws type -3 screens. paint calls it instead of drawScreen, and this class leaves it empty.
     */
    public void paintGame(Graphics gfx) {
    }

    /**
     * progressMax decides both how many loadStep calls the loading screen makes and the scale of
     * its progress bar.
     */
    public static void setProgressMax(int maxVal) {
        progressMax = 6;
    }

    //<editor-fold defaultstate="collapsed" desc=" Persistence ">
    public static void loadGame() {
        // readRecord returns null when the store is missing or cannot be read. The first read then
        // fails and is caught, leaving the freshly built empty grid in place.
        DataInputStream stream = readRecord("qlines.save");
        try {
            // The grid is rebuilt with blank pieces before reading, so cells the stream never
            // reaches still exist.
            GameScreen.grid = new Actor[10][10];
            for (short row = 0; row < 10; row++) {
                for (short col = 0; col < 10; col++) {
                    GameScreen.grid[row][col] = new Actor((short) 0, (short) 0);
                }
            }
            System.gc();
            GameScreen.state = stream.readShort();
            GameScreen.specialSelected = stream.readBoolean();
            // The saved value is elapsed play time, so startTime is moved back by it. Saving 30000
            // ms elapsed restarts the clock 30 seconds in, and time spent while not playing is not
            // counted.
            GameScreen.startTime = System.currentTimeMillis() - stream.readLong();
            GameScreen.totalScore = stream.readLong();
            GameScreen.cursorX = stream.readShort();
            GameScreen.cursorY = stream.readShort();
            GameScreen.selectedX = stream.readShort();
            GameScreen.selectedY = stream.readShort();
            GameScreen.pieceCount = stream.readInt();
            GameScreen.moveDirection = stream.readShort();
            GameScreen.animStep = stream.readInt();
            // Every cell is read in the same row-major order and with the same field layout as
            // saveGame writes it.
            for (short row = 0; row < 10; row++) {
                for (short col = 0; col < 10; col++) {
                    GameScreen.grid[row][col].kind = stream.readShort();
                    GameScreen.grid[row][col].stage = stream.readShort();
                    // A queued next state follows only when the flag before it is true, matching
                    // saveGame.
                    if (stream.readBoolean()) {
                        GameScreen.grid[row][col].queue(stream.readShort(), stream.readShort());
                    }
                    GameScreen.grid[row][col].distance = stream.readShort();
                    GameScreen.grid[row][col].pending = stream.readBoolean();
                    GameScreen.grid[row][col].armed = stream.readBoolean();
                }
            }
            GameScreen.lineLength = stream.readInt();
            specialChance = stream.readInt();
            GameScreen.forcedType = stream.readInt();
            GameScreen.timeLimit = stream.readInt();
            GameScreen.targetScore = stream.readInt();
            GameScreen.levelIndex = stream.readInt();
            // Both timers restart at the moment of loading.
            GameScreen.lastHintTime = GameScreen.lastInputTime = System.currentTimeMillis();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads the piece image for line lengths 4 to 7. Any other value keeps the current image.
        switch (GameScreen.lineLength) {
            case 4:
                try {
                    AnimSprite.images[1] = Image.createImage("/1.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    AnimSprite.images[1] = Image.createImage("/1b.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    AnimSprite.images[1] = Image.createImage("/1c.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    AnimSprite.images[1] = Image.createImage("/1d.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes fields in exactly the order loadGame reads them. Adding, removing or reordering a
     * field must change both methods, or existing saves read back misaligned.
     */
    public static void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        try {
            stream.writeShort(GameScreen.state);
            stream.writeBoolean(GameScreen.specialSelected);
            // Stores elapsed time rather than the start timestamp, so the clock can be rebuilt on
            // load.
            stream.writeLong(System.currentTimeMillis() - GameScreen.startTime);
            stream.writeLong(GameScreen.totalScore);
            stream.writeShort(GameScreen.cursorX);
            stream.writeShort(GameScreen.cursorY);
            stream.writeShort(GameScreen.selectedX);
            stream.writeShort(GameScreen.selectedY);
            stream.writeInt(GameScreen.pieceCount);
            stream.writeShort(GameScreen.moveDirection);
            stream.writeInt(GameScreen.animStep);
            for (short row = 0; row < 10; row++) {
                for (short col = 0; col < 10; col++) {
                    stream.writeShort(GameScreen.grid[row][col].kind);
                    stream.writeShort(GameScreen.grid[row][col].stage);
                    // A boolean tells loadGame whether a queued kind and stage follow.
                    if (GameScreen.grid[row][col].queued) {
                        stream.writeBoolean(true);
                        stream.writeShort(GameScreen.grid[row][col].nextKind());
                        stream.writeShort(GameScreen.grid[row][col].nextStage());
                    } else {
                        stream.writeBoolean(false);
                    }
                    stream.writeShort(GameScreen.grid[row][col].distance);
                    stream.writeBoolean(GameScreen.grid[row][col].pending);
                    stream.writeBoolean(GameScreen.grid[row][col].armed);
                }
            }
            stream.writeInt(GameScreen.lineLength);
            stream.writeInt(specialChance);
            stream.writeInt(GameScreen.forcedType);
            stream.writeInt(GameScreen.timeLimit);
            stream.writeInt(GameScreen.targetScore);
            stream.writeInt(GameScreen.levelIndex);
            writeRecord(bytes, "qlines.save");
            stream.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadOptions() {
        // Layout: two booleans, one byte, one int, then 6 tables of 10 entries, each entry being 8
        // name bytes and a long score. That makes 2 + 1 + 4 + 60 * 16 = 967 bytes.
        DataInputStream stream = readRecord("qlines.save.opt");
        try {
            Flags.soundOn = stream.readBoolean();
            Flags.vibrationOn = stream.readBoolean();
            SpriteSheet.currentSet = stream.readByte();
            maxLevel = stream.readInt();
            for (short table = 0; table < 6; table++) {
                for (short entry = 0; entry < 10; entry++) {
                    for (short pos = 0; pos < 8; pos++) {
                        // Name bytes are written into the existing arrays.
                        highScores[table][entry].name[pos] = stream.readByte();
                    }
                    highScores[table][entry].score = stream.readLong();
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors loadOptions field for field, so the two must change together.
     */
    public static void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        try {
            stream.writeBoolean(Flags.soundOn);
            stream.writeBoolean(Flags.vibrationOn);
            stream.writeByte(SpriteSheet.currentSet);
            stream.writeInt(maxLevel);
            for (short table = 0; table < 6; table++) {
                for (short entry = 0; entry < 10; entry++) {
                    for (short pos = 0; pos < 8; pos++) {
                        stream.writeByte(highScores[table][entry].name[pos]);
                    }
                    stream.writeLong(highScores[table][entry].score);
                }
            }
            writeRecord(bytes, "qlines.save.opt");
            stream.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only record 1 of the store is read. Any failure, including a missing store, is printed and
     * gives null.
     */
    private static final DataInputStream readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opening without create fails for a missing store, and that failure is the "no" answer.
     */
    private static boolean recordExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures, such as deleting a store that does not exist, are ignored.
     */
    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true once the data is written to record 1. It returns false if opening, the fallback
     * add or closing fails.
     */
    private static boolean writeRecord(ByteArrayOutputStream bytes, String name) {
        boolean ok = false;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // setRecord fails on a store with no record 1. In a fresh store the first record
                // added gets id 1, so later saves overwrite it.
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            } catch (Exception e) {
                // the store is new: the first record has to be added
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                e.printStackTrace();
            } finally {
                store.closeRecordStore();
            }
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * True only when the resource stream opens. The stream is closed at once.
     */
    public static boolean resourceExists(String resourceName) {
        boolean v = false;
        try {
            InputStream is = Mid.ins.getClass().getResourceAsStream(resourceName);
            if (is != null) {
                v = true;
                is.close();
            }
        } catch (Exception e) {
            v = false;
        }
        return v;
    }
    //</editor-fold>

    protected void hideNotify() {
        // Only a game in progress on a game screen is paused when the canvas is hidden.
        if (GameScreen.playing && screenTable[currentScreen][0] == -3) {
            onPause();
        }
    }

    protected void showNotify() {
        // Returning to a game screen from the background goes to the main menu.
        if (screenTable[currentScreen][0] == -3) {
            changeScreen(0);
        }
    }
}
