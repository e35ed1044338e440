/*
 * Runs one game of a lines puzzle on a 10 by 10 board: the player walks a piece along a free path,
 * and runs of at least lineLength pieces that pass the accepts check, in a row, column or either
 * diagonal, are taken and scored. paintGame is called once per frame; it reads keyStates, checks
 * the win and loss conditions, drives a small state machine held in the static state field and
 * draws the board. A move is prepared by findPath, which marks the route in each cell's distance
 * field, and finished by evaluateBoard, which marks taken cells pending, spreads the effects of
 * special stages and adds the points. Taken pieces are cleared in state 2, and pieces queued ahead
 * of time by placePieces land in state 4. grid stays null until startGame builds it, so startGame
 * must run before a game is drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board, score, timers and phase live in static fields, so they are shared by every instance and
 * last until startGame resets them; only the per-evaluation counters and the animation flags are
 * per instance.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Number of piece colours: randomBelow(pieceKinds) + 1 yields kinds 1 to 6, and kind 0 marks
     * an empty cell.
     */
    private static short pieceKinds = 6;
    
    /**
     * Board cells indexed [x][y]. The first index is drawn as the horizontal position 19 + x * 10
     * and the second as the vertical one 26 + y * 10, even where loops call them row and col.
     * After startGame every cell holds an Actor; an empty cell has kind 0 rather than being null.
     */
    public static Actor[][] grid;
    /**
     * Running sum of the points from every evaluateBoard call in the current game; compared with
     * targetScore to decide a win.
     */
    public static long totalScore = 0;
    /**
     * Cells counted by the current evaluateBoard call, plus one extra count for each special stage
     * that fires; turned into points at its end.
     */
    private short connectedCount;
    /**
     * Points from the latest evaluateBoard call only.
     */
    private int score = 0;
    /**
     * Occupied cells: raised when a queued piece lands in state 4 and lowered when a taken piece
     * is cleared in state 2. Reaching 100 ends the game as a loss.
     */
    public static int pieceCount;
    /**
     * Time in milliseconds when the game began; both the elapsed clock and the remaining time are
     * measured from it.
     */
    public static long startTime = 0;
    private static Random random = new Random();
    /**
     * Phase of play: 0 waits for input, 1 walks the selected piece along its path, 2 clears taken
     * pieces, 4 lets queued pieces land. Cursor and fire keys are acted on only in state 0.
     */
    public static short state = 0;
    public static int animStep;
    /**
     * Cursor position in grid indices; each coordinate is kept in 0..9 and wraps at the edges.
     */
    public static short cursorX;
    public static short cursorY;
    /**
     * Cell of the selected piece, with -1 in selectedX meaning nothing is selected. During state 1
     * it follows the piece along its path.
     */
    public static short selectedX = -1;
    public static short selectedY = -1;
    /**
     * Direction of the current step in state 1: 1 lowers the second index, 2 raises it, 3 lowers
     * the first index, 4 raises it, and 0 stands still.
     */
    public static short moveDirection = 0;
    /**
     * When false the pause view is shown and neither input nor the end-of-level checks run;
     * toggled by the right soft key.
     */
    public static boolean playing = false;
    /**
     * Set by evaluateBoard when a taken stage 4 piece recoloured its neighbours, so that state 2
     * runs another evaluation after the clear.
     */
    private boolean needsRecheck = false;
    /**
     * Kind of the first ordinary piece met after a run of stage 3 pieces; those stage 3 pieces are
     * given this kind once the run is confirmed.
     */
    private short lastPieceType = 1;
    /**
     * Number of accepting pieces in a line needed to take them; set per level by startGame.
     */
    public static int lineLength = 5;
    /**
     * Seconds allowed for the level; 0 means no limit, and the clock then counts up instead of
     * down.
     */
    public static int timeLimit = 0;
    /**
     * Points needed to clear the level; 0 means no target, and the plain total is shown instead.
     */
    public static int targetScore = 0;
    /**
     * When not 0, every piece that rolls a special stage gets this stage instead of a random one.
     */
    public static int forcedType = 0;
    /**
     * Level being played; -42 marks the mode whose settings startGame builds from
     * lineLengthChoice, with no time limit or target, and which ends at screen 18.
     */
    public static int levelIndex = -42;
    /**
     * Time of the last AnimSprite.tick advance; the tick moves on at most once every 90 ms.
     */
    private static long lastTick = 0;
    /**
     * True while the selected piece has a stage other than 0 and 3. Such a piece is set off where
     * it lands or by pressing fire on it again, and after its clear play goes to state 4 unless a
     * recheck is pending.
     */
    public static boolean specialSelected = false;
    /**
     * Animation id chosen for the queued piece being drawn in state 4.
     */
    private int appearAnim;
    private boolean hasAppearAnim = false;
    /**
     * Two-phase flag for states 2 and 4: it stays false while the removal or landing animation
     * still plays and turns true once it has finished, which lets the next frame apply the change.
     * Every entry into those states sets it back to false.
     */
    private boolean dirty = false;
    /**
     * Animation whose end, checked with AnimSprite.isFinished, releases the landing in state 4; it
     * is the first one drawn in the frame that set dirty.
     */
    private static int lastAppearAnim = 5;
    /**
     * Time of the last hint; hints are spaced at least 2 seconds apart.
     */
    public static long lastHintTime = 0;
    /**
     * Time of the last key press; a hint appears only after 5 seconds without one.
     */
    public static long lastInputTime = 0;



    // Breadth-first search over empty cells; on success the path is marked with -42
    private static boolean findPath(short startRow, short startCol, short endRow, short endCol)
    {
        // Empty cells start unvisited at -1 and occupied cells become walls at -66, so the search
        // spreads only through empty cells; the start cell, which holds the piece, is given 0
        // below.
        for(short row=0;row<10;row++)
        {
            for(short col=0;col<10;col++)
            {
                if(grid[row][col].kind==0)
                {
                    grid[row][col].distance=-1;
                }
                else
                {
                    grid[row][col].distance=-66;
                }
            }
        }
        // The start is the only cell at distance 0, even though it is occupied.
        grid[startRow][startCol].distance=0;
        int dist = 0;
        int changed;
        // Each sweep finds the cells at distance dist and gives their unvisited neighbours dist +
        // 1. The loop ends when a sweep finds no cell at dist, meaning the reachable area is used
        // up, or as soon as the end cell has a distance.
        do
        {
            changed=0;
            for(short row=0;row<10;row++)
            {
                for(short col=0;col<10;col++)
                {
                    if(grid[row][col].distance==dist)
                    {
                        // changed only records that the current frontier was not empty; a frontier
                        // with no free neighbours makes the next sweep find nothing, which stops
                        // the loop.
                        changed=1;
                        if(row>0 && (grid[row-1][col].distance == -1))
                        {
                            grid[row-1][col].distance = (short)(dist+1);
                        }
                        if(col>0 && (grid[row][col-1].distance == -1))
                        {
                            grid[row][col-1].distance = (short)(dist+1);
                        }
                        if(row<9 && (grid[row+1][col].distance == -1))
                        {
                            grid[row+1][col].distance = (short)(dist+1);
                        }
                        if(col<9 && (grid[row][col+1].distance == -1))
                        {
                            grid[row][col+1].distance = (short)(dist+1);
                        }
                    }
                }
            }
            dist++;
            // Cells are labelled in order of distance, so stopping as soon as the end cell is
            // labelled keeps its value the shortest path length.
            if(grid[endRow][endCol].distance!=-1)
            {
                changed=0;
            }
        }while(changed==1);
        // The end cell is expected to be empty; if the search never reached it, it still holds -1.
        if(grid[endRow][endCol].distance==-1)
        {
            return false;
        }
        else
        {
            // Walks back from the end, each time to a neighbour one step closer, marking every
            // cell it leaves with -42. The loop stops before the start cell, so the start keeps 0.
            // Example: start (2,2) and end (2,5) on a free line give distances 1, 2 and 3, and
            // cells (2,5), (2,4) and (2,3) become -42.
            int remaining = grid[endRow][endCol].distance;
            short row = endRow;
            short col = endCol;
            for(;remaining>0;remaining--)
            {
                grid[row][col].distance = -42;
                // Neighbours are tried in the order first index down, second index down, first
                // index up, second index up; when several are one step closer, this order picks
                // the route. A cell already set to -42 cannot match, since remaining - 1 is never
                // negative.
                if(row>0 && (grid[row-1][col].distance == remaining-1))
                {
                    row--;
                }
                else if(col>0 && (grid[row][col-1].distance == remaining-1))
                {
                    col--;
                }
                else if(row<9 && (grid[row+1][col].distance == remaining-1))
                {
                    row++;
                }
                else if(col<9 && (grid[row][col+1].distance == remaining-1))
                {
                    col++;
                }
            }
            // On a shortest path no two non-consecutive cells touch, which lets state 1 follow the
            // -42 marks one neighbour at a time without choosing.
            return true;
        }
    }

    /**
     * Clears the sign bit so the remainder is never negative, giving 0 to bound - 1; bound must be
     * positive, since zero throws ArithmeticException. Example: randomBelow(10) always lies in
     * 0..9.
     */
    public static short randomBelow(int bound)
    {
        return (short)((random.nextInt() & 0x7fffffff)%bound);
    }


    /**
     * Checks for a run that starts at [row][col] and moves along the first index, recursing one
     * cell at a time while depth counts the cells so far from 1. While depth is below lineLength
     * each cell must qualify and the deeper call must succeed, so a short run marks nothing. From
     * depth lineLength on, each qualifying cell is counted and marked pending and the walk carries
     * on, so a longer run is taken whole. Marks are made on the way back out, and only on success.
     */
    private boolean spreadRow(short kind, short row, short col, short depth, boolean chain) {
        // Example with lineLength 5 and accepting pieces at first indices 0 to 5: the calls for
        // cells 0 to 3 need success, cell 4 at depth 5 and cell 5 at depth 6 are taken, and cell 6
        // fails but its result is ignored, so all six cells are marked and connectedCount rises by
        // 6.
        if (depth < lineLength) {
            if (row < 10) {
                // chain stays true only while every cell so far is stage 3: an empty cell ends the
                // run, another stage 3 cell continues it, and the first other cell fixes the kind
                // the rest of the run must accept.
                if (chain) {
                    if (grid[row][col].kind == 0) {
                        return false;
                    }
                    if (grid[row][col].stage == 3) {
                        if (spreadRow(kind, (short)(row + 1), col, (short)(depth + 1), true)) {
                            connectedCount++;
                            grid[row][col].pending = true;
                            // This runs after the deeper calls return, so lastPieceType already
                            // holds the kind of the first non-stage-3 cell further along, and the
                            // stage 3 piece is recoloured to it.
                            grid[row][col].kind = lastPieceType;
                            return true;
                        }
                        return false;
                    } else {
                        // From here on the run is checked against this cell's kind, passed down
                        // with chain false.
                        lastPieceType = grid[row][col].kind;
                        if (spreadRow(grid[row][col].kind, (short)(row + 1), col, (short)(depth + 1), false)) {
                            connectedCount++;
                            grid[row][col].pending = true;
                            return true;
                        }
                        return false;
                    }
                } else if (grid[row][col].accepts(kind)) {
                    if (spreadRow(kind, (short)(row + 1), col, (short)(depth + 1), false)) {
                        connectedCount++;
                        grid[row][col].pending = true;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // depth has reached lineLength, so the run is already long enough: the result of going
            // further is ignored, and this cell is taken as long as it qualifies.
            if (row < 10) {
                if (chain) {
                    if (grid[row][col].kind == 0) {
                        return false;
                    }
                    if (grid[row][col].stage == 3) {
                        spreadRow(kind, (short)(row + 1), col, (short)(depth + 1), true);
                        connectedCount++;
                        grid[row][col].pending = true;
                        grid[row][col].kind = lastPieceType;
                        return true;
                    } else {
                        lastPieceType = grid[row][col].kind;
                        spreadRow(grid[row][col].kind, (short)(row + 1), col, (short)(depth + 1), false);
                        connectedCount++;
                        grid[row][col].pending = true;
                        return true;
                    }
                } else if (grid[row][col].accepts(kind)) {
                    spreadRow(kind, (short)(row + 1), col, (short)(depth + 1), false);
                    connectedCount++;
                    grid[row][col].pending = true;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Same rules as spreadRow, along the second index. Like spreadRow, it adds to connectedCount
     * for every cell of a confirmed run whether or not that cell was already pending, so a cell in
     * both a first-index run and a second-index run counts twice.
     */
    private boolean spreadColumn(short kind, short row, short col, short depth, boolean chain) {
        if (depth < lineLength) {
            if (col < 10) {
                if (chain) {
                    if (grid[row][col].kind == 0) {
                        return false;
                    }
                    if (grid[row][col].stage == 3) {
                        if (spreadColumn(kind, row, (short)(col + 1), (short)(depth + 1), true)) {
                            connectedCount++;
                            grid[row][col].pending = true;
                            grid[row][col].kind = lastPieceType;
                            return true;
                        }
                        return false;
                    } else {
                        lastPieceType = grid[row][col].kind;
                        if (spreadColumn(grid[row][col].kind, row, (short)(col + 1), (short)(depth + 1), false)) {
                            connectedCount++;
                            grid[row][col].pending = true;
                            return true;
                        }
                        return false;
                    }
                } else if (grid[row][col].accepts(kind)) {
                    if (spreadColumn(kind, row, (short)(col + 1), (short)(depth + 1), false)) {
                        connectedCount++;
                        grid[row][col].pending = true;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if (col < 10) {
                if (chain) {
                    if (grid[row][col].kind == 0) {
                        return false;
                    }
                    if (grid[row][col].stage == 3) {
                        spreadColumn(kind, row, (short)(col + 1), (short)(depth + 1), true);
                        connectedCount++;
                        grid[row][col].pending = true;
                        grid[row][col].kind = lastPieceType;
                        return true;
                    } else {
                        lastPieceType = grid[row][col].kind;
                        spreadColumn(grid[row][col].kind, row, (short)(col + 1), (short)(depth + 1), false);
                        connectedCount++;
                        grid[row][col].pending = true;
                        return true;
                    }
                } else if (grid[row][col].accepts(kind)) {
                    spreadColumn(kind, row, (short)(col + 1), (short)(depth + 1), false);
                    connectedCount++;
                    grid[row][col].pending = true;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Same rules along the direction in which both indices rise, bounded by 10 on each. Unlike the
     * two straight checks, it counts a cell only if it was not already pending, so cells shared
     * with an earlier run add nothing more here.
     */
    private boolean spreadDiagonal(short kind, short row, short col, short depth, boolean chain) {
        if (depth < lineLength) {
            if (row < 10) {
                if (col < 10) {
                    if (chain) {
                        if (grid[row][col].kind == 0) {
                            return false;
                        }
                        if (grid[row][col].stage == 3) {
                            if (spreadDiagonal(kind, (short)(row + 1), (short)(col + 1), (short)(depth + 1), true)) {
                                if (!grid[row][col].pending) {
                                    connectedCount++;
                                }
                                grid[row][col].pending = true;
                                grid[row][col].kind = lastPieceType;
                                return true;
                            }
                            return false;
                        } else {
                            lastPieceType = grid[row][col].kind;
                            if (spreadDiagonal(grid[row][col].kind, (short)(row + 1), (short)(col + 1), (short)(depth + 1), false)) {
                                if (!grid[row][col].pending) {
                                    connectedCount++;
                                }
                                grid[row][col].pending = true;
                                return true;
                            }
                            return false;
                        }
                    } else if (grid[row][col].accepts(kind)) {
                        if (spreadDiagonal(kind, (short)(row + 1), (short)(col + 1), (short)(depth + 1), false)) {
                            if (!grid[row][col].pending) {
                                connectedCount++;
                            }
                            grid[row][col].pending = true;
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if (row < 10) {
                if (col < 10) {
                    if (chain) {
                        if (grid[row][col].kind == 0) {
                            return false;
                        }
                        if (grid[row][col].stage == 3) {
                            spreadDiagonal(kind, (short)(row + 1), (short)(col + 1), (short)(depth + 1), true);
                            if (!grid[row][col].pending) {
                                connectedCount++;
                            }
                            grid[row][col].pending = true;
                            grid[row][col].kind = lastPieceType;
                            return true;
                        } else {
                            lastPieceType = grid[row][col].kind;
                            spreadDiagonal(grid[row][col].kind, (short)(row + 1), (short)(col + 1), (short)(depth + 1), false);
                            if (!grid[row][col].pending) {
                                connectedCount++;
                            }
                            grid[row][col].pending = true;
                            return true;
                        }
                    } else if (grid[row][col].accepts(kind)) {
                        spreadDiagonal(kind, (short)(row + 1), (short)(col + 1), (short)(depth + 1), false);
                        if (!grid[row][col].pending) {
                            connectedCount++;
                        }
                        grid[row][col].pending = true;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Same rules along the direction in which the first index falls and the second rises. The
     * first index is bounded below by 0 and the second above by 10.
     */
    private boolean spreadAntiDiagonal(short kind, short row, short col, short depth, boolean chain) {
        if (depth < lineLength) {
            // row reaches -1 once the run passes the board edge, and this check stops before the
            // array is touched.
            if (row >= 0) {
                if (col < 10) {
                    if (chain) {
                        if (grid[row][col].kind == 0) {
                            return false;
                        }
                        if (grid[row][col].stage == 3) {
                            if (spreadAntiDiagonal(kind, (short)(row - 1), (short)(col + 1), (short)(depth + 1), true)) {
                                if (!grid[row][col].pending) {
                                    connectedCount++;
                                }
                                grid[row][col].pending = true;
                                grid[row][col].kind = lastPieceType;
                                return true;
                            }
                            return false;
                        } else {
                            lastPieceType = grid[row][col].kind;
                            if (spreadAntiDiagonal(grid[row][col].kind, (short)(row - 1), (short)(col + 1), (short)(depth + 1), false)) {
                                if (!grid[row][col].pending) {
                                    connectedCount++;
                                }
                                grid[row][col].pending = true;
                                return true;
                            }
                            return false;
                        }
                    } else if (grid[row][col].accepts(kind)) {
                        if (spreadAntiDiagonal(kind, (short)(row - 1), (short)(col + 1), (short)(depth + 1), false)) {
                            if (!grid[row][col].pending) {
                                connectedCount++;
                            }
                            grid[row][col].pending = true;
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if (row >= 0) {
                if (col < 10) {
                    if (chain) {
                        if (grid[row][col].kind == 0) {
                            return false;
                        }
                        if (grid[row][col].stage == 3) {
                            spreadAntiDiagonal(kind, (short)(row - 1), (short)(col + 1), (short)(depth + 1), true);
                            if (!grid[row][col].pending) {
                                connectedCount++;
                            }
                            grid[row][col].pending = true;
                            grid[row][col].kind = lastPieceType;
                            return true;
                        } else {
                            lastPieceType = grid[row][col].kind;
                            spreadAntiDiagonal(grid[row][col].kind, (short)(row - 1), (short)(col + 1), (short)(depth + 1), false);
                            if (!grid[row][col].pending) {
                                connectedCount++;
                            }
                            grid[row][col].pending = true;
                            return true;
                        }
                    } else if (grid[row][col].accepts(kind)) {
                        spreadAntiDiagonal(kind, (short)(row - 1), (short)(col + 1), (short)(depth + 1), false);
                        if (!grid[row][col].pending) {
                            connectedCount++;
                        }
                        grid[row][col].pending = true;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Marks every taken cell pending and scores them: first the four line directions, then the
     * effects of taken special stages 1 and 2, then 4, then 5, then points. Callers mark a set-off
     * special piece pending before calling. It returns true when any cell was counted, which
     * callers use to enter state 2. pending flags are never cleared here; state 2 clears them
     * together with the pieces.
     */
    private boolean evaluateBoard() {
        // Both counters start from zero on every call; only totalScore carries over between calls.
        score=0;
        connectedCount=0;
        // Runs along the first index are searched from every start where a full run fits, 0 to 10
        // - lineLength; for lineLength 5 that is 0 to 5.
        for(short col=0;col<10;col++)
        {
            for(short row=0;row<(10-lineLength)+1;row++)
            {
                if(grid[row][col].kind!=0)
                {
                    short kind = grid[row][col].kind;
                    // A stage 3 start begins in chain mode so that its kind is taken from the
                    // first ordinary piece after it.
                    if(grid[row][col].stage==3)
                    {
                        spreadRow(kind,row,col,(short)1,true);
                    }
                    else
                    {
                        spreadRow(kind,row,col,(short)1,false);
                    }
                    // Skips the run just marked so that a later start inside it does not match and
                    // count the same cells again. Example with lineLength 5 and pending cells 0 to
                    // 5: row stops at 5 because 5 < 5 fails, the for step makes it 6, and the
                    // search of this column ends. The row < 10 - lineLength bound keeps row + 1
                    // inside the board.
                    for(;(row<(10-lineLength)) && grid[row][col].pending && grid[row+1][col].pending;row++)
                    {
                    }
                }
            }
        }
        
        // Runs along the second index, with the same start range and skip.
        for(short row=0;row<10;row++)
        {
            for(short col=0;col<(10-lineLength)+1;col++)
            {
                if(grid[row][col].kind!=0)
                {
                    short kind = grid[row][col].kind;
                    if(grid[row][col].stage==3)
                    {
                        spreadColumn(kind,row,col,(short)1,true);
                    }
                    else
                    {
                        spreadColumn(kind,row,col,(short)1,false);
                    }
                    for(;(col<(10-lineLength)) && grid[row][col].pending && grid[row][col+1].pending;col++)
                    {
                    }
                }
            }
        }
        
        // Runs along rising indices have no skip, but spreadDiagonal counts only newly pending
        // cells, so a restart inside a taken run adds nothing to the count.
        for(short row=0;row<(10-lineLength)+1;row++)
        {
            for(short col=0;col<(10-lineLength)+1;col++)
            {
                if(grid[row][col].kind!=0)
                {
                    short kind = grid[row][col].kind;
                    if(grid[row][col].stage==3)
                    {
                        spreadDiagonal(kind,row,col,(short)1,true);
                    }
                    else
                    {
                        spreadDiagonal(kind,row,col,(short)1,false);
                    }
                }
            }
        }
        // Starts lie at first index lineLength - 1 or more, so that the run has room to climb down
        // to index 0.
        for(short row=(short)(lineLength-1);row<10;row++)
        {
            for(short col=0;col<(10-lineLength)+1;col++)
            {
                if(grid[row][col].kind!=0)
                {
                    short kind = grid[row][col].kind;
                    if(grid[row][col].stage==3)
                    {
                        spreadAntiDiagonal(kind,row,col,(short)1,true);
                    }
                    else
                    {
                        spreadAntiDiagonal(kind,row,col,(short)1,false);
                    }
                }
            }
        }

        // Taken stage 1 pieces also take matching pieces in their row and column,
        // stage 2 pieces those on their diagonals; repeated until nothing changes
        int changed = 1;
        // triggered is cleared first so that each taken stage 1 or 2 piece fires exactly once per
        // call.
        for(short row=0;row<10;row++)
        {
            for(short col=0;col<10;col++)
            {
                grid[row][col].triggered=false;
            }
        }
        // A piece taken by a blast is picked up in the same or a later sweep, so blasts chain. The
        // loop ends because each sweep either fires a new piece or changes nothing, and each of
        // the 100 cells fires at most once.
        while(changed!=0)
        {
            changed=0;
            for(short row=0;row<10;row++)
            {
                for(short col=0;col<10;col++)
                {
                    if(grid[row][col].pending && !grid[row][col].triggered)
                    {
                        if(grid[row][col].stage == 1){
                            changed=1;
                            grid[row][col].triggered=true;
                            // The firing piece adds one more count on top of the one it got when
                            // it was first taken.
                            connectedCount++;
                            // pos walks both lines through the piece: grid[row][pos] shares its
                            // first index, and grid[pos][col] shares its second.
                            for(short pos = 0;pos<10;pos++)
                            {
                                if(!grid[row][pos].pending && grid[row][pos].accepts(grid[row][col].kind))
                                {
                                    grid[row][pos].pending=true;
                                    connectedCount++;
                                }
                                if(!grid[pos][col].pending && grid[pos][col].accepts(grid[row][col].kind))
                                {
                                    grid[pos][col].pending=true;
                                    connectedCount++;
                                }
                            }
                        }
                        else if(grid[row][col].stage == 2)
                        {
                            changed=1;
                            grid[row][col].triggered=true;
                            connectedCount++;
                            // Cells on one diagonal share row + col and cells on the other share
                            // row - col. Example: for the piece at (3,5), sum 8 reaches (0,8),
                            // (1,7) and so on, and diff -2 reaches (0,2), (1,3) and so on.
                            int sum = row+col;
                            int diff = row-col;
                            for(short r2 = 0;r2<10;r2++)
                            {
                                for(short c2 = 0;c2<10;c2++)
                                {
                                    if((r2+c2)==sum && !grid[r2][c2].pending && grid[r2][c2].accepts(grid[row][col].kind))
                                    {
                                        grid[r2][c2].pending=true;
                                        connectedCount++;
                                    }
                                    if((r2-c2)==diff && !grid[r2][c2].pending && grid[r2][c2].accepts(grid[row][col].kind))
                                    {
                                        grid[r2][c2].pending=true;
                                        connectedCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Taken stage 4 pieces recolour their untaken neighbours
        needsRecheck = false;
        for(short row=0;row<10;row++)
        {
            for(short col=0;col<10;col++)
            {
                // Each taken stage 4 piece counts once and passes its kind to up to eight touching
                // pieces that are neither empty nor taken. Those pieces stay on the board and may
                // now form new lines, which is why needsRecheck asks for another evaluation after
                // the clear.
                if(grid[row][col].stage == 4 && grid[row][col].pending)
                {
                    needsRecheck = true;
                    connectedCount++;
                    // The index checks keep the eight-neighbour scan inside 0..9 at the board
                    // edges.
                    if(row > 0) {
                        if(col > 0) {
                            if(!grid[row-1][col-1].pending && grid[row-1][col-1].kind != 0) {
                                grid[row-1][col-1].kind = grid[row][col].kind;
                            }
                        }
                        if(!grid[row-1][col].pending && grid[row-1][col].kind != 0) {
                            grid[row-1][col].kind = grid[row][col].kind;
                        }
                        if(col < 9) {
                            if(!grid[row-1][col+1].pending && grid[row-1][col+1].kind != 0) {
                                grid[row-1][col+1].kind = grid[row][col].kind;
                            }
                        }
                    }
                    if(col > 0) {
                        if(!grid[row][col-1].pending && grid[row][col-1].kind != 0) {
                            grid[row][col-1].kind = grid[row][col].kind;
                        }
                    }
                    if(col < 9) {
                        if(!grid[row][col+1].pending && grid[row][col+1].kind != 0) {
                            grid[row][col+1].kind = grid[row][col].kind;
                        }
                    }
                    if(row < 9) {
                        if(col > 0) {
                            if(!grid[row+1][col-1].pending && grid[row+1][col-1].kind != 0) {
                                grid[row+1][col-1].kind = grid[row][col].kind;
                            }
                        }
                        if(!grid[row+1][col].pending && grid[row+1][col].kind != 0) {
                            grid[row+1][col].kind = grid[row][col].kind;
                        }
                        if(col < 9) {
                            if(!grid[row+1][col+1].pending && grid[row+1][col+1].kind != 0) {
                                grid[row+1][col+1].kind = grid[row][col].kind;
                            }
                        }
                    }
                }
            }
        }
        // Taken stage 5 pieces take every matching piece on the board
        for(short row=0;row<10;row++)
        {
            for(short col=0;col<10;col++)
            {
                // This pass runs after the stage 1 and 2 loop, so a piece taken only by a stage 5
                // piece does not set off its own row, column or diagonal blast. It also runs after
                // the stage 4 pass, so a stage 4 piece taken here neither recolours nor sets
                // needsRecheck.
                if(grid[row][col].stage == 5 && grid[row][col].pending)
                {
                    short kind = grid[row][col].kind;
                    connectedCount++;
                    for(short r2 = 0;r2<10;r2++)
                    {
                        for(short c2 = 0;c2<10;c2++)
                        {
                            if(!grid[r2][c2].pending && grid[r2][c2].accepts(kind))
                            {
                                grid[r2][c2].pending = true;
                                connectedCount++;
                            }
                        }
                    }
                }
            }
        }
        // Points grow with the square of the count: n counted cells give n(n + 1) / 2, so 5 give
        // 15, 6 give 21 and a count of 1 gives 1.
        score = (1 + connectedCount) * connectedCount / 2;
        totalScore+=score;
        // armed is cleared on every cell, which also removes the selection mark left on a stage 5
        // piece that was set off as it was selected.
        for(int row=0;row<10;row++)
        {
            for(int col=0;col<10;col++)
            {
                grid[row][col].armed = false;
            }
        }
        // Because callers mark a set-off special piece pending first, a pending piece of stage 1,
        // 2, 4 or 5 always counts at least once, so the call returns true for it even without a
        // line.
        if(score==0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Queues count pieces on random cells that are neither occupied nor already queued; they
     * become real pieces only when state 4 lands them. The retry loop needs at least count such
     * cells, which is why callers pass fewer near a full board.
     */
    private static void placePieces(short count) {
        for (short i = 0; i < count; i++) {
            short row = randomBelow(10);
            short col = randomBelow(10);
            while (grid[row][col].kind != 0 || grid[row][col].queued) {
                row = randomBelow(10);
                col = randomBelow(10);
            }
            short type;
            // A roll below specialChance gives forcedType, or a random stage 1 to 5 when none is
            // forced. Stage 5 then survives only when a second roll is 25 or less, 26 out of 100.
            // Example with specialChance 20 and no forced stage: 20% of pieces roll, a fifth of
            // those roll 5, and about a quarter of those keep it. A specialChance of 0 or less
            // gives plain pieces only.
            if (randomBelow(100) < specialChance) {
                if (forcedType != 0) {
                    type = (short)forcedType;
                } else {
                    type = (short)(randomBelow(5) + 1);
                }
                if (type == 5 && randomBelow(100) > 25) {
                    type = 0;
                }
            } else {
                type = 0;
            }
            // The piece kind is rolled separately, from 1 to pieceKinds.
            grid[row][col].queue((short)(randomBelow(pieceKinds) + 1), type);
        }
    }

    public GameScreen() {
        setProgressMax(4);
    }

    /**
     * Runs one frame: it handles the soft keys and the end-of-level checks, moves the cursor or
     * acts on fire, then draws the board for the current state and advances that state. A key
     * press is consumed by setting its keyStates entry back to false, so it acts only once.
     */
    public final void paintGame(Graphics graphics) {
        try {
            // Screen update and input processing
            if (keyStates[KEY_RIGHT_SOFT]) {
                if (playing) {
                    playing = false;
                    saveGame();
                }
                else {
                    playing = true;
                    loadGame();
                }
                keyStates[KEY_RIGHT_SOFT] = false;
            }
            else {
                // The end checks are skipped during state 2 so that a clear in progress finishes
                // before the result is judged. When a win and a loss apply in the same frame, the
                // win is taken.
                if (playing && state != 2) {
                    short action = 0;
                    // When cheatIndex has reached the length of cheatCode, the level counts as
                    // cleared.
                    if (cheatIndex == cheatCode.length) {
                        action = 1;
                    }
                    else if (targetScore != 0 && totalScore >= targetScore) {
                        action = 1;
                    }
                    else if (pieceCount >= 100) {
                        action = 2;
                    }
                    else if (timeLimit != 0 && timeLimit < (System.currentTimeMillis() - startTime) / 1000L) {
                        action = 2;
                    }
                    switch (action) {
                        case 1: // level clear
                            // A finished game leaves no save record behind, whether it was won or
                            // lost.
                            deleteRecord("qlines.save");
                            // Clearing the highest unlocked level unlocks the next one, except at
                            // level 24, and the new maximum is stored with saveOptions.
                            if (levelIndex == maxLevel && levelIndex != 24) {
                                maxLevel++;
                                saveOptions();
                            }
                            if (levelIndex == -42) {
                                changeScreen(18);
                                break;
                            }
                            if (levelIndex == 24) {
                                changeScreen(21);
                                break;
                            }
                            changeScreen(19);
                            break;
                        case 2: // game over
                            deleteRecord("qlines.save");
                            // The -42 mode goes to screen 18 on a loss as well as on a win.
                            if (levelIndex == -42) {
                                changeScreen(18);
                                break;
                            }
                            changeScreen(20);
                            // currentLevel records the level just lost.
                            currentLevel = levelIndex;
                            break;
                        default:
                            break;
                    }
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The shared animation tick advances at most once per frame and only after 90 ms,
                // wrapping at 1000; the stage 5 colour pick below reads it.
                if (lastTick + 90L < currentTimeMillis) {
                    AnimSprite.tick = (AnimSprite.tick + 1) % 1000;
                    lastTick = currentTimeMillis;
                }
                // The left soft key saves a game in progress and leaves for screen 0, in any
                // state.
                if (keyStates[KEY_LEFT_SOFT]) {
                    if (playing) {
                        saveGame();
                    }
                    keyStates[KEY_LEFT_SOFT] = false;
                    changeScreen(0);
                } else if (state != 1) {
                    // Any held key counts as input and postpones the idle hint.
                    for (int key = 0; key < keyStates.length; key++) {
                        if (keyStates[key]) {
                            lastInputTime = currentTimeMillis;
                            break;
                        }
                    }
                    if (state == 0) {
                        // Only one cursor key is handled per frame, and the cursor wraps from one
                        // edge to the other. Left and right change the first index, which is drawn
                        // as the horizontal position.
                        if (keyStates[KEY_LEFT]) {
                            if (cursorX > 0) {
                                cursorX--;
                            }
                            else {
                                cursorX = 9;
                            }
                            keyStates[KEY_LEFT] = false;
                        }
                        else if (keyStates[KEY_RIGHT]) {
                            if (cursorX < 9) {
                                cursorX++;
                            }
                            else {
                                cursorX = 0;
                            }
                            keyStates[KEY_RIGHT] = false;
                        }
                        else if (keyStates[KEY_UP]) {
                            if (cursorY > 0) {
                                cursorY--;
                            }
                            else {
                                cursorY = 9;
                            }
                            keyStates[KEY_UP] = false;
                        }
                        else if (keyStates[KEY_DOWN]) {
                            if (cursorY < 9) {
                                cursorY++;
                            }
                            else {
                                cursorY = 0;
                            }
                            keyStates[KEY_DOWN] = false;
                        }
                        else if (keyStates[KEY_FIRE]) {
                            // Both branches handle fire the same way, except that with a special
                            // piece selected, pressing fire on that piece itself starts state 1
                            // without a path, which sets it off where it stands.
                            if (!specialSelected) {
                                // Fire on an occupied cell with nothing selected selects it; fire
                                // on an empty cell with nothing selected does nothing.
                                if (selectedX == -1 && grid[cursorX][cursorY].kind != 0) {
                                    selectedX = cursorX;
                                    selectedY = cursorY;
                                    grid[selectedX][selectedY].armed = true;
                                    // Stages 0 and 3 move like plain pieces; any other stage is
                                    // treated as special.
                                    if (grid[selectedX][selectedY].stage != 0
                                            && grid[selectedX][selectedY].stage != 3) {
                                        specialSelected = true;
                                    }
                                    else {
                                        specialSelected = false;
                                    }
                                    // A stage 5 piece is set off the moment it is selected: it
                                    // takes a colour from the tick, is marked pending and is
                                    // evaluated at once, without moving.
                                    if (grid[selectedX][selectedY].stage == 5) {
                                        // the colour is taken from the animation tick
                                        short pick = (short)((AnimSprite.tick % 18));
                                        // tick % 18 is mapped into 1..18, and each group of three
                                        // values gives one kind. Example: tick 7 gives pick 7, (7
                                        // - 1) / 3 = 2 and kind 3; tick 18 gives pick 18, (18 - 1)
                                        // / 3 = 5 and kind 1.
                                        if (pick == 0) {
                                            pick = 18;
                                        }
                                        switch ((pick - 1) / 3) {
                                            case 0:
                                                grid[selectedX][selectedY].kind = 4;
                                                break;
                                            case 1:
                                                grid[selectedX][selectedY].kind = 5;
                                                break;
                                            case 2:
                                                grid[selectedX][selectedY].kind = 3;
                                                break;
                                            case 3:
                                                grid[selectedX][selectedY].kind = 6;
                                                break;
                                            case 4:
                                                grid[selectedX][selectedY].kind = 2;
                                                break;
                                            case 5:
                                                grid[selectedX][selectedY].kind = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        grid[selectedX][selectedY].pending = true;
                                        // The selection is cleared before the evaluation, and
                                        // evaluateBoard clears the armed mark.
                                        selectedX = selectedY = -1;
                                        // A pending stage 5 piece always counts, so this call
                                        // leads to state 2.
                                        if (evaluateBoard()) {
                                            dirty = false;
                                            AnimSprite.tick = 0;
                                            state = 2;
                                        }
                                    }
                                }
                                else if (selectedX != -1) {
                                    // A move is allowed only onto an empty cell that can be
                                    // reached through empty cells; if findPath fails, nothing
                                    // changes and the piece stays selected.
                                    if (grid[cursorX][cursorY].kind == 0) {
                                        if (findPath(selectedX, selectedY, cursorX, cursorY)) {
                                            grid[selectedX][selectedY].armed = false;
                                            // animStep 10 together with direction 0 makes the
                                            // first state 1 frame choose the first step without
                                            // moving.
                                            state = 1;
                                            animStep = 10;
                                            moveDirection = 0;
                                        }
                                    }
                                    else {
                                        // Fire on another occupied cell moves the selection there,
                                        // with the same stage checks as a fresh selection.
                                        grid[selectedX][selectedY].armed = false;
                                        selectedX = cursorX;
                                        selectedY = cursorY;
                                        grid[selectedX][selectedY].armed = true;
                                        if (grid[selectedX][selectedY].stage != 0
                                                && grid[selectedX][selectedY].stage != 3) {
                                            specialSelected = true;
                                        }
                                        else {
                                            specialSelected = false;
                                        }
                                        if (grid[selectedX][selectedY].stage == 5) {
                                            short pick = (short)((AnimSprite.tick % 18));
                                            if (pick == 0) {
                                                pick = 18;
                                            }
                                            switch ((pick - 1) / 3) {
                                                case 0:
                                                    grid[selectedX][selectedY].kind = 4;
                                                    break;
                                                case 1:
                                                    grid[selectedX][selectedY].kind = 5;
                                                    break;
                                                case 2:
                                                    grid[selectedX][selectedY].kind = 3;
                                                    break;
                                                case 3:
                                                    grid[selectedX][selectedY].kind = 6;
                                                    break;
                                                case 4:
                                                    grid[selectedX][selectedY].kind = 2;
                                                    break;
                                                case 5:
                                                    grid[selectedX][selectedY].kind = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            grid[selectedX][selectedY].pending = true;
                                            selectedX = selectedY = -1;
                                            if (evaluateBoard()) {
                                                dirty = false;
                                                AnimSprite.tick = 0;
                                                state = 2;
                                            }
                                        }
                                    }
                                }
                                // Fire is consumed whether or not it did anything.
                                keyStates[KEY_FIRE] = false;
                            } else {
                                if (selectedX == -1 && grid[cursorX][cursorY].kind != 0) {
                                    selectedX = cursorX;
                                    selectedY = cursorY;
                                    grid[selectedX][selectedY].armed = true;
                                    if (grid[selectedX][selectedY].stage != 0
                                            && grid[selectedX][selectedY].stage != 3) {
                                        specialSelected = true;
                                    }
                                    else {
                                        specialSelected = false;
                                    }
                                    if (grid[selectedX][selectedY].stage == 5) {
                                        short pick = (short)((AnimSprite.tick % 18));
                                        if (pick == 0) {
                                            pick = 18;
                                        }
                                        switch ((pick - 1) / 3) {
                                            case 0:
                                                grid[selectedX][selectedY].kind = 4;
                                                break;
                                            case 1:
                                                grid[selectedX][selectedY].kind = 5;
                                                break;
                                            case 2:
                                                grid[selectedX][selectedY].kind = 3;
                                                break;
                                            case 3:
                                                grid[selectedX][selectedY].kind = 6;
                                                break;
                                            case 4:
                                                grid[selectedX][selectedY].kind = 2;
                                                break;
                                            case 5:
                                                grid[selectedX][selectedY].kind = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        grid[selectedX][selectedY].pending = true;
                                        selectedX = selectedY = -1;
                                        if (evaluateBoard()) {
                                            dirty = false;
                                            AnimSprite.tick = 0;
                                            state = 2;
                                        }
                                    }
                                }
                                else if (selectedX != -1) {
                                    // Fire on the selected special piece itself enters state 1
                                    // with no path marked: the first frame finds the piece already
                                    // at the cursor and sets it off there.
                                    if (cursorX == selectedX && cursorY == selectedY) {
                                        grid[selectedX][selectedY].armed = false;
                                        state = 1;
                                        moveDirection = 0;
                                        animStep = 10;
                                    }
                                    else if (grid[cursorX][cursorY].kind == 0) {
                                        if (findPath(selectedX, selectedY, cursorX, cursorY)) {
                                            grid[selectedX][selectedY].armed = false;
                                            state = 1;
                                            moveDirection = 0;
                                            animStep = 10;
                                        }
                                    }
                                    else {
                                        grid[selectedX][selectedY].armed = false;
                                        selectedX = cursorX;
                                        selectedY = cursorY;
                                        grid[selectedX][selectedY].armed = true;
                                        if (grid[selectedX][selectedY].stage != 0
                                                && grid[selectedX][selectedY].stage != 3) {
                                            specialSelected = true;
                                        }
                                        else {
                                            specialSelected = false;
                                        }
                                        if (grid[selectedX][selectedY].stage == 5) {
                                            short pick = (short)((AnimSprite.tick % 18));
                                            if (pick == 0) {
                                                pick = 18;
                                            }
                                            switch ((pick - 1) / 3) {
                                                case 0:
                                                    grid[selectedX][selectedY].kind = 4;
                                                    break;
                                                case 1:
                                                    grid[selectedX][selectedY].kind = 5;
                                                    break;
                                                case 2:
                                                    grid[selectedX][selectedY].kind = 3;
                                                    break;
                                                case 3:
                                                    grid[selectedX][selectedY].kind = 6;
                                                    break;
                                                case 4:
                                                    grid[selectedX][selectedY].kind = 2;
                                                    break;
                                                case 5:
                                                    grid[selectedX][selectedY].kind = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            grid[selectedX][selectedY].pending = true;
                                            selectedX = selectedY = -1;
                                            if (evaluateBoard()) {
                                                dirty = false;
                                                AnimSprite.tick = 0;
                                                state = 2;
                                            }
                                        }
                                    }
                                }
                                keyStates[KEY_FIRE] = false;
                            }
                        }
                    }
                }
            }

            // The pause view shows only text id 42 in the centre and one corner sprite; the board
            // is not drawn.
            if (!playing) {
                SpriteSheet.drawTextId(graphics, 42, screenWidth / 2, screenHeight / 2, 5);
                AnimSprite.drawSub(graphics, 93, screenWidth, screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM, clipRect, false);
                return;
            }
            AnimSprite.drawFrames(graphics, 0, 0, 0, false, new int[] {
                    0, 0, screenWidth, screenHeight
            });
            // Without a time limit the clock shows elapsed time with the score digit set; with a
            // limit it shows the remaining time with the timer digit set. Seconds are drawn as two
            // digits right-aligned at x 46, and minutes with at least one digit right-aligned at x
            // 31.
            if (timeLimit == 0) {
                long seconds = (System.currentTimeMillis() - startTime) / 1000L;
                AnimSprite.drawSub(graphics, 89, 4, 4, Graphics.TOP | Graphics.LEFT,
                        clipRect, false);
                drawScoreDigits(graphics, seconds % 60L, 2 * 23, 2);
                AnimSprite.drawSub(graphics, 77, 34, 4, Graphics.TOP | Graphics.RIGHT, clipRect, false);
                drawScoreDigits(graphics, seconds / 60L, 31, 1);
            }
            else {
                long seconds = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
                AnimSprite.drawSub(graphics, 89, 4, 4, Graphics.TOP | Graphics.LEFT,
                        clipRect, false);
                drawTimerDigits(graphics, seconds % 60L, 2 * 23, 2);
                AnimSprite.drawSub(graphics, 77, 34, 4, Graphics.TOP | Graphics.RIGHT, clipRect, false);
                drawTimerDigits(graphics, seconds / 60L, 31, 1);
            }
            // The right-hand number is the total score or, with a target, the points still needed,
            // which never drop below zero.
            if (targetScore == 0) {
                drawScoreDigits(graphics, totalScore, 124, 1);
            }
            else {
                long remainingPoints = totalScore >= targetScore ? 0L : targetScore - totalScore;
                drawTimerDigits(graphics, remainingPoints, 124, 1);
            }
            switch (state) {
                case 0: {
                    // Queued cells are drawn as well as occupied ones, so upcoming pieces can be
                    // seen before they land.
                    for (short row = 0; row < 10; row++) {
                        for (short col = 0; col < 10; col++) {
                            if (grid[row][col].queued || grid[row][col].kind != 0) {
                                grid[row][col].draw(graphics, 19 + (row * 10), 26 + (col * 10));
                            }
                        }
                    }
                    AnimSprite.drawAnimTimed(graphics, 12, 19 + cursorX * 10,
                            26 + cursorY * 10, 0, 1, false, clipRect);
                    long currentTimeMillis = System.currentTimeMillis();
                    // after a while without input, a random piece is animated as a hint
                    if (lastInputTime + 5000L <= currentTimeMillis && lastHintTime + 2000L <= currentTimeMillis && pieceCount > 0) {
                        lastHintTime = currentTimeMillis;
                        short row = randomBelow(10);
                        short col = randomBelow(10);
                        while (grid[row][col].kind == 0) {
                            row = randomBelow(10);
                            col = randomBelow(10);
                        }
                        grid[row][col].showHint();
                    }
                    break;
                }
                case 1: {
                    // the selected piece walks the marked path, one cell every 10 steps
                    if (animStep >= 10) {
                        switch (moveDirection) {
                            case 1:
                                // moveTo is handed the neighbour along the path, and the cell left
                                // behind gets distance -1 so that it is never chosen again.
                                grid[selectedX][selectedY].moveTo(grid[selectedX][selectedY - 1]);
                                grid[selectedX][selectedY].distance = -1;
                                selectedY--;
                                break;
                            case 2:
                                grid[selectedX][selectedY].moveTo(grid[selectedX][selectedY + 1]);
                                grid[selectedX][selectedY].distance = -1;
                                selectedY++;
                                break;
                            case 3:
                                grid[selectedX][selectedY].moveTo(grid[selectedX - 1][selectedY]);
                                grid[selectedX][selectedY].distance = -1;
                                selectedX--;
                                break;
                            case 4:
                                grid[selectedX][selectedY].moveTo(grid[selectedX + 1][selectedY]);
                                grid[selectedX][selectedY].distance = -1;
                                selectedX++;
                                break;
                            default:
                                break;
                        }
                        grid[selectedX][selectedY].draw(graphics, 19 + selectedX * 10, 26 + selectedY * 10, true);
                        // Arrival is checked before a new direction is chosen, so the walk ends on
                        // the target cell.
                        if (selectedX == cursorX && selectedY == cursorY) {
                            if (specialSelected) {
                                // A special piece is set off where it lands; for stages 1, 2 and 4
                                // the pending piece itself counts, so the evaluation returns true.
                                grid[selectedX][selectedY].pending = true;
                                if (evaluateBoard()) {
                                    dirty = false;
                                    AnimSprite.tick = 0;
                                    state = 2;
                                }
                            }
                            else {
                                // A plain move that completes a line leads to the clear and brings
                                // no new pieces; one that completes nothing brings new pieces in
                                // state 4.
                                if (evaluateBoard()) {
                                    dirty = false;
                                    AnimSprite.tick = 0;
                                    state = 2;
                                }
                                else {
                                    // If the piece landed on a queued cell, the queued piece is
                                    // queued again on another free, unqueued cell with the same
                                    // next kind and stage.
                                    if (grid[selectedX][selectedY].queued) {
                                        grid[selectedX][selectedY].queued = false;
                                        short row = randomBelow(10);
                                        short col = randomBelow(10);
                                        while (grid[row][col].kind != 0 || grid[row][col].queued) {
                                            row = randomBelow(10);
                                            col = randomBelow(10);
                                        }
                                        grid[row][col].queue(grid[selectedX][selectedY].nextKind(), grid[selectedX][selectedY].nextStage());
                                    }
                                    state = 4;
                                    AnimSprite.tick = 0;
                                    dirty = false;
                                }
                            }
                            // After arrival the board is redrawn in full and the rest of the
                            // walking code is skipped for this frame.
                            selectedX = selectedY = -1;
                            for (short row = 0; row < 10; row++) {
                                for (short col = 0; col < 10; col++) {
                                    if (grid[row][col].queued || grid[row][col].kind != 0) {
                                        grid[row][col].draw(graphics, 19 + (row * 10), 26 + (col * 10));
                                    }
                                }
                            }
                            break;
                        }
                        // Directions are tried in the order second index down, second index up,
                        // first index down, first index up. Only the next path cell carries -42
                        // beside the piece, because visited cells were reset to -1 and a shortest
                        // path never touches itself.
                        if (selectedY > 0 && grid[selectedX][selectedY - 1].distance == -42) {
                            moveDirection = 1;
                        }
                        else if (selectedY < 9 && grid[selectedX][selectedY + 1].distance == -42) {
                            moveDirection = 2;
                        }
                        else if (selectedX > 0 && grid[selectedX - 1][selectedY].distance == -42) {
                            moveDirection = 3;
                        }
                        else if (selectedX < 9 && grid[selectedX + 1][selectedY].distance == -42) {
                            moveDirection = 4;
                        }
                        animStep = 0;
                    }
                    // Every other piece is drawn in place first, and the walking piece is drawn
                    // last so it appears on top.
                    for (short row = 0; row < 10; row++) {
                        for (short col = 0; col < 10; col++) {
                            if (row != selectedX || col != selectedY) {
                                if (grid[row][col].queued || grid[row][col].kind != 0) {
                                    grid[row][col].draw(graphics, 19 + (row * 10), 26 + (col * 10));
                                }
                            }
                        }
                    }
                    // animStep is 0 at this point, so the walking piece is drawn on its cell
                    // without an offset.
                    switch (moveDirection) {
                        case 1:
                            grid[selectedX][selectedY].draw(graphics, 19 + selectedX * 10,
                                    26 + selectedY * 10 - animStep, true);
                            break;
                        case 2:
                            grid[selectedX][selectedY].draw(graphics, 19 + selectedX * 10,
                                    26 + selectedY * 10 + animStep, true);
                            break;
                        case 3:
                            grid[selectedX][selectedY].draw(graphics, 19 + (selectedX * 10) - animStep,
                                    26 + (selectedY * 10), true);
                            break;
                        case 4:
                            grid[selectedX][selectedY].draw(graphics, 19 + (selectedX * 10) + animStep,
                                    26 + (selectedY * 10), true);
                            break;
                        default:
                            break;
                    }
                    animStep += 10;
                    break;
                }
                case 2: {
                    // taken pieces vanish, then they are removed from the board
                    if (dirty) {
                        // The idle timers restart so that no hint shows right after a clear.
                        lastHintTime = lastInputTime = System.currentTimeMillis();
                        animStep = 0;
                        for (short row = 0; row < 10; row++) {
                            for (short col = 0; col < 10; col++) {
                                if (grid[row][col].pending) {
                                    grid[row][col].pending = false;
                                    grid[row][col].kind = 0;
                                    grid[row][col].stage = 0;
                                    pieceCount--;
                                }
                            }
                        }
                        // After the clear, a stage 4 recolour asks for another evaluation, which
                        // may start a new clear. Otherwise, if the move used a special piece, new
                        // pieces follow in state 4; if not, play returns to state 0 with no new
                        // pieces.
                        state = 0;
                        if (needsRecheck) {
                            if (evaluateBoard()) {
                                dirty = false;
                                AnimSprite.tick = 0;
                                state = 2;
                            }
                            needsRecheck = false;
                        }
                        else if (specialSelected) {
                            state = 4;
                            AnimSprite.tick = 0;
                            dirty = false;
                        }
                        for (short row = 0; row < 10; row++) {
                            for (short col = 0; col < 10; col++) {
                                if (grid[row][col].queued || grid[row][col].kind != 0) {
                                    grid[row][col].draw(graphics, 19 + (row * 10), 26 + (col * 10));
                                }
                            }
                        }
                        break;
                    }
                    // First phase: dirty is set and then cleared again if any taken piece still
                    // has something to draw, so it stays true only on the frame in which every
                    // vanish animation is done.
                    dirty = true;
                    for (short row = 0; row < 10; row++) {
                        for (short col = 0; col < 10; col++) {
                            if (!grid[row][col].pending) {
                                if (grid[row][col].kind != 0 || grid[row][col].queued) {
                                    grid[row][col].draw(graphics, 19 + (row * 10), 26 + (col * 10));
                                }
                            }
                            else if (grid[row][col].kind != 0) {
                                if (!(grid[row][col].drawIfVisible(graphics, 19 + (row * 10), 26 + (col * 10)))) {
                                    continue;
                                }
                                dirty = false;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // queued pieces appear, then new ones are queued
                    if (dirty && AnimSprite.isFinished(lastAppearAnim, 0)) {
                        for (short row = 0; row < 10; row++) {
                            for (short col = 0; col < 10; col++) {
                                if (grid[row][col].queued) {
                                    // Each queued cell becomes a real piece and is counted in
                                    // pieceCount.
                                    grid[row][col].advanceNext();
                                    pieceCount++;
                                }
                            }
                        }
                        // New pieces are queued for the next turn, as many as there are free
                        // cells, up to 3, so placePieces always finds a free cell. Example: 98
                        // pieces leave 2 free cells, so 2 are queued; at 100 none are.
                        if (pieceCount < 98) {
                            placePieces((short)3);
                        }
                        else if (pieceCount == 98) {
                            placePieces((short)2);
                        }
                        else if (pieceCount == 99) {
                            placePieces((short)1);
                        }
                        // Landed pieces can complete lines themselves, which starts a clear
                        // straight away.
                        if (evaluateBoard()) {
                            dirty = false;
                            AnimSprite.tick = 0;
                            state = 2;
                        }
                        else {
                            state = 0;
                        }
                        for (short row = 0; row < 10; row++) {
                            for (short col = 0; col < 10; col++) {
                                if (grid[row][col].queued || grid[row][col].kind != 0) {
                                    grid[row][col].draw(graphics, 19 + (row * 10), 26 + (col * 10));
                                }
                            }
                        }
                        break;
                    }
                    // First phase: each queued cell shows an appear animation chosen by the kind
                    // it will become, and the rest of the board is drawn as usual.
                    for (short row = 0; row < 10; row++) {
                        for (short col = 0; col < 10; col++) {
                            if (grid[row][col].queued) {
                                short kind = grid[row][col].nextKind();
                                hasAppearAnim = true;
                                // Kinds 1 to 6 map to animations 5, 0, 1, 3, 2 and 4; any other
                                // kind draws no animation.
                                switch (kind) {
                                    case 1:
                                        appearAnim = 5;
                                        break;
                                    case 2:
                                        appearAnim = 0;
                                        break;
                                    case 3:
                                        appearAnim = 1;
                                        break;
                                    case 4:
                                        appearAnim = 3;
                                        break;
                                    case 5:
                                        appearAnim = 2;
                                        break;
                                    case 6:
                                        appearAnim = 4;
                                        break;
                                    default:
                                        hasAppearAnim = false;
                                        break;
                                }
                                if (hasAppearAnim) {
                                    AnimSprite.drawAnimSimple(graphics, appearAnim, 19 + row * 10,
                                            26 + col * 10, 0, false, clipRect);
                                    // Only the first animation drawn in the frame is remembered,
                                    // and its end is what releases the landing.
                                    if (!dirty) {
                                        dirty = true;
                                        lastAppearAnim = appearAnim;
                                    }
                                }
                            }
                            else if (grid[row][col].kind != 0) {
                                grid[row][col].draw(graphics, 19 + row * 10, 26 + col * 10);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Two sprites anchored at the bottom corners are drawn on top of every playing frame.
            AnimSprite.drawSub(graphics, 94, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM,
                    clipRect, false);
            AnimSprite.drawSub(graphics, 92, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM,
                    clipRect, false);
            return;
        }
        catch (Throwable ex) {
            return;
        }
    }

    /**
     * Only step 1 does any work: it loads the sprite set named ch, and a failure is printed while
     * loading goes on.
     */
    public final void loadStep(int step) {
        switch (step) {
            default:
                break;
            case 0:
                break;
            case 1:
                try {
                    AnimSprite.load("ch");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Resets everything for a new game at the given level and lays out the opening board: five
     * pieces are placed directly and three more are queued, so the next arrivals are visible from
     * the start. It creates grid, so it must run before paintGame draws a game.
     */
    public final void startGame(int level) {
        // Starting value of lastPieceType for this game; later evaluations keep whatever value was
        // last set.
        lastPieceType = 2;
        long currentTimeMillis = System.currentTimeMillis();
        startTime = currentTimeMillis;
        lastInputTime = currentTimeMillis;
        lastHintTime = currentTimeMillis;
        totalScore = 0;
        grid = new Actor[10][10];
        cursorY = 0;
        cursorX = 0;
        pieceCount = 0;
        GameScreen.levelIndex = level;
        switch (level) {
            default:
                // Any other level reads one row of levelSpec: line length, special chance, forced
                // stage, time limit in seconds and target score.
                lineLength = levelSpec[level][0];
                specialChance = levelSpec[level][1];
                forcedType = levelSpec[level][2];
                timeLimit = levelSpec[level][3];
                targetScore = levelSpec[level][4];
                break;
            // Level -42 builds its settings from lineLengthChoice: choice 0 gives lines of 4 with
            // a 40% special chance, choice 1 gives lines of 5 with 20%, and choice 2 gives lines
            // of 6 with 13% through integer division. A specialChance of -1 is left as it is.
            case -42:
                forcedType = 0;
                if (specialChance != -1) {
                    specialChance = 40 / (1 + lineLengthChoice);
                }
                lineLength = 4 + lineLengthChoice;
                timeLimit = 0;
                targetScore = 0;
        }
        cursorX = 0;
        cursorY = 0;
        state = 0;
        // Every cell gets its own empty Actor, with kind 0 and stage 0.
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                grid[row][col] = new Actor((short) 0, (short) 0);
            }
        }
        int idx = 0;
        // The five opening pieces are placed at once rather than queued, using the same kind and
        // stage rolls as placePieces.
        while (idx < 5) {
            short row = randomBelow(10);
            short col = randomBelow(10);
            while (grid[row][col].kind != 0) {
                row = randomBelow(10);
                col = randomBelow(10);
            }
            grid[row][col].kind = (short)(randomBelow(pieceKinds) + 1);
            short stage;
            if (randomBelow(100) < specialChance) {
                if (forcedType != 0) {
                    stage = (short)forcedType;
                }
                else {
                    stage = (short)(randomBelow(5) + 1);
                }
                if (stage == 5 && randomBelow(100) > 25) {
                    stage = 0;
                }
            }
            else {
                stage = 0;
            }
            grid[row][col].stage = stage;
            idx++;
        }
        // pieceCount matches the five pieces just placed; the three queued by placePieces are
        // counted only when they land.
        pieceCount = 5;
        placePieces((short)3);
        state = 0;
        playing = true;
        // The board image in AnimSprite.images[1] depends on the line length. Lengths outside 4 to
        // 7 keep the image already loaded, and a failed load is printed and ignored.
        switch (lineLength) {
            default:
                break;
            case 4:
                try {
                    AnimSprite.images[1] = Image.createImage("/1.png");
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 5:
                try {
                    AnimSprite.images[1] = Image.createImage("/1b.png");
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 6:
                try {
                    AnimSprite.images[1] = Image.createImage("/1c.png");
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 7:
                try {
                    AnimSprite.images[1] = Image.createImage("/1d.png");
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    public final void onPause() {
        saveGame();
    }

    /**
     * Restarts the idle timers so that no hint shows at once, leaves the pause view and reloads
     * the saved game.
     */
    public final void onResume() {
        lastHintTime = lastInputTime = System.currentTimeMillis();
        playing = true;
        loadGame();
    }

    /**
     * Draws value from right to left starting at x, one right-aligned digit sprite per decimal
     * digit, 6 pixels apart. It keeps drawing until the value is used up and at least digits
     * digits have been drawn, padding with zeros. Example: value 7 with digits 2 draws 7 at x and
     * 0 at x - 6, showing 07; value 0 with digits 1 shows 0; value 1234 with digits 1 shows all
     * four digits.
     */
    private void drawScoreDigits(Graphics graphics, long value, int x, int digits) {
        while (!(value == 0L && digits <= 0)) {
            // Digits 0 to 9 map in order to sprites 67 to 76; a negative remainder, which comes
            // from a negative value, matches no case and draws nothing.
            switch ((int)(value % 10L)) {
                case 0:
                    AnimSprite.drawSub(graphics, 67, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 1:
                    AnimSprite.drawSub(graphics, 68, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 2:
                    AnimSprite.drawSub(graphics, 69, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 3:
                    AnimSprite.drawSub(graphics, 70, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 4:
                    AnimSprite.drawSub(graphics, 71, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 5:
                    AnimSprite.drawSub(graphics, 72, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 6:
                    AnimSprite.drawSub(graphics, 73, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 7:
                    AnimSprite.drawSub(graphics, 74, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 8:
                    AnimSprite.drawSub(graphics, 75, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 9:
                    AnimSprite.drawSub(graphics, 76, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                default:
                    break;
            }
            digits--;
            value /= 10L;
            x -= 6;
        }
    }

    /**
     * Same layout and padding as drawScoreDigits, using the timer digit set, sprites 78 to 87.
     */
    private void drawTimerDigits(Graphics graphics, long value, int x, int digits) {
        while (!(value == 0L && digits <= 0)) {
            switch ((int)(value % 10L)) {
                case 0:
                    AnimSprite.drawSub(graphics, 78, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 1:
                    AnimSprite.drawSub(graphics, 79, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 2:
                    AnimSprite.drawSub(graphics, 80, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 3:
                    AnimSprite.drawSub(graphics, 81, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 4:
                    AnimSprite.drawSub(graphics, 82, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 5:
                    AnimSprite.drawSub(graphics, 83, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 6:
                    AnimSprite.drawSub(graphics, 84, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 7:
                    AnimSprite.drawSub(graphics, 85, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 8:
                    AnimSprite.drawSub(graphics, 86, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                case 9:
                    AnimSprite.drawSub(graphics, 87, x, 4, Graphics.TOP | Graphics.RIGHT,
                            clipRect, false);
                    break;
                default:
                    break;
            }
            digits--;
            value /= 10L;
            x -= 6;
        }
    }
}
