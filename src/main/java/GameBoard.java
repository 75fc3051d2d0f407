/*
 * Runs one game of a shell game: three cups drop onto a ring of six slots, shuffle while hiding
 * one or two tiles, line up, and the player picks the cup that hides the target tile. update
 * drives a state machine (0 setup, 1 cups drop, 2 shuffle, 3 line up and wait for a pick, 4
 * reveal, 5 banner between rounds, 6 results), and paint draws whatever the current state shows.
 * onKey feeds picks through pickCup and also handles the pause key. A state change is requested by
 * writing smcNextState, and the next update applies it and runs that state's one-time entry work.
 * planMove plans each shuffle step for cups and tiles, setRound picks each round's length, speed
 * and target, and five rounds make a game with 20 points for each correct pick.
 */
import javax.microedition.lcdui.Graphics;

public final class GameBoard
{
    /**
     * Number of frames one move lasts, indexed by smcSpeed; planMove divides each distance by this
     * count to get the per-frame step.
     */
    private static final int[] smcMoveFrames = new int[]{10, 8, 6, 4};
    // the six slot positions on screen, filled in when a game starts
    private static final int[][] smcPos = new int[6][2];
    /**
     * Tile count indexed by smcStartLevel: one tile at start level 0, two at start level 1. Every
     * tile loop is bounded by it, so smcStartLevel must be 0 or 1.
     */
    private static final byte[] smcNumb = new byte[]{1, 2};
    private static final byte[][] smcTiming;
    private GameCanvas smcCanvas;
    /**
     * Current state, -1 until the first update applies the pending state 0.
     */
    private int smcGameState;
    /**
     * The constructor sets this to 0, so the first update runs the game setup.
     */
    private int smcNextState;
    /**
     * Shared scratch slots used as loop counters and temporaries by every method: [0] and [1] are
     * loop indexes, and [3] holds the hopping tile in planMove. A loop must not call a method that
     * overwrites the slot it counts with, which is why update calls planMove only after its own
     * loops end.
     */
    private int[] smcScratch;
    /**
     * 0 or 1; it selects the tile count, the first round (0 or 5) and the range of the target
     * tile.
     */
    private int smcStartLevel;
    /**
     * Absolute round number: 0 to 4 for start level 0, and 5 to 9 for start level 1.
     */
    private int smcLevel;
    /**
     * Row of smcTiming in use; -1 until the first setRound.
     */
    private int smcTimingRow;
    /**
     * Top-left corner of the question frame, worked out once during the state 0 setup.
     */
    private short smcOrgX;
    private short smcOrgY;
    private boolean smcPauseRequested;
    /**
     * True only while state 3 has the cups lined up and a pick is accepted.
     */
    private boolean smcAwaitingAnswer;
    private boolean smcSparkPending;
    /**
     * Frames spent in the current move; planMove resets it to 0.
     */
    private short smcMoveFrame;
    /**
     * Milliseconds counted while shuffling (state 2) and during the reveal (state 4); entering
     * states 2, 4 and 5 resets it.
     */
    private long smcElapsed;
    /**
     * Set by planMove for a cross move, where the cup on slot smcCrossPos jumps to the opposite
     * slot instead of turning with the others.
     */
    private boolean smcCross;
    private byte smcCrossPos;
    /**
     * Index into smcCups of the picked cup, or -1 before a pick.
     */
    private byte smcSelect;
    private boolean smcBackwards;
    /**
     * Whether the last pick was right; it decides how the reveal is drawn and whether the speed
     * row climbs.
     */
    private boolean smcCorrect;
    // coordinates in these tables are stored multiplied by 100
    private short[][] smcTiles;
    /**
     * Columns of a cup row: 0 is the slot being left during a move, reused as the 1-to-3 pick
     * number in state 3; 1 is the slot the cup rests on or moves to; 2 and 3 are x and y times
     * 100; 4 is the lift in pixels; 5 and 6 are the per-frame step; 7 is the index of the tile
     * under the cup, or -1. Tile rows use columns 0, 1, 2, 3, 5 and 6 the same way.
     */
    private short[][] smcCups;
    /**
     * Index of the tile the player must find; the right pick is the cup whose column 7 equals it.
     */
    private byte smcTarget;
    private short smcRoundSeconds;
    private short smcSpeed;
    /**
     * smcRedraw asks paint to redraw the status bar and round label once, and smcRender asks for
     * the status bar alone; paint clears each flag after drawing.
     */
    private boolean smcRedraw = false;
    private boolean smcRender = false;
    private int smcScore;

