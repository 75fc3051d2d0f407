/*
 * Runs a memory game on a 3×3 grid of glyph cells: each round some glyphs are marked as targets
 * and drawn on a framed board image, and the player must pick those same glyphs among the nine
 * cells. update drives a state machine (initialize, gameplay, round result, new-round banner,
 * scoreboard) in which a change is requested through nextState and applied at the start of the
 * next update, and paint draws nothing while one is pending. In untimed levels the board image and
 * the grid are visible together from the start. In timed levels the board is shown alone with a
 * countdown, and the grid appears once the time limit has passed. handleKey moves a cursor and
 * toggles selections, and reaching the required count scores the round; release frees the arrays
 * and the images loaded during initialization.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoryMatchScreen {

    /**
     * State codes in the order a run passes through them; -1 in state or nextState means none.
     */
    private static final int STATE_INITIALIZING = 0;
    private static final int STATE_GAMEPLAY = 1;
    private static final int STATE_ROUND_RESULT = 2;
    private static final int STATE_NEW_ROUND = 3;
    private static final int STATE_SCOREBOARD = 4;
    /**
     * Source rectangles {x, y, width, height} in IMG_CADRE_MOYEN: entry 0 is the 3-pixel end piece
     * drawn at both edges of the board image, and entry 1 is the 17-pixel middle piece repeated
     * between them.
     */
    private static final int[][] BOARD_REGIONS = {{0, 0, 3, 73}, {4, 0, 17, 73}};
    /**
     * {x, y, width} of each glyph in the letter sheets, with rows starting at y 0, 23 and 46;
     * every glyph is drawn 21 pixels high, and the glyph value stored in cellData[i][2] indexes
     * this table for both the black and the white sheet.
     */
    private static final short[][] GLYPH_REGIONS = {{0, 0, 15}, {15, 0, 13}, {28, 0, 16}, {44, 0, 14}, {58, 0, 13}, {71, 0, 12},
            {83, 0, 17}, {100, 0, 14}, {115, 0, 2}, {117, 0, 9}, {127, 0, 13}, {140, 0, 11}, {151, 0, 17},
            {0, 23, 14}, {14, 23, 17}, {31, 23, 13}, {44, 23, 17}, {61, 23, 14}, {76, 23, 14}, {90, 23, 14}, {104, 23, 14},
            {118, 23, 15}, {134, 23, 20}, {155, 23, 14},
            {0, 46, 16}, {16, 46, 14}, {30, 46, 12}, {42, 46, 6}, {48, 46, 12}, {60, 46, 12}, {72, 46, 12}, {84, 46, 12},
            {96, 46, 12}, {108, 46, 12}, {120, 46, 12}, {132, 46, 12}};
    /**
     * Glyph set 0 uses only the first 26 regions. Set 1 uses all of them.
     */
    private final static byte[] GLYPH_SET_SIZES = new byte[]{26, (byte) GLYPH_REGIONS.length};

    // Per difficulty index: glyphs to select, time limit in seconds, glyph set index
    private static final byte[][] LEVEL_CONFIG = new byte[][]{
            {2, 0, 0},
            {2, 0, 0},
            {3, 0, 0},
            {3, 0, 0},
            {3, 0, 0},
            {3, 0, 1},
            {4, 0, 1},
            {4, 0, 1},
            {4, 0, 1},
            {4, 0, 1},
            {2, 3, 0},
            {2, 3, 0},
            {3, 3, 0},
            {3, 3, 0},
            {3, 3, 0},
            {3, 2, 1},
            {4, 2, 1},
            {4, 2, 1},
            {4, 2, 1},
            {4, 2, 1}
    };
    private GameCanvas canvas;
    /**
     * Current state; it stays -1 until the first update applies nextState.
     */
    private int state = -1;
    /**
     * A state change requested by update or handleKey, applied at the start of the next update;
     * paint skips all drawing while it is set.
     */
    private int nextState = -1;
    /**
     * Shared scratch slots used as loop counters and temporaries by paintBoard, update and
     * handleKey; each call sets a slot before reading it.
     */
    private int[] regScratch = new int[5];
    private Graphics regGraphics;
    /**
     * Mode 1 plays rounds 10 to 19, which use the timed rows of LEVEL_CONFIG; any other value
     * starts at round 0.
     */
    private int mode = 0;
    /**
     * Absolute round number, 0 to 9 in mode 0 and 10 to 19 in mode 1; the run ends after round 9
     * or round 19.
     */
    private int regCurrentRound = 0;
    /**
     * Row of LEVEL_CONFIG in use, -1 until the first setRound. It rises by one only after a passed
     * round, together with the round number, so it never exceeds regCurrentRound and stays within
     * the mode's ten rows.
     */
    private int regDifficultyIndex = -1;
    /**
     * Set by the pause key and cleared in update once screen 28 is no longer current.
     */
    private boolean regPauseRequested = false;
    /**
     * Milliseconds since the current phase began: the memorize countdown in timed gameplay, then
     * the 2 s result display. It is reset on entering the result and new-round states, and the
     * banner does not advance it, so each round starts at 0.
     */
    private long regRoundElapsedMs = 0;
    /**
     * Used twice: as the retry flag while target offsets are chosen on entering gameplay, then as
     * the round outcome from the completed selection until the next round starts.
     */
    private boolean regCheckPassed;
    /**
     * Vertical distance between grid rows, used as the side of the square particle area centred on
     * a correctly picked cell.
     */
    private short regCellViewSide;
    private boolean regParticlesPending;
    /**
     * A third of the height left in the canvas area after the grid and the 73-pixel board are
     * stacked; it sets the board's gap from the top bound and the grid's gap from the bottom
     * bound.
     */
    private short regBoardOffset;
    /**
     * Distance from the top row's y to the bottom row's y, plus one tile height taken from
     * barPieces[0][3].
     */
    private short regGridHeight;
    private short regVerticalOffset;
    /**
     * Sized for the largest glyph set, the second entry of GLYPH_SET_SIZES.
     */
    private byte[] permutationIndices = new byte[GLYPH_SET_SIZES[1]];
    /**
     * True while the grid glyphs are shown and keys other than pause are handled; timed levels
     * start false and switch to true when the time limit passes.
     */
    private boolean revealed;
    /**
     * Offscreen image redrawn at the start of each round with the frame and the target glyphs in
     * black.
     */
    private Image regBoardImage;
    /**
     * Halved pixel offsets {dx, dy} in -4..4 for up to four target glyphs on the board image; the
     * slots keep their values between rounds.
     */
    private byte[][] jitterSlots = new byte[4][2];
    // Per cell: x, y, glyph index, selected flag, target flag
    private int[][] cellData;
    /**
     * Highlighted cell 0 to 8, in row-major order with three cells per row.
     */
    private byte cursor;
    private byte regSelectedCount;
    private short glyphsToSelect;
    private short timeLimitSeconds;
    private short glyphSetIndex;
    /**
     * True when the board image is drawn above the grid: from the start in untimed levels, and
     * from the completed selection onward in timed ones.
     */
    private boolean regBoardWithGrid;
    /**
     * One-shot repaint requests, each cleared by paint after it draws that part.
     */
    private boolean regBoardDirty = false;
    private boolean regHudDirty = false;
    private boolean regStatusBarDirty = false;
    /**
     * Sum of correctly picked targets over the run, rescaled to 0 to 100 on entering the
     * scoreboard.
     */
    private int regScore = 0;

    /**
     * Only stores its arguments and stops sound. Setup waits for the first update, which runs
     * STATE_INITIALIZING because nextState is 0.
     */
    public MemoryMatchScreen(GameCanvas canvas, int mode) {
        this.canvas = canvas;
        this.nextState = 0;
        this.mode = mode;
        GameUtil.stopSound();
    }

    /**
     * Draws only what the dirty flags request, except in the result and banner states, which
     * redraw the floor and their content on every call.
     */
    public final void paint(Graphics graphics) {
        if (this.nextState != -1)
            return;
        // A full redraw, requested for example after the pause menu, also marks the board dirty so
        // the gameplay branch below repaints it.
        if (this.canvas.dirty) {
            GameCanvas.clipFull(graphics);
            paintHud(graphics);
            this.canvas.dirty = false;
            this.regBoardDirty = true;
        }
        if (this.regHudDirty) {
            paintHud(graphics);
            this.regHudDirty = false;
        }
        if (this.regStatusBarDirty) {
            paintStatusBar(graphics);
            this.regStatusBarDirty = false;
        }
        switch (this.state) {
            case STATE_GAMEPLAY:
                // Before the reveal in timed levels the board is redrawn every frame so the
                // countdown keeps moving.
                if (this.regBoardDirty || !this.revealed) {
                    this.canvas.drawFloor(graphics);
                    paintBoard(graphics);
                    this.regBoardDirty = false;
                }
                paintRound(graphics);
                break;
            case STATE_ROUND_RESULT:
                this.canvas.drawFloor(graphics);
                paintBoard(graphics);
                // Cleared after the first result paint, so each correctly picked cell spawns its
                // particles only once per round.
                this.regParticlesPending = false;
                break;
            case STATE_NEW_ROUND:
                this.canvas.drawFloor(graphics);
                // During the banner regCurrentRound still holds the finished round, so adding 2
                // gives the 1-based number of the round about to start.
                this.canvas.drawBanner(graphics, (this.regCurrentRound - this.mode * 10) + 2);
                paintRound(graphics);
                break;
            case STATE_SCOREBOARD:
                // Shows the score after update has rescaled it to 0 to 100.
                this.canvas.drawResult(graphics, this.regScore);
                break;
        }
    }

    private void paintHud(Graphics graphics) {
        paintStatusBar(graphics);
        paintRound(graphics);
    }

    private void paintStatusBar(Graphics graphics) {
        canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
    }

    /**
     * Shows the round 1-based within its mode; round 13 in mode 1 gives 13 - 10 + 1 = 4, shown as
     * 4/10.
     */
    private void paintRound(Graphics graphics) {
        this.canvas.drawHeader(graphics, String.valueOf(this.regCurrentRound - this.mode * 10 + 1) + "/" + 10, 186, false);
    }

    private void paintBoard(Graphics graphics) {
        // Top of the board image: the upper bound plus regBoardOffset, drawn centred at x 120 with
        // anchor 17 (HCENTER | TOP).
        this.regScratch[1] = this.canvas.getBound(0) + this.regBoardOffset;
        if (this.regBoardWithGrid)
            graphics.drawImage(this.regBoardImage, 120, this.regScratch[1], 17);
        else if (!this.regBoardWithGrid && !this.revealed) {
            // Remaining time mapped to a countdown frame of -2 to 12. With a 3 s limit and 1500 ms
            // elapsed, 1500 * 15 / 3000 = 7, which gives frame 5. Blinking starts once the frame
            // is 3 or lower, which means less than 0.4 of the time is left (under 1200 ms here).
            this.regScratch[0] = (int) (Math.min(
                    (this.timeLimitSeconds * 1000 - this.regRoundElapsedMs) * 15L
                            / (this.timeLimitSeconds * 1000),
                    14L)
                    - 2L);
            // The timer blinks once it runs low
            if (this.regScratch[0] > 3
                    || this.regScratch[0] <= 3 && this.regRoundElapsedMs % 500L < 250L)
                this.canvas.drawChrono(graphics, this.regScratch[0], this.canvas.getBound(0) + 10);
            // In the memorize phase the board sits 51 + regBoardOffset pixels lower than in grid
            // mode, below the countdown drawn at the upper bound plus 10.
            graphics.drawImage(this.regBoardImage, 120, this.regScratch[1] + 10
                    + 41 + this.regBoardOffset, 17);
        }
        // The grid is drawn in untimed levels and, in timed ones, only after the reveal.
        if (this.regBoardWithGrid || !this.regBoardWithGrid && this.revealed) {
            this.regScratch[0] = 0;
            while (this.regScratch[0] < 9) {
                label:
                {
                    switch (this.state) {
                        case STATE_GAMEPLAY:
                            // Tile style 2 marks an unselected cell and style 5 a selected one.
                            if (this.cellData[this.regScratch[0]][3] == 0)
                                this.canvas.drawBarPanel(graphics, 2, this.cellData[this.regScratch[0]][0],
                                        this.cellData[this.regScratch[0]][1], 3);
                            else
                                this.canvas.drawBarPanel(graphics, 5, this.cellData[this.regScratch[0]][0],
                                        this.cellData[this.regScratch[0]][1], 3);
                            if (this.cursor == this.regScratch[0] && this.revealed)
                                graphics.drawImage(this.canvas.getImage(GameCanvas.IMG_CADRE_SELECTION),
                                        this.cellData[this.regScratch[0]][0], this.cellData[this.regScratch[0]][1], 3);
                            break;
                        case STATE_ROUND_RESULT:
                        case STATE_NEW_ROUND:
                            // An unselected target blinks with a 1 s period, so a missed glyph
                            // shows during the result phase.
                            if (this.cellData[this.regScratch[0]][3] == 0 && this.cellData[this.regScratch[0]][4] == 1
                                    && this.regRoundElapsedMs % 1000L < 500L) {
                                this.canvas.drawBarPanel(graphics, 2, this.cellData[this.regScratch[0]][0],
                                        this.cellData[this.regScratch[0]][1], 3);
                                break;
                            }
                            // A selected cell that is not a target gets tile style 4.
                            if (this.cellData[this.regScratch[0]][3] == 1
                                    && this.cellData[this.regScratch[0]][4] == 0) {
                                this.canvas.drawBarPanel(graphics, 4, this.cellData[this.regScratch[0]][0],
                                        this.cellData[this.regScratch[0]][1], 3);
                                break;
                            }
                            if (this.cellData[this.regScratch[0]][3] == 1
                                    && this.cellData[this.regScratch[0]][4] == 1) {
                                this.canvas.drawBarPanel(graphics, 5, this.cellData[this.regScratch[0]][0],
                                        this.cellData[this.regScratch[0]][1], 3);
                                // The particle square has regCellViewSide sides and is centred on
                                // the cell point.
                                if (this.regParticlesPending)
                                    this.canvas.spawnParticles(
                                            this.cellData[this.regScratch[0]][0] - this.regCellViewSide / 2, this.cellData[this.regScratch[0]][1] - this.regCellViewSide / 2,
                                            this.regCellViewSide, this.regCellViewSide, true);
                                break;
                            }
                            // After a passed check the only cells left here are unselected
                            // non-targets, so they are shown plain with their glyphs.
                            if (this.regCheckPassed) {
                                this.canvas.drawBarPanel(graphics, 2, this.cellData[this.regScratch[0]][0],
                                        this.cellData[this.regScratch[0]][1], 3);
                                break;
                            }
                            // An unselected non-target cell after a failed check gets neither a
                            // tile nor a glyph. Leaving the labelled block skips the glyph drawing
                            // below.
                            break label;
                        default:
                            break;
                    }
                    // Every cell that reaches this point shows its glyph in white, taken from its
                    // GLYPH_REGIONS entry.
                    if (this.revealed)
                        GameCanvas.drawSprite(graphics, this.canvas.getImage(GameCanvas.IMG_LETTRE_BLANC),
                                GLYPH_REGIONS[this.cellData[this.regScratch[0]][2]][0],
                                GLYPH_REGIONS[this.cellData[this.regScratch[0]][2]][1],
                                GLYPH_REGIONS[this.cellData[this.regScratch[0]][2]][2],
                                21, 0,
                                this.cellData[this.regScratch[0]][0], this.cellData[this.regScratch[0]][1], 3);
                }
                this.regScratch[0]++;
            }
        }
        // Restores the full clip for the drawing that follows.
        GameCanvas.clipFull(graphics);
    }

    /**
     * Applies a pending transition and its one-time setup first, then advances the current state
     * by delta milliseconds.
     */
    public final void update(long delta) {
        if (this.nextState != -1) {
            this.state = this.nextState;
            this.nextState = -1;
            switch (this.state) {
                case STATE_INITIALIZING:
                    if (this.mode == 1)
                        setRound(10);
                    else
                        setRound(0);
                    this.regHudDirty = true;
                    this.regScore = 0;
                    // These five images stay loaded for the whole screen and are unloaded in
                    // release.
                    this.canvas.loadImage(GameCanvas.IMG_TOOLTIP);
                    this.canvas.loadImage(GameCanvas.IMG_CADRE_MOYEN);
                    this.canvas.loadImage(GameCanvas.IMG_LETTRE_NOIR);
                    this.canvas.loadImage(GameCanvas.IMG_LETTRE_BLANC);
                    this.canvas.loadImage(GameCanvas.IMG_CADRE_SELECTION);
                    // One row per cell; only rows 0 to 8 and fields 0 to 4 are used. initBounds
                    // runs before any getBound call below.
                    this.cellData = this.canvas.layoutCells(3, 3, 5);
                    this.canvas.initBounds();
                    // The three values below depend on the unshifted cell y values, so they must
                    // come before the loop that moves the cells.
                    this.regGridHeight = (short) (this.cellData[6][1]
                            - this.cellData[0][1] + this.canvas.barPieces[0][3]);
                    this.regBoardOffset = (short) ((this.canvas.getAreaHeight() - (this.regGridHeight + BOARD_REGIONS[0][3])) / 3);
                    // After the shift below, the bottom row's y becomes getBound(1) -
                    // regBoardOffset - barPieces[0][3] / 2, so centred tiles of that height end
                    // regBoardOffset above getBound(1).
                    this.regVerticalOffset = (short) (this.canvas.getBound(1) - this.regBoardOffset - this.regGridHeight
                            + this.canvas.barPieces[0][3] / 2 - this.cellData[0][1]);
                    this.regCellViewSide = (short) (this.cellData[3][1] - this.cellData[0][1]);
                    // The shift applies to the whole sum: with barPieces[0][3] = 20 the width is
                    // (20 + 3) << 1 = 46.
                    this.regBoardImage = Image.createImage(this.canvas.barPieces[0][3] + BOARD_REGIONS[0][2] << 1, this.canvas.getImageHeight(GameCanvas.IMG_CADRE_MOYEN));
                    this.regScratch[0] = 0;
                    while (this.regScratch[0] < 9) {
                        this.cellData[this.regScratch[0]][1] += this.regVerticalOffset;
                        this.regScratch[0]++;
                    }
                    this.nextState = STATE_GAMEPLAY;
                    break;
                // Runs at the start of every round: clears selections, picks glyphs and targets,
                // and redraws regBoardImage.
                case STATE_GAMEPLAY:
                    this.regHudDirty = true;
                    this.regBoardDirty = true;
                    this.cursor = 0;
                    this.regSelectedCount = 0;
                    this.regScratch[0] = 0;
                    while (this.regScratch[0] < 9) {
                        this.cellData[this.regScratch[0]][3] = 0;
                        this.cellData[this.regScratch[0]][4] = 0;
                        this.regScratch[0]++;
                    }
                    this.regScratch[0] = 0;
                    // Indices 0..n-1 are filled and then swapped with random partners. n is 26 for
                    // glyph set 0 and 36 for set 1, which is always at least the 9 cells that need
                    // distinct glyphs.
                    while (this.regScratch[0] < GLYPH_SET_SIZES[this.glyphSetIndex]) {
                        this.permutationIndices[this.regScratch[0]] = (byte) this.regScratch[0];
                        this.regScratch[0]++;
                    }
                    this.regScratch[0] = 0;
                    while (this.regScratch[0] < GLYPH_SET_SIZES[this.glyphSetIndex]) {
                        // Masking with 2147483647 clears the sign bit, so the remainder is always
                        // between 0 and the set size minus 1.
                        this.regScratch[1] = (GameUtil.random.nextInt() & 2147483647)
                                % GLYPH_SET_SIZES[this.glyphSetIndex];
                        this.regScratch[2] = this.permutationIndices[this.regScratch[0]];
                        this.permutationIndices[this.regScratch[0]] = this.permutationIndices[this.regScratch[1]];
                        this.permutationIndices[this.regScratch[1]] = (byte) this.regScratch[2];
                        this.regScratch[0]++;
                    }
                    this.regScratch[0] = 0;
                    while (this.regScratch[0] < 9) {
                        this.cellData[this.regScratch[0]][2] = this.permutationIndices[this.regScratch[0]];
                        // The first glyphsToSelect cells become targets. The next loop shuffles
                        // glyph and target flag together, so targets land on random cells while the
                        // cell positions stay fixed.
                        if (this.regScratch[0] < this.glyphsToSelect)
                            this.cellData[this.regScratch[0]][4] = 1;
                        this.regScratch[0]++;
                    }
                    this.regScratch[0] = 0;
                    while (this.regScratch[0] < 9) {
                        // Same non-negative draw, picking a swap partner among the 9 cells.
                        this.regScratch[1] = (GameUtil.random.nextInt() & 2147483647) % 9;
                        this.regScratch[2] = this.cellData[this.regScratch[0]][2];
                        this.regScratch[3] = this.cellData[this.regScratch[0]][4];
                        this.cellData[this.regScratch[0]][2] = this.cellData[this.regScratch[1]][2];
                        this.cellData[this.regScratch[0]][4] = this.cellData[this.regScratch[1]][4];
                        this.cellData[this.regScratch[1]][2] = this.regScratch[2];
                        this.cellData[this.regScratch[1]][4] = this.regScratch[3];
                        this.regScratch[0]++;
                    }
                    this.regGraphics = this.regBoardImage.getGraphics();
                    this.regScratch[1] = this.regBoardImage.getWidth() / 2;
                    this.regScratch[2] = this.regBoardImage.getHeight() / 2;
                    // Right end piece position: 2 * 20 + 3 = 43 when barPieces[0][3] is 20, so the
                    // 3-pixel end piece finishes at the image width of 46.
                    this.regScratch[3] = (this.canvas.barPieces[0][3] << 1) + BOARD_REGIONS[0][2];
                    GameCanvas.drawSprite(this.regGraphics, this.canvas.getImage(GameCanvas.IMG_CADRE_MOYEN),
                            BOARD_REGIONS[0][0], BOARD_REGIONS[0][1],
                            BOARD_REGIONS[0][2], BOARD_REGIONS[0][3],
                            0, 0, 0, 20);
                    // Middle pieces fill x 3 up to the end piece position. With that end at 43
                    // they start at 3, 20 and 37, and the last one is cut to 43 - 37 = 6 pixels.
                    for (this.regScratch[4] = BOARD_REGIONS[0][2]; this.regScratch[4] < this.regScratch[3]; this.regScratch[4] += BOARD_REGIONS[1][2])
                        if (this.regScratch[4] + BOARD_REGIONS[1][2] > this.regScratch[3]) {
                            GameCanvas.drawSprite(this.regGraphics, this.canvas.getImage(GameCanvas.IMG_CADRE_MOYEN),
                                    BOARD_REGIONS[1][0], BOARD_REGIONS[1][1],
                                    this.regScratch[3] - this.regScratch[4], BOARD_REGIONS[1][3],
                                    0, this.regScratch[4], 0, 20);
                        } else
                            GameCanvas.drawSprite(this.regGraphics, this.canvas.getImage(GameCanvas.IMG_CADRE_MOYEN),
                                    BOARD_REGIONS[1][0], BOARD_REGIONS[1][1],
                                    BOARD_REGIONS[1][2], BOARD_REGIONS[1][3],
                                    0, this.regScratch[4], 0, 20);
                    // The same end region is drawn at the right edge with transform value 2.
                    GameCanvas.drawSprite(this.regGraphics, this.canvas.getImage(GameCanvas.IMG_CADRE_MOYEN), BOARD_REGIONS[0][0], BOARD_REGIONS[0][1],
                            BOARD_REGIONS[0][2], BOARD_REGIONS[0][3], 2, this.regScratch[3], 0, 20);
                    // regScratch[4] counts the targets already placed and selects their
                    // jitterSlots entry.
                    this.regScratch[4] = 0;
                    this.regScratch[0] = 0;
                    while (this.regScratch[0] < 9) {
                        if (this.cellData[this.regScratch[0]][4] == 1) {
                            // Pick an offset whose row and column differ from every other slot
                            while (true) {
                                // Each offset is drawn from -4..4 and doubled when drawn, so
                                // glyphs shift by up to 8 pixels from the board centre in steps of
                                // 2.
                                this.jitterSlots[this.regScratch[4]][0] = (byte) (-4
                                        + (GameUtil.random.nextInt() & 2147483647) % 9);
                                this.jitterSlots[this.regScratch[4]][1] = (byte) (-4
                                        + (GameUtil.random.nextInt() & 2147483647) % 9);
                                this.regCheckPassed = true;
                                this.regScratch[3] = 0;
                                // All four slots are compared, including slots not yet set this
                                // round. At most three other slots block values, so at least 6 of
                                // the 9 values stay free on each axis and the retry loop ends.
                                while (this.regScratch[3] < 4) {
                                    if (this.regScratch[4] != this.regScratch[3]
                                            && (this.jitterSlots[this.regScratch[4]][0] == this.jitterSlots[this.regScratch[3]][0] || this.jitterSlots[this.regScratch[4]][1] == this.jitterSlots[this.regScratch[3]][1])) {
                                        this.regCheckPassed = false;
                                        break;
                                    }
                                    this.regScratch[3]++;
                                }
                                if (this.regCheckPassed) {
                                    GameCanvas.drawSprite(this.regGraphics, this.canvas.getImage(GameCanvas.IMG_LETTRE_NOIR),
                                            GLYPH_REGIONS[this.cellData[this.regScratch[0]][2]][0],
                                            GLYPH_REGIONS[this.cellData[this.regScratch[0]][2]][1],
                                            GLYPH_REGIONS[this.cellData[this.regScratch[0]][2]][2], 21, 0,
                                            this.regScratch[1] + (this.jitterSlots[this.regScratch[4]][0] << 1),
                                            this.regScratch[2] + (this.jitterSlots[this.regScratch[4]][1] << 1), 3);
                                    // regScratch[4] counts placed targets and indexes jitterSlots. It
                                    // stays below 4 because no level asks for more than 4 glyphs.
                                    this.regScratch[4]++;
                                    break;
                                }
                            }
                        }
                        this.regScratch[0]++;
                    }
                    startLoopSound();
                    break;
                // Resets the timer for the 2 s result display and arms the one-time particle
                // burst.
                case STATE_ROUND_RESULT:
                    this.regHudDirty = true;
                    this.regParticlesPending = true;
                    this.regRoundElapsedMs = 0;
                    break;
                case STATE_NEW_ROUND:
                    // The elapsed time is reset here and not advanced during the banner, so the
                    // next round starts its countdown from 0.
                    GameUtil.playSound(32771, 1);
                    this.regRoundElapsedMs = 0;
                    this.regStatusBarDirty = true;
                    break;
                case STATE_SCOREBOARD:
                    stopAllSounds();
                    GameCanvas.playMenuMusic();
                    // One run of 10 rounds has at most 2+2+3+3+3+3+4+4+4+4 = 32 correct glyphs, and
                    // 32 * 400 / 128 = 100. The scaled score therefore always fits the byte passed
                    // on.
                    this.regScore = this.regScore * 400 / 128;
                    this.canvas.record(18, (byte) this.regScore, this.mode);
                    break;
            }
        }
        // Once the screen is no longer 28 after a pause, the looping gameplay sound is started
        // again. startLoopSound plays it only in STATE_GAMEPLAY.
        if (this.regPauseRequested && GameUtil.currentScreen != 28) {
            startLoopSound();
            this.regPauseRequested = false;
        }
        switch (this.state) {
            case STATE_GAMEPLAY:
                if (!this.revealed) {
                    // In untimed levels revealed is already true, so gameplay waits for input
                    // only.
                    if (this.regRoundElapsedMs < this.timeLimitSeconds * 1000) {
                        this.regRoundElapsedMs += delta;
                        return;
                    }
                    // Time is up: the grid and its glyphs are shown and input is accepted.
                    this.revealed = true;
                    this.regHudDirty = true;
                    this.regBoardDirty = true;
                }
                return;
            case STATE_ROUND_RESULT:
                this.regRoundElapsedMs += delta;
                // Shows the result for 2 s, then ends the run after round 9 or 19, or starts the
                // banner for the next round.
                if (this.regRoundElapsedMs >= 2000) {
                    if (this.regCurrentRound + 1 == 10 || this.regCurrentRound + 1 == 20) {
                        this.nextState = STATE_SCOREBOARD;
                        return;
                    }
                    this.nextState = STATE_NEW_ROUND;
                }
                return;
            case STATE_NEW_ROUND:
                // When the banner finishes, a passed round raises the difficulty, and the round
                // always advances, so a failed round repeats the same level row.
                if (this.canvas.advanceBanner(delta)) {
                    this.nextState = STATE_GAMEPLAY;
                    if (this.regCheckPassed)
                        this.regDifficultyIndex++;
                    setRound(++this.regCurrentRound);
                }
                return;
            case STATE_SCOREBOARD:
                this.canvas.advanceCoach(delta);
                break;
        }
    }

    /**
     * Pause works in every state except the scoreboard; all other keys are ignored until revealed
     * is true.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == 8192 && this.state != STATE_SCOREBOARD) {
            stopAllSounds();
            GameUtil.showPauseMenu();
            canvas.dirty = true;
            // Lets update restart the looping gameplay sound after the pause screen closes.
            regPauseRequested = true;
        }
        if (!this.revealed)
            return;
        switch (this.state) {
            case STATE_GAMEPLAY:
                switch (keyCode) {
                    case 4:
                    case 131072:
                        // One row up, wrapping from the top row to the bottom row: cursor 1 moves
                        // to (1 + 6) % 9 = 7.
                        this.cursor = (byte) ((this.cursor + 9 - 3) % 9);
                        break;
                    case 16:
                    case 32768:
                        // One column left, wrapping within the row: cursor 3 moves to 5 and cursor
                        // 4 moves to 3.
                        if (this.cursor % 3 == 0)
                            this.cursor = (byte) ((this.cursor + 2) % 9);
                        else
                            this.cursor = (byte) ((this.cursor + 9 - 1) % 9);
                        break;
                    case 32:
                    case 16384:
                        // Toggles the selection of the cursor cell and keeps regSelectedCount
                        // equal to the number of selected cells.
                        this.cellData[this.cursor][3] = (this.cellData[this.cursor][3] + 1) % 2;
                        if (this.cellData[this.cursor][3] == 1)
                            this.regSelectedCount = (byte) (this.regSelectedCount + 1);
                        else
                            this.regSelectedCount = (byte) (this.regSelectedCount - 1);
                        // The round ends as soon as the count reaches glyphsToSelect, and
                        // regBoardWithGrid then keeps the board image visible for the result.
                        if (this.regSelectedCount >= this.glyphsToSelect) {
                            stopAllSounds();
                            this.regBoardWithGrid = true;
                            this.regScratch[2] = 0;
                            this.regScratch[0] = 0;
                            while (this.regScratch[0] < 9) {
                                if (this.cellData[this.regScratch[0]][3] == 1
                                        && this.cellData[this.regScratch[0]][4] == 1)
                                    this.regScratch[2]++;
                                this.regScratch[0]++;
                            }
                            // Correct picks add to the score even when the round fails.
                            this.regScore = (this.regScore + this.regScratch[2]);
                            // The check passes only if every selection is a target, because the
                            // selection count equals glyphsToSelect at this point. Both outcomes
                            // enter STATE_ROUND_RESULT, which shows the result and differs only by
                            // regCheckPassed.
                            if (this.regScratch[2] >= this.glyphsToSelect) {
                                GameUtil.playSound(32769, 1);
                                this.regCheckPassed = true;
                                nextState = STATE_ROUND_RESULT;
                            } else {
                                GameUtil.play(32770);
                                this.regCheckPassed = false;
                                nextState = STATE_ROUND_RESULT;
                            }
                        }
                        break;
                    case 64:
                    case 65536:
                        // One column right, wrapping within the row: cursor 5 moves to 3 and
                        // cursor 4 moves to 5.
                        if (this.cursor % 3 == 2) {
                            this.cursor = (byte) ((this.cursor + 9 - 2) % 9);
                            break;
                        } else
                            this.cursor = (byte) ((this.cursor + 1) % 9);
                        break;
                    case 256:
                    case 262144:
                        // One row down, wrapping from the bottom row to the top row: cursor 7
                        // moves to 1.
                        this.cursor = (byte) ((this.cursor + 3) % 9);
                        break;
                    default:
                        break;
                }
                // Every key in gameplay marks the board for redraw, including keys that change
                // nothing.
                this.regBoardDirty = true;
                break;
            case STATE_SCOREBOARD:
                // The scoreboard passes its keys on, together with the scaled score and the mode.
                canvas.onKeyPress(keyCode, this.regScore, 2, this.mode);
                break;
        }
    }

    private void setRound(int round) {
        this.regCurrentRound = round;
        // The first setRound after construction seeds the difficulty index from the starting
        // round, 0 or 10. Later calls keep whatever regDifficultyIndex has reached.
        if (this.regDifficultyIndex == -1)
            this.regDifficultyIndex = this.regCurrentRound;
        // Each row of LEVEL_CONFIG sets the target count, the time limit in seconds and the glyph
        // set.
        this.glyphsToSelect = LEVEL_CONFIG[this.regDifficultyIndex][0];
        this.timeLimitSeconds = LEVEL_CONFIG[this.regDifficultyIndex][1];
        this.glyphSetIndex = LEVEL_CONFIG[this.regDifficultyIndex][2];
        // A time limit of 0 makes the level untimed: the board and the grid show together and
        // input is accepted at once.
        this.regBoardWithGrid = this.timeLimitSeconds == 0;
        this.revealed = this.regBoardWithGrid;
    }

    /**
     * Must be the last call on this screen, because paint and update index the arrays it sets to
     * null.
     */
    public final void release() {
        this.regScratch = null;
        this.permutationIndices = null;
        this.jitterSlots = null;
        this.cellData = null;
        this.canvas.unloadImage(GameCanvas.IMG_TOOLTIP);
        this.canvas.unloadImage(GameCanvas.IMG_CADRE_MOYEN);
        this.canvas.unloadImage(GameCanvas.IMG_LETTRE_NOIR);
        this.canvas.unloadImage(GameCanvas.IMG_LETTRE_BLANC);
        this.canvas.unloadImage(GameCanvas.IMG_CADRE_SELECTION);
    }

    /**
     * Only gameplay has a looping sound; any other state starts nothing.
     */
    private void startLoopSound() {
        switch (this.state) {
            case STATE_GAMEPLAY:
                GameUtil.playSound(32774, -1);
                break;
        }
    }

    /**
     * Stops each of the four sound ids this screen plays.
     */
    private static void stopAllSounds() {
        GameUtil.stopIfCurrent(32774);
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }
}