    /**
     * Only allocates and resets fields; image loading and slot layout wait for state 0, which the
     * first update runs. smcTiles always gets two rows, so both start levels fit.
     */
    public GameBoard(GameCanvas gameCanvas, int level) {
        smcGameState = -1;
        smcNextState = -1;
        smcScratch = new int[4];
        smcStartLevel = 0;
        smcLevel = 0;
        smcTimingRow = -1;
        smcPauseRequested = false;
        smcElapsed = 0L;
        smcTiles = new short[smcNumb[1]][8];
        smcCups = new short[3][8];
        smcScore = 0;
        this.smcCanvas = gameCanvas;
        smcNextState = 0;
        smcStartLevel = level;
        GameUtil.stopSound();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while a state change is pending, so no frame shows a state whose entry
        // work has not run yet.
        if (smcNextState != -1) {
            return;
        }
        // onKey raises dirty when pausing; the HUD is then redrawn with the full clip and the flag
        // is cleared.
        if (smcCanvas.dirty) {
            GameCanvas.clipFull(g);
            drawHud(g);
            smcCanvas.dirty = false;
        }
        if (smcRedraw) {
            drawHud(g);
            smcRedraw = false;
        }
        if (smcRender) {
            drawStatusBar(g);
            smcRender = false;
        }
        // Each state draws the floor first, so moving pieces land on a fresh background; state 6
        // shows only the result screen.
        switch (smcGameState) {
            case 1: {
                smcCanvas.drawFloor(g);
                drawTilesAndCups(g);
                drawRoundLabel(g);
                break;
            }
            case 2: {
                smcCanvas.drawFloor(g);
                drawTilesAndCups(g);
                break;
            }
            case 3: {
                smcCanvas.drawFloor(g);
                drawTilesAndCups(g);
                if (smcAwaitingAnswer) {
                    GameUtil.selectFont(1);
                    // Once a pick is awaited, each cup's number from column 0 is drawn on a badge
                    // 25 pixels above the cup. Anchor 33 is HCENTER|BOTTOM, and the full clip is
                    // restored after each cup.
                    for (smcScratch[0] = 0; smcScratch[0] < 3; ++smcScratch[0]) {
                        g.drawImage(smcCanvas.getImage(GameCanvas.IMG_NUMERO_CASE), smcCups[smcScratch[0]][2] / 100, smcCups[smcScratch[0]][3] / 100 - 25, 33);
                        GameUtil.drawString(g, new StringBuffer().append("").append(smcCups[smcScratch[0]][0]).toString(), smcCups[smcScratch[0]][2] / 100, smcCups[smcScratch[0]][3] / 100 - 25, 33);
                        GameCanvas.clipFull(g);
                    }
                    smcCanvas.drawFrame(g, smcOrgX, smcOrgY, 9, 3);
                    // The question text id is 190 + smcTarget, so the question depends on which
                    // tile is the target; the text wraps within the width of the 9-piece frame.
                    GameUtil.drawWrappedText(g, 190 + smcTarget, 120, smcOrgY + smcCanvas.framePieces[0][3] * 3 / 2, 9 * smcCanvas.framePieces[0][2], smcCanvas.getAreaHeight() / 2, 0, 3);
                }
                break;
            }
            case 4: {
                smcCanvas.drawFloor(g);
                drawTilesAndCups(g);
                drawRoundLabel(g);
                break;
            }
            case 5: {
                smcCanvas.drawFloor(g);
                // This is the number of the round about to start: the label shows level -
                // smcStartLevel*5 + 1, and smcLevel rises only when the banner finishes.
                smcCanvas.drawBanner(g, smcLevel - smcStartLevel * 5 + 2);
                drawRoundLabel(g);
                break;
            }
            case 6: {
                smcCanvas.drawResult(g, smcScore);
                break;
            }
        }
    }

    private void drawHud(final Graphics graphics) {
        this.drawStatusBar(graphics);
        this.drawRoundLabel(graphics);
    }

    private void drawStatusBar(final Graphics graphics) {
        this.smcCanvas.drawSoftKeys(graphics, false, true, -1, 4, true);
    }

    private void drawRoundLabel(final Graphics graphics) {
        // Example: start level 1 and smcLevel 7 give 7 - 5 + 1 = 3, shown as "3/5".
        this.smcCanvas.drawHeader(graphics, new StringBuffer().append(String.valueOf(this.smcLevel - this.smcStartLevel * 5 + 1)).append("/").append(5).toString(), 188, false);
    }

    /**
     * Tiles are drawn before cups, so a resting cup covers its tile, and a cup lifted by column 4
     * is drawn that many pixels higher and uncovers it. In state 3 only the cups are drawn.
     */
    private void drawTilesAndCups(final Graphics graphics) {
        GameCanvas.clipFull(graphics);
        if (this.smcGameState != 3) {
            // Tile 0 and tile 1 use different images, so two tiles can be told apart.
            for (this.smcScratch[0] = 0; this.smcScratch[0] < GameBoard.smcNumb[this.smcStartLevel]; ++this.smcScratch[0]) {
                switch (this.smcScratch[0]) {
                    case 0: {
                        this.smcScratch[1] = GameCanvas.IMG_BALLE;
                        break;
                    }
                    case 1: {
                        this.smcScratch[1] = GameCanvas.IMG_CARREZARB;
                        break;
                    }
                }
                graphics.drawImage(this.smcCanvas.getImage(this.smcScratch[1]), this.smcTiles[this.smcScratch[0]][2] / 100, this.smcTiles[this.smcScratch[0]][3] / 100, 3);
                // The effect is spawned once, on the first frame at least 1 second into a
                // correct-answer reveal; clearing smcSparkPending stops it from repeating.
                if (this.smcCorrect && this.smcGameState == 4 && this.smcScratch[0] == this.smcTarget && this.smcSparkPending && this.smcElapsed >= 1000L) {
                    this.smcSparkPending = false;
                    this.smcCanvas.spawnParticle(this.smcTiles[this.smcScratch[0]][2] / 100, this.smcTiles[this.smcScratch[0]][3] / 100, (byte)1);
                }
            }
        }
        for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
            if (this.smcGameState >= 4) {
                if (!this.smcCorrect) {
                    // after a wrong answer the target cup blinks
                    if ((this.smcCups[this.smcScratch[0]][7] != this.smcTarget || this.smcElapsed % 1000L <= 500L) && this.smcCups[this.smcScratch[0]][7] == this.smcTarget) {
                        continue;
                    }
                }
            }
            // Anchor 3 is HCENTER|VCENTER, so the stored coordinates are centres, and the lift in
            // column 4 raises the cup by that many pixels.
            graphics.drawImage(this.smcCanvas.getImage(GameCanvas.IMG_CACHEUR2), this.smcCups[this.smcScratch[0]][2] / 100, this.smcCups[this.smcScratch[0]][3] / 100 - this.smcCups[this.smcScratch[0]][4], 3);
        }
    }

    /**
     * Applies any pending state change first: smcNextState holds the next state, and -1 means none is
     * pending. After that the current state advances by one frame. delta is the elapsed time in
     * milliseconds.
     */
    public final void update(final long delta) {
        if (this.smcNextState != -1) {
            this.smcGameState = this.smcNextState;
            this.smcNextState = -1;
            switch (this.smcGameState) {
                case 0: {
                    // Start level 1 begins at round 5, so its first timing row is 5.
                    if (this.smcStartLevel == 1) {
                        this.setRound(5);
                    } else {
                        this.setRound(0);
                    }
                    this.smcRedraw = true;
                    this.smcScore = 0;
                    this.smcCanvas.loadImage(GameCanvas.IMG_CADRE);
                    this.smcCanvas.loadImage(GameCanvas.IMG_BALLE);
                    this.smcCanvas.loadImage(GameCanvas.IMG_CARREZARB);
                    this.smcCanvas.loadImage(GameCanvas.IMG_CACHEUR2);
                    this.smcCanvas.loadImage(GameCanvas.IMG_NUMERO_CASE);
                    this.smcCanvas.initBounds();
                    this.smcCanvas.loadImage(GameCanvas.IMG_CACHEUR2);
                    // The frame is 9 middle pieces plus piece 5, centred in 240 pixels. Example:
                    // with piece widths 20 and 10, (240 - 10 - 180) >> 1 = 25.
                    this.smcOrgX = (short)(240 - this.smcCanvas.framePieces[5][2] - 9 * this.smcCanvas.framePieces[0][2] >> 1);
                    // The 3-row frame is centred in half the area height, then moved 160 pixels
                    // down.
                    this.smcOrgY = (short)((this.smcCanvas.getAreaHeight() / 2 - this.smcCanvas.frameHeight(3) >> 1) + 160);
                    // Slots form a ring of six going clockwise from the top. Example with area
                    // height 240 and bound 0: slot 0 (120,60), 1 (180,90), 2 (180,150), 3
                    // (120,180), 4 (60,150), 5 (60,90). Even slots 0, 2 and 4 make the triangle
                    // where cups rest.
                    GameBoard.smcPos[0][0] = 120;
                    GameBoard.smcPos[0][1] = this.smcCanvas.getAreaHeight() / 4 + this.smcCanvas.getBound(0);
                    GameBoard.smcPos[1][0] = 180;
                    GameBoard.smcPos[1][1] = this.smcCanvas.getAreaHeight() / 4 + this.smcCanvas.getAreaHeight() / 8 + this.smcCanvas.getBound(0);
                    GameBoard.smcPos[2][0] = 180;
                    GameBoard.smcPos[2][1] = this.smcCanvas.getAreaHeight() - (this.smcCanvas.getAreaHeight() + this.smcCanvas.getAreaHeight() / 2) / 4 + this.smcCanvas.getBound(0);
                    GameBoard.smcPos[3][0] = 120;
                    GameBoard.smcPos[3][1] = this.smcCanvas.getAreaHeight() - this.smcCanvas.getAreaHeight() / 4 + this.smcCanvas.getBound(0);
                    GameBoard.smcPos[4][0] = 60;
                    GameBoard.smcPos[4][1] = this.smcCanvas.getAreaHeight() - (this.smcCanvas.getAreaHeight() + this.smcCanvas.getAreaHeight() / 2) / 4 + this.smcCanvas.getBound(0);
                    GameBoard.smcPos[5][0] = 60;
                    GameBoard.smcPos[5][1] = this.smcCanvas.getAreaHeight() / 4 + this.smcCanvas.getAreaHeight() / 8 + this.smcCanvas.getBound(0);
                    // Setup ends by requesting state 1, which the next update enters.
                    this.smcNextState = 1;
                    break;
                }
                // Cups go back to even slots 0, 2 and 4, each lifted by the full area height so
                // that it drops into place in state 1.
                case 1: {
                    this.smcRedraw = true;
                    for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                        this.smcCups[this.smcScratch[0]][2] = (short)(GameBoard.smcPos[this.smcScratch[0] << 1][0] * 100);
                        this.smcCups[this.smcScratch[0]][3] = (short)(GameBoard.smcPos[this.smcScratch[0] << 1][1] * 100);
                        this.smcCups[this.smcScratch[0]][4] = this.smcCanvas.getAreaHeight();
                        this.smcCups[this.smcScratch[0]][1] = (short)(this.smcScratch[0] << 1);
                    }
                    // Masking the sign bit keeps the random value non-negative before % 3. The
                    // result is a cup position 0 to 2, which maps to slot 0, 2 or 4 through << 1.
                    this.smcScratch[1] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 3;
                    this.smcTiles[0][2] = (short)(GameBoard.smcPos[this.smcScratch[1] << 1][0] * 100);
                    this.smcTiles[0][3] = (short)(GameBoard.smcPos[this.smcScratch[1] << 1][1] * 100);
                    for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                        // Column 1 of a tile is the slot it rests on. Since a cup sits on each
                        // even slot, this always ends up as smcScratch[1] << 1.
                        if (this.smcCups[this.smcScratch[0]][1] == this.smcScratch[1] << 1) {
                            this.smcTiles[0][1] = this.smcCups[this.smcScratch[0]][1];
                        }
                    }
                    // The second tile goes one or two places round, so it never shares the first
                    // tile's cup. Example: first at 2, adding 2 gives (2 + 2) % 3 = 1, which is
                    // slot 2.
                    this.smcScratch[1] = (this.smcScratch[1] + (1 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2)) % 3;
                    this.smcTiles[1][2] = (short)(GameBoard.smcPos[this.smcScratch[1] << 1][0] * 100);
                    this.smcTiles[1][3] = (short)(GameBoard.smcPos[this.smcScratch[1] << 1][1] * 100);
                    this.smcScratch[0] = 0;
                    while (this.smcScratch[0] < 3) {
                        if (this.smcCups[this.smcScratch[0]][1] == this.smcScratch[1] << 1) {
                            this.smcTiles[1][1] = this.smcCups[this.smcScratch[0]][1];
                        }
                        ++this.smcScratch[0];
                    }
                    break;
                }
                case 2: {
                    // The timer starts at zero and the first move is planned straight away.
                    this.smcElapsed = 0L;
                    this.planMove();
                    break;
                }
                case 3: {
                    this.smcRedraw = true;
                    // Picks are refused until the line-up below finishes and sets this flag again.
                    this.smcAwaitingAnswer = false;
                    this.smcSelect = -1;
                    this.smcScratch[0] = 0;
                    while (this.smcScratch[0] < GameBoard.smcNumb[this.smcStartLevel]) {
                        // Tiles are moved to the line-up height of slot 1, so when the reveal
                        // draws them again they sit under the lined-up cups.
                        this.smcTiles[this.smcScratch[0]][3] = (short)(GameBoard.smcPos[1][1] * 100);
                        ++this.smcScratch[0];
                    }
                    break;
                }
                case 4: {
                    this.smcRedraw = true;
                    // The spark is armed, and the timer restarts for the 2-second reveal.
                    this.smcSparkPending = true;
                    this.smcElapsed = 0L;
                    break;
                }
                case 5: {
                    GameUtil.playSound(32771, 1);
                    this.smcElapsed = 0L;
                    this.smcRender = true;
                    break;
                }
                case 6: {
                    // Stores the score with the start level, stops the board's sounds and starts
                    // the menu music.
                    this.smcCanvas.record(19, (byte)this.smcScore, this.smcStartLevel);
                    this.stopEffect();
                    GameCanvas.playMenuMusic();
                    break;
                }
            }
        }
        // After a pause, once GameUtil.currentScreen is no longer 28, the loop sound is restarted;
        // startLoopSound plays only in state 3.
        if (this.smcPauseRequested && GameUtil.currentScreen != 28) {
            this.startLoopSound();
            this.smcPauseRequested = false;
        }
        switch (this.smcGameState) {
            case 1: {
                for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                    // The state moves on only after all three cups have landed. smcNextState may be
                    // set more than once in the same frame.
                    if (this.smcCups[this.smcScratch[0]][4] > 0) {
                        // A cup drops by area height / 20 each frame, so with height 240 it falls
                        // 12 pixels a frame and lands after 20 frames; the last step is clamped to
                        // 0.
                        this.smcCups[this.smcScratch[0]][4] -= this.smcCanvas.getAreaHeight() / 20;
                        if (this.smcCups[this.smcScratch[0]][4] <= 0) {
                            this.smcCups[this.smcScratch[0]][4] = 0;
                        }
                    } else {
                        this.smcNextState = 2;
                    }
                }
                break;
            }
            case 2: {
                // Positions are kept in hundredths of a pixel, so small per-frame steps still add
                // up.
                this.smcElapsed += delta;
                for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                    this.smcCups[this.smcScratch[0]][2] += this.smcCups[this.smcScratch[0]][5];
                    this.smcCups[this.smcScratch[0]][3] += this.smcCups[this.smcScratch[0]][6];
                }
                for (this.smcScratch[0] = 0; this.smcScratch[0] < GameBoard.smcNumb[this.smcStartLevel]; ++this.smcScratch[0]) {
                    this.smcTiles[this.smcScratch[0]][2] += this.smcTiles[this.smcScratch[0]][5];
                    this.smcTiles[this.smcScratch[0]][3] += this.smcTiles[this.smcScratch[0]][6];
                }
                ++this.smcMoveFrame;
                // A move lasts smcMoveFrames[smcSpeed] frames: 10, 8, 6 or 4, so higher speed indexes
                // give faster swaps.
                if (this.smcMoveFrame >= GameBoard.smcMoveFrames[this.smcSpeed]) {
                    // A round ends only after smcRoundSeconds seconds have passed and only once the cups
                    // are back on even slots, so the answer is always asked with the cups in the
                    // three left-to-right places. Snapping every cup to its exact slot here
                    // removes the rounding left over from the per-frame steps.
                    if (this.smcElapsed >= this.smcRoundSeconds * 1000 && this.smcCups[0][1] % 2 == 0) {
                        for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                            this.smcCups[this.smcScratch[0]][2] = (short)(GameBoard.smcPos[this.smcCups[this.smcScratch[0]][1]][0] * 100);
                            this.smcCups[this.smcScratch[0]][3] = (short)(GameBoard.smcPos[this.smcCups[this.smcScratch[0]][1]][1] * 100);
                            // Column 7 is worked out again from the final slots: the tile whose
                            // resting slot matches the cup's, or -1 for an empty cup.
                            this.smcCups[this.smcScratch[0]][7] = -1;
                            this.smcScratch[1] = 0;
                            while (this.smcScratch[1] < GameBoard.smcNumb[this.smcStartLevel]) {
                                if (this.smcCups[this.smcScratch[0]][1] == this.smcTiles[this.smcScratch[1]][1]) {
                                    this.smcCups[this.smcScratch[0]][7] = (short)this.smcScratch[1];
                                }
                                ++this.smcScratch[1];
                            }
                        }
                        this.smcNextState = 3;
                        // This break leaves the switch, so no new move is planned once the round
                        // is over.
                        break;
                    }
                    // Otherwise the next move is planned on the same frame, so moves follow each
                    // other with no pause.
                    this.planMove();
                }
                break;
            }
            case 3: {
                this.smcScratch[1] = 0;
                if (!this.smcAwaitingAnswer) {
                    for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                        // All three cups slide to the height of slot 1, 1200 units (12 pixels) per
                        // frame, and the step is clamped so no cup passes that height. smcScratch[1]
                        // stays 0 only once every cup has arrived.
                        if (this.smcCups[this.smcScratch[0]][3] > GameBoard.smcPos[1][1] * 100) {
                            this.smcCups[this.smcScratch[0]][3] = (short)Math.max(this.smcCups[this.smcScratch[0]][3] - 1200, GameBoard.smcPos[1][1] * 100);
                            this.smcScratch[1] = 1;
                        } else if (this.smcCups[this.smcScratch[0]][3] < GameBoard.smcPos[1][1] * 100) {
                            this.smcCups[this.smcScratch[0]][3] = (short)Math.min(this.smcCups[this.smcScratch[0]][3] + 1200, GameBoard.smcPos[1][1] * 100);
                            this.smcScratch[1] = 1;
                        }
                    }
                    if (this.smcScratch[1] == 0) {
                        // With all cups at one height, the number follows x: 60 gives 1, 120 gives
                        // 2 and 180 gives 3, that is, slots 4, 0 and 2 from left to right.
                        for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
                            if (this.smcCups[this.smcScratch[0]][2] / 100 < 80) {
                                this.smcCups[this.smcScratch[0]][0] = 1;
                            } else if (this.smcCups[this.smcScratch[0]][2] / 100 == 120) {
                                this.smcCups[this.smcScratch[0]][0] = 2;
                            } else if (this.smcCups[this.smcScratch[0]][2] / 100 > 160) {
                                this.smcCups[this.smcScratch[0]][0] = 3;
                            }
                        }
                        this.smcAwaitingAnswer = true;
                        this.startLoopSound();
                    }
                }
                this.smcCanvas.advanceCoach(delta);
                break;
            }
            case 4: {
                this.smcElapsed += delta;
                // After 2 seconds the game ends if the round just played was the fifth of its game
                // (level 4 or 9); otherwise the banner follows.
                if (this.smcElapsed >= 2000L) {
                    if (this.smcLevel + 1 != 5 && this.smcLevel + 1 != 10) {
                        this.smcNextState = 5;
                    } else {
                        this.smcNextState = 6;
                    }
                }
                // smcSelect was set in pickCup before state 4 was entered, so the index is valid
                // here. If the keys picked no cup, state 4 is never reached.
                if (this.smcCups[this.smcSelect][4] < this.smcCanvas.getAreaHeight()) {
                    // The picked cup rises by area height / 20 each frame until it is at least a
                    // full height up, which uncovers the tile beneath.
                    this.smcCups[this.smcSelect][4] += (short)(this.smcCanvas.getAreaHeight() / 20);
                }
                break;
            }
            case 5: {
                // When the banner finishes, the round advances and state 1 drops the cups for the
                // new round.
                if (this.smcCanvas.advanceBanner(delta)) {
                    this.smcNextState = 1;
                    if (this.smcCorrect) {
                        // smcTimingRow only moves up on a correct answer, so the speed table row climbs
                        // just when the player wins. setRound sets it only while it is still -1.
                        ++this.smcTimingRow;
                    }
                    this.setRound(++this.smcLevel);
                }
                break;
            }
            case 6: {
                this.smcCanvas.advanceCoach(delta);
                break;
            }
        }
    }

    public final void onKey(final int key) {
        // Any state except results: sounds stop, the pause menu opens, the canvas is marked dirty
        // so the HUD is repainted, and update is told to restore the loop sound.
        if (key == 8192 && this.smcGameState != 6) {
            this.stopEffect();
            GameUtil.showPauseMenu();
            this.smcCanvas.dirty = true;
            this.smcPauseRequested = true;
        }
        switch (this.smcGameState) {
            case 3: {
                switch (key) {
                    // Keys 2, 4 and 8 pick cups numbered 1, 2 and 3; other keys do nothing in
                    // state 3.
                    case 2: {
                        this.pickCup(1);
                        break;
                    }
                    case 4: {
                        this.pickCup(2);
                        break;
                    }
                    case 8: {
                        this.pickCup(3);
                        break;
                    }
                }
                break;
            }
            case 6: {
                // On the results screen each key goes to the canvas together with the score, 2 and
                // the start level.
                this.smcCanvas.onKeyPress(key, smcScore, 2, smcStartLevel);
                break;
            }
        }
    }

    /**
     * cupNumber is the 1-to-3 left-to-right number of a cup. The check on smcAwaitingAnswer makes only the
     * first key press after the line-up count. A match on the target adds 20 points.
     */
    private void pickCup(final int cupNumber) {
        if (!this.smcAwaitingAnswer) {
            return;
        }
        // Cleared before the search, so a second key press during the same wait is ignored.
        this.smcAwaitingAnswer = false;
        this.stopEffect();
        for (this.smcScratch[0] = 0; this.smcScratch[0] < 3; ++this.smcScratch[0]) {
            // If no cup carries number cupNumber, the pick is dropped and smcAwaitingAnswer stays false, so
            // later key presses are ignored as well.
            if (this.smcCups[this.smcScratch[0]][0] == cupNumber) {
                this.smcSelect = (byte)this.smcScratch[0];
                // The pick is right when the cup covers the target tile, as recorded in column 7
                // at the end of the shuffle. Both outcomes lead to state 4, which lifts the picked
                // cup.
                if (this.smcCups[this.smcScratch[0]][7] == this.smcTarget) {
                    GameUtil.playSound(32769, 1);
                    this.smcCorrect = true;
                    this.smcScore += 20;
                    this.smcNextState = 4;
                } else {
                    GameUtil.play(32770);
                    this.smcCorrect = false;
                    this.smcNextState = 4;
                }
                break;
            }
        }
    }

    /**
     * Plans one shuffle step: each cup gets a destination slot on the six-slot ring and a
     * per-frame step, each tile follows the cup that hides it, and sometimes a tile hops into an
     * empty cup. It is called on entering state 2 and each time a move finishes.
     */
    private void planMove() {
        this.smcMoveFrame = 0;
        this.smcCross = false;
        GameUtil.playSound(8207, 1);
        if (this.smcCups[0][1] % 2 == 0) {
            // A move is drawn only while every slot index is even, that is, while the three cups
            // sit on slots 0, 2 and 4. smcBackwards then turns all cups one slot backwards; otherwise
            // they turn one slot forwards.
            this.smcBackwards = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0;
            if ((GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                this.smcCross = true;
                // The cross position is the slot of a randomly chosen cup, so it is an even slot
                // with a cup on it.
                this.smcCrossPos = (byte)this.smcCups[(GameUtil.random.nextInt() & Integer.MAX_VALUE) % 3][1];
            }
        }
        this.smcScratch[0] = 0;
        while (this.smcScratch[0] < 3) {
            this.smcCups[this.smcScratch[0]][7] = -1;
            // Column 0 keeps the slot the cup leaves, and column 1 becomes the slot it goes to.
            this.smcCups[this.smcScratch[0]][0] = this.smcCups[this.smcScratch[0]][1];
            if (!this.smcCross) {
                // When the cups are on odd slots, smcBackwards keeps the value drawn at the last
                // even-slot move, so the second half of a turn goes the same way.
                if (this.smcBackwards) {
                    // Adding 6 before subtracting keeps the result non-negative: slot 0 going
                    // backwards gives (0 + 5) % 6 = 5.
                    this.smcCups[this.smcScratch[0]][1] = (short)((this.smcCups[this.smcScratch[0]][0] + 6 - 1) % 6);
                } else {
                    this.smcCups[this.smcScratch[0]][1] = (short)((this.smcCups[this.smcScratch[0]][0] + 1) % 6);
                }
            } else if (this.smcCups[this.smcScratch[0]][0] == this.smcCrossPos) {
                this.smcCups[this.smcScratch[0]][1] = (short)((this.smcCups[this.smcScratch[0]][0] + 3) % 6);
            } else if (this.smcCups[this.smcScratch[0]][0] == (this.smcCrossPos + 2) % 6) {
                this.smcCups[this.smcScratch[0]][1] = (short)((this.smcCups[this.smcScratch[0]][0] + 6 - 1) % 6);
            } else {
                this.smcCups[this.smcScratch[0]][1] = (short)((this.smcCups[this.smcScratch[0]][0] + 1) % 6);
            }
            // The per-frame step is the distance in pixels times 100, divided by the frame count
            // smcMoveFrames[smcSpeed]. For example, going from x 120 to 180 at 10 frames gives
            // 60*100/10 = 600, which is 6 pixels each frame. Integer division can leave the cup a
            // little short, which is why a finished move snaps cups onto their slot.
            this.smcCups[this.smcScratch[0]][5] = (short)((GameBoard.smcPos[this.smcCups[this.smcScratch[0]][1]][0] - GameBoard.smcPos[this.smcCups[this.smcScratch[0]][0]][0]) * 100 / GameBoard.smcMoveFrames[this.smcSpeed]);
            this.smcCups[this.smcScratch[0]][6] = (short)((GameBoard.smcPos[this.smcCups[this.smcScratch[0]][1]][1] - GameBoard.smcPos[this.smcCups[this.smcScratch[0]][0]][1]) * 100 / GameBoard.smcMoveFrames[this.smcSpeed]);
            this.smcScratch[1] = 0;
            // Column 7 records which tile is under this cup, found by matching the slot the cup
            // leaves with the slot each tile rests on.
            while (this.smcScratch[1] < GameBoard.smcNumb[this.smcStartLevel]) {
                if (this.smcCups[this.smcScratch[0]][0] == this.smcTiles[this.smcScratch[1]][1]) {
                    this.smcCups[this.smcScratch[0]][7] = (short)this.smcScratch[1];
                }
                ++this.smcScratch[1];
            }
            ++this.smcScratch[0];
        }
        // At times a tile hops from its cup into the empty cup. This can only happen on the first
        // half of the round (smcElapsed up to smcRoundSeconds*500 ms) and only while tile 0 sits on an
        // even slot. smcScratch[3] holds the tile that hops, or -1 when none does.
        if (this.smcTiles[0][0] % 2 == 0 && (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0 && this.smcElapsed <= this.smcRoundSeconds * 500) {
            this.smcScratch[3] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % GameBoard.smcNumb[this.smcStartLevel];
        } else {
            this.smcScratch[3] = -1;
        }
        this.smcScratch[0] = 0;
        while (this.smcScratch[0] < GameBoard.smcNumb[this.smcStartLevel]) {
            // Each tile starts from the slot it rests on and takes the destination of the cup
            // covering it.
            this.smcTiles[this.smcScratch[0]][0] = this.smcTiles[this.smcScratch[0]][1];
            if (this.smcScratch[0] != this.smcScratch[3]) {
                this.smcScratch[1] = 0;
                while (this.smcScratch[1] < 3) {
                    if (this.smcCups[this.smcScratch[1]][7] == this.smcScratch[0]) {
                        this.smcTiles[this.smcScratch[0]][1] = this.smcCups[this.smcScratch[1]][1];
                    }
                    ++this.smcScratch[1];
                }
            } else {
                this.smcScratch[1] = 0;
                while (this.smcScratch[1] < 3) {
                    // The hopping tile takes the destination of a cup with no tile; with one tile
                    // and two empty cups, the last empty cup in array order wins.
                    if (this.smcCups[this.smcScratch[1]][7] == -1) {
                        this.smcTiles[this.smcScratch[0]][1] = this.smcCups[this.smcScratch[1]][1];
                    }
                    ++this.smcScratch[1];
                }
            }
            // The tile's position is reset to its start slot before its step is computed, so
            // rounding from the previous move does not build up.
            this.smcTiles[this.smcScratch[0]][2] = (short)(GameBoard.smcPos[this.smcTiles[this.smcScratch[0]][0]][0] * 100);
            this.smcTiles[this.smcScratch[0]][3] = (short)(GameBoard.smcPos[this.smcTiles[this.smcScratch[0]][0]][1] * 100);
            this.smcTiles[this.smcScratch[0]][5] = (short)((GameBoard.smcPos[this.smcTiles[this.smcScratch[0]][1]][0] - GameBoard.smcPos[this.smcTiles[this.smcScratch[0]][0]][0]) * 100 / GameBoard.smcMoveFrames[this.smcSpeed]);
            this.smcTiles[this.smcScratch[0]][6] = (short)((GameBoard.smcPos[this.smcTiles[this.smcScratch[0]][1]][1] - GameBoard.smcPos[this.smcTiles[this.smcScratch[0]][0]][1]) * 100 / GameBoard.smcMoveFrames[this.smcSpeed]);
            ++this.smcScratch[0];
        }
    }

    /**
     * Speed comes from row smcTimingRow of smcTiming, which must stay below 10. The first column is the
     * minimum round length in seconds and the second is the index into smcMoveFrames. The target tile is
     * drawn from 0 to smcStartLevel.
     */
    private void setRound(final int level) {
        this.smcLevel = level;
        if (this.smcTimingRow == -1) {
            this.smcTimingRow = this.smcLevel;
        }
        // Example: start level 1 takes row 5, {5, 2}, so a round lasts at least 5 seconds and each
        // move takes smcMoveFrames[2] = 6 frames.
        this.smcRoundSeconds = GameBoard.smcTiming[this.smcTimingRow][0];
        this.smcSpeed = GameBoard.smcTiming[this.smcTimingRow][1];
        // The masked random value % (smcStartLevel + 1) gives 0 at start level 0, and 0 or 1 at
        // start level 1.
        this.smcTarget = (byte)((GameUtil.random.nextInt() & Integer.MAX_VALUE) % (this.smcStartLevel + 1));
    }

    /**
     * Frees the tables and unloads the images loaded in state 0; because the arrays become null,
     * the board cannot be updated or painted afterwards.
     */
    public final void release() {
        this.smcScratch = null;
        this.smcTiles = null;
        this.smcCups = null;
        this.smcCanvas.unloadImage(GameCanvas.IMG_CADRE);
        this.smcCanvas.unloadImage(GameCanvas.IMG_BALLE);
        this.smcCanvas.unloadImage(GameCanvas.IMG_CARREZARB);
        this.smcCanvas.unloadImage(GameCanvas.IMG_CACHEUR2);
        this.smcCanvas.unloadImage(GameCanvas.IMG_NUMERO_CASE);
    }

    /**
     * Only state 3 has a loop sound, and in other states this does nothing. It is called when the
     * wait for a pick begins and after a pause.
     */
    private void startLoopSound() {
        switch (this.smcGameState) {
            case 3: {
                GameUtil.playSound(32773, -1);
                break;
            }
        }
    }

    /**
     * Calls stopIfCurrent on each sound id this class plays, except the 8207 sound that planMove
     * plays on every move.
     */
    private static void stopEffect() {
        GameUtil.stopIfCurrent(32773);
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }

    static {
        // Rows are indexed by smcTimingRow: {seconds per round, smcMoveFrames index}. Later rows give longer
        // rounds with faster moves.
        smcTiming = new byte[][] { new byte[] { 4, 0 }, new byte[] { 4, 0 }, new byte[] { 4, 1 }, new byte[] { 5, 2 }, new byte[] { 5, 2 }, new byte[] { 5, 2 }, new byte[] { 5, 2 }, new byte[] { 6, 3 }, new byte[] { 6, 3 }, new byte[] { 6, 3 } };
    }
}
