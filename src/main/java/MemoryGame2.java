/*
 * Runs a timed memory mini-game. Each round fills a square grid with random symbols and shows them
 * for a set time, then hides a few cells; the player fills those cells back in by choosing from a
 * bar of symbols, and the answers are scored. update first applies any change waiting in nextState
 * and runs that state's setup once, then advances the current state by the elapsed time. paint
 * draws nothing while a change is waiting; otherwise it draws what the redraw flags and the state
 * ask for. onKey moves the symbol selection, places symbols during recall and opens the pause
 * menu, and levelParams supplies each round's settings.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGame2 {
    /**
     * Index 0 is the frame image's width, used to find its right 12-pixel slice; index 1 is the
     * height of both slices.
     */
    private static final byte[] selectFrameSize = {36, 35};
    /**
     * Source rectangles {x, y, width, height} in the case image: row 0 is the 5-wide end cap and
     * row 1 the 11-wide middle piece tiled between the caps.
     */
    private static final int[][] barRegions = {
        {0, 0, 5, 27}, {6, 0, 11, 27}
    };
    /**
     * Source rectangles in the symbol sheet, indexed by symbol number; the nine entries cover the
     * largest symbol count in levelParams, so symbols 0 to 8 each have a region.
     */
    private static final int[][] tileRegions = {
        {0, 0, 17, 17}, {17, 0, 17, 17}, {34, 0, 17, 17}, {51, 0, 15, 15}, 
        {66, 0, 17, 15}, {83, 0, 20, 20}, {103, 0, 13, 18}, {116, 0, 17, 17}, {133, 0, 19, 17}
    };

    /* Level parameter table: {grid size, symbol count, memorize seconds, cells to recall} */
    private static final byte[][] levelParams = {
        {2, 3, 6, 1}, {2, 3, 6, 1}, {2, 3, 6, 1},
        {3, 4, 6, 2}, {3, 4, 6, 2}, {3, 4, 6, 2},
        {3, 5, 6, 2}, {3, 5, 6, 3}, {3, 5, 6, 3},
        {3, 6, 6, 3}, {3, 6, 7, 1}, {3, 6, 7, 1},
        {3, 6, 7, 1}, {3, 7, 7, 2}, {3, 7, 7, 2},
        {3, 8, 7, 2}, {3, 8, 7, 2}, {3, 9, 7, 3},
        {3, 9, 7, 3}, {3, 9, 7, 3}
    };
    
    /**
     * A nextState of -1 means no change is waiting; any other value is applied, with its setup, at
     * the start of the next update.
     */
    private GameCanvas view;
    private int state = -1;
    private int nextState = -1;
    /**
     * Shared working storage: paintCells, the painting helpers and the update loops all overwrite
     * its slots, so no value in it survives a call to another method.
     */
    private int[] scratch = new int[4];
    
    /**
     * A difficulty of 1 starts at round 10, so the rounds and levelRow use rows 10 to 19; the
     * displayed round subtracts difficulty times 10.
     */
    private int difficulty = 0;
    private int round = 0;
    private int levelRow = -1;
    private boolean pauseRequested = false;
    
    /**
     * Time spent in the current timed state; it is reset on entering Result and the round
     * transition.
     */
    private long elapsedMs = 0;
    private boolean allMatched;
    private boolean particlesPending;
    
    private short titleY;
    private short barLeft;
    private short barCenterY;
    private short cellSize;
    /**
     * Each entry holds a cell's x and y, and column 2 holds the cell's true symbol for this round.
     */
    private int[][] cellPositions;
    /**
     * For each cell: -1 while it still has to be recalled, otherwise the symbol shown or placed
     * there.
     */
    private int[] cellAnswers;
    /**
     * True for the cells hidden in this round; only these are scored and can get particles.
     */
    private boolean[] cellMarked;
    private byte cursorIndex;
    private byte selectedIndex;
    private short gridSize;
    private short symbolCount;
    private short timeLimit;
    private short cellsToRecall;
    
    private boolean redrawPanel = false;
    private boolean redrawHud = false;
    private boolean redrawStatus = false;
    
    private int score = 0;
    
    /**
     * Setting nextState to 0 makes the first update run Init; until then paint returns at once.
     */
    public MemoryGame2(GameCanvas gameCanvas, int difficultyLevel) {
        this.view = gameCanvas;
        this.nextState = 0;
        this.difficulty = difficultyLevel;
        GameUtil.stopSound();
    }
    
    public final void paint(Graphics g) {
        // While a change is waiting, the new state's setup has not run, and before Init
        // cellPositions is still null.
        if (nextState != -1) return;
        
        // After the pause menu sets view.dirty, the whole HUD is repainted and the recall panel is
        // forced to redraw, since that panel otherwise repaints only when redrawPanel is set.
        if (view.dirty) {
            GameCanvas.clipFull(g);
            paintHud(g);
            this.view.dirty = false;
            this.redrawPanel = true;
        }
        
        if (redrawHud) {
            paintHud(g);
            redrawHud = false;
        }
        if (redrawStatus) {
            paintStatusBar(g);
            redrawStatus = false;
        }
        
        switch (state) {
            case 1: /* Memorize */
                // Painted every frame because the timer bar changes continuously.
                paintMemorize(g);
                break;
                
            case 2: /* Recall */
                if (redrawPanel) {
                    paintRecallPanel(g);
                    redrawPanel = false;
                }
                break;
                
            case 3: /* Result */
                // Painted every frame because wrong cells alternate between the answer and the
                // true symbol.
                this.view.drawFloor(g);
                paintCells(g);
                this.particlesPending = false;
                break;
                
            case 4: /* Next round transition */
                this.view.drawFloor(g);
                // round is only incremented when the banner ends, so +2 shows the coming round:
                // with difficulty 0 and round 2 (shown as 3/10) the banner shows 4.
                this.view.drawBanner(g, (round - difficulty * 10) + 2);
                paintRoundText(g);
                break;
                
            case 5: /* Game Over */
                this.view.drawResult(g, score);
                break;
        }
    }
    
    private void paintMemorize(Graphics g) {
        this.view.drawFloor(g);
        paintCells(g);
        
        // paintCells has just used scratch, so the bar value is computed afterwards. With a
        // 6-second limit: at 0 ms, 6000*15/6000 = 15, capped to 14, minus 2 gives 12; at 3000 ms
        // it gives 7-2 = 5; at 5000 ms it gives 2-2 = 0.
        scratch[0] = (int) (Math.min((timeLimit * 1000 - elapsedMs) * 15L / (timeLimit * 1000), 14L) - 2L);
        /* The nearly empty bar blinks */
        if (scratch[0] > 3 || scratch[0] <= 3 && elapsedMs % 500L < 250L) {
            this.view.drawChrono(g, scratch[0], this.view.getBound(0) + 8);
        }
    }
    
    private void paintRecallPanel(Graphics g) {
        this.view.drawFloor(g);
        paintCells(g);
        
        // Set only after paintCells, which overwrites scratch[0] and scratch[1].
        scratch[0] = titleY;
        GameUtil.selectFont(2);
        GameUtil.drawEncoded(g, 177, 120, scratch[0], 17);
        GameCanvas.clipFull(g);
        // The divider sits 10 pixels plus the font ascent below the title's y.
        scratch[0] += 10 + GameUtil.ascent;
        
        g.setColor(3254230);
        g.drawLine(60, scratch[0], 180, scratch[0]);
        
        /* Bar: left cap, repeated middle part, mirrored right cap */
        short barY = barCenterY;
        scratch[0] = barLeft;
        // The right cap starts at the x that mirrors barLeft, so the bar is symmetric about the
        // center.
        scratch[1] = 240 - scratch[0] - barRegions[0][2];
        GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_CASE), barRegions[0][0], barRegions[0][1], barRegions[0][2], barRegions[0][3], 0, scratch[0], barY, 6);
        
        // Middle pieces are tiled from the end of the left cap up to the right cap, and the last
        // one is cut to the width that is left. With 3 symbols, barLeft is 75: pieces start at 80,
        // 91, up to 157, and the last is 160-157 = 3 pixels wide.
        for (scratch[0] += barRegions[0][2]; scratch[0] < scratch[1]; scratch[0] += barRegions[1][2]) {
            if (scratch[0] + barRegions[1][2] > scratch[1]) {
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_CASE), barRegions[1][0], barRegions[1][1], scratch[1] - scratch[0], barRegions[1][3], 0, scratch[0], barY, 6);
            } else {
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_CASE), barRegions[1][0], barRegions[1][1], barRegions[1][2], barRegions[1][3], 0, scratch[0], barY, 6);
            }
        }
        
        scratch[0] = scratch[1];
        GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_CASE), barRegions[0][0], barRegions[0][1], barRegions[0][2], barRegions[0][3], 2, scratch[0], barY, 6);
        
        /* Symbols to choose from, the selected one framed */
        scratch[0] = barLeft + barRegions[0][2] + 10 + 5;
        
        for (scratch[1] = 0; scratch[1] < symbolCount; scratch[1]++, scratch[0] += 25) {
            // The frame is drawn as two 12-pixel edge slices of the selection image, both placed
            // at the symbol's x with different placement arguments so they sit on either side of
            // it.
            if (scratch[1] == selectedIndex) {
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SELECT2), 0, 0, 12, selectFrameSize[1], 0, scratch[0], barY, 10);
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SELECT2), selectFrameSize[0] - 12, 0, 12, selectFrameSize[1], 0, scratch[0], barY, 6);
            }
            GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SYMBOLES), tileRegions[scratch[1]][0], tileRegions[scratch[1]][1], tileRegions[scratch[1]][2], tileRegions[scratch[1]][3], 0, scratch[0], barY, 3);
        }
    }
    
    private void paintHud(Graphics g) {
        paintStatusBar(g);
        paintRoundText(g);
    }
    
    private void paintStatusBar(Graphics g) {
        this.view.drawSoftKeys(g, false, true, -1, 4, true);
    }

    
    private void paintRoundText(Graphics g) {
        // Shows the round within the current ten: difficulty 1 and round 12 give "3/10".
        StringBuffer sb = new StringBuffer().append(String.valueOf(round - difficulty * 10 + 1)).append("/").append(10);
        this.view.drawHeader(g, sb.toString(), 184, false);
    }

    /**
     * Picks per state which symbol each cell shows, using scratch[0] as the cell index and
     * scratch[1] as the symbol.
     */
    private void paintCells(Graphics g) {
        scratch[0] = 0;
        while (scratch[0] < cellPositions.length) {
            switch (state) {
                case 1:
                    this.view.drawBarPanel(g, 2, this.cellPositions[scratch[0]][0], this.cellPositions[scratch[0]][1], 3);
                    scratch[1] = this.cellPositions[scratch[0]][2];
                    break;
                case 2:
                    this.view.drawBarPanel(g, 2, this.cellPositions[scratch[0]][0], this.cellPositions[scratch[0]][1], 3);
                    // cursorIndex can briefly equal the cell count after the last hidden cell is
                    // filled; then no cell is highlighted.
                    if (scratch[0] == cursorIndex) {
                        g.drawImage(this.view.getImage(GameCanvas.IMG_SELECT2), this.cellPositions[scratch[0]][0], this.cellPositions[scratch[0]][1], 3);
                    }
                    // Unfilled cells hold -1, which the check below leaves blank.
                    scratch[1] = this.cellAnswers[scratch[0]];
                    break;
                case 3:
                case 4:
                    // In the result state cellAnswers holds the player's answer and
                    // cellPositions[][2] the true symbol. A wrong cell shows the true symbol on
                    // frame 4 for the second half of each second, and the answer otherwise.
                    if (this.cellPositions[scratch[0]][2] != this.cellAnswers[scratch[0]] && elapsedMs % 1000 >= 500) {
                        this.view.drawBarPanel(g, 4, this.cellPositions[scratch[0]][0], this.cellPositions[scratch[0]][1], 3);
                        scratch[1] = this.cellPositions[scratch[0]][2];
                    } else {
                        this.view.drawBarPanel(g, 2, this.cellPositions[scratch[0]][0], this.cellPositions[scratch[0]][1], 3);
                        scratch[1] = this.cellAnswers[scratch[0]];
                        // particlesPending is cleared after the first result paint, so each correct
                        // recalled cell gets its highlight added once.
                        if (particlesPending && cellMarked[scratch[0]] && this.cellPositions[scratch[0]][2] == this.cellAnswers[scratch[0]]) {
                            this.view.spawnParticles(this.cellPositions[scratch[0]][0] - this.cellSize / 2, this.cellPositions[scratch[0]][1] - this.cellSize / 2, this.cellSize, this.cellSize, true);
                        }
                    }
                    break;
            }
            if (scratch[1] != -1) {
                GameCanvas.drawSprite(g, this.view.getImage(GameCanvas.IMG_SYMBOLES), tileRegions[scratch[1]][0], tileRegions[scratch[1]][1], tileRegions[scratch[1]][2], tileRegions[scratch[1]][3], 0, this.cellPositions[scratch[0]][0], this.cellPositions[scratch[0]][1], 3);
            }
            scratch[0]++;
        }
    }
    
    /**
     * Applying the waiting change comes first, so a setup that itself sets nextState (Init moving
     * to Memorize) takes effect on the following call.
     */
    public final void update(long dt) {
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
            
            switch (state) {
                case 0: /* Init */
                    if (difficulty == 1) {
                        setRound(10);
                    } else {
                        setRound(0);
                    }
                    redrawHud = true;
                    this.score = 0;
                    // These five images are loaded here and unloaded in release.
                    this.view.loadImage(GameCanvas.IMG_TOOLTIP);
                    this.view.loadImage(GameCanvas.IMG_CASE);
                    this.view.loadImage(GameCanvas.IMG_CHRONO);
                    this.view.loadImage(GameCanvas.IMG_SYMBOLES);
                    this.view.loadImage(GameCanvas.IMG_SELECT2);
                    this.view.initBounds();
                    nextState = 1; /* Memorize */
                    break;
                    
                case 1: /* Memorize */
                    redrawHud = true;
                    // Builds a gridSize by gridSize layout; the code below writes each cell's
                    // symbol into column 2 of these entries.
                    cellPositions = this.view.layoutCells(gridSize, gridSize, 3);
                    this.cellAnswers = new int[this.cellPositions.length];
                    this.cellMarked = new boolean[this.cellPositions.length];
                    // Places the recall title 20 pixels plus the font ascent and half a bar piece
                    // above the first cell.
                    this.titleY = (short) (this.cellPositions[0][1] - GameUtil.ascent - this.view.barPieces[0][3] / 2 - 20);
                    // barCenterY is the midpoint between the bottom edge of the last row and layout
                    // position 1.
                    this.barCenterY = (short) (this.view.getBound(1) - (this.view.getBound(1) - (this.cellPositions[this.cellPositions.length - 1][1] + this.view.barPieces[0][3] / 2)) / 2);
                    this.barLeft = (short) ((240 - 25 * symbolCount - 5 - (barRegions[0][2] << 1)) / 2);
                    // The y difference between entries 3 and 0 needs at least four cells; the
                    // smallest grid in levelParams is 2 by 2.
                    this.cellSize = (short) (this.cellPositions[3][1] - this.cellPositions[0][1]);
                    
                    /* Random symbol for each cell; the first cells are the ones to recall */
                    for (scratch[0] = 0; scratch[0] < cellPositions.length; scratch[0]++) {
                        // Masking the sign bit keeps the value non-negative, so the result lies in
                        // 0 to symbolCount-1.
                        cellPositions[scratch[0]][2] = (GameUtil.random.nextInt() & 0x7fffffff) % symbolCount;
                        // The first cellsToRecall cells get -1, meaning to be recalled. The shuffle
                        // below scatters them over the grid.
                        if (scratch[0] < cellsToRecall) {
                            cellAnswers[scratch[0]] = -1;
                        } else {
                            cellAnswers[scratch[0]] = 0;
                        }
                    }
                    
                    /* Shuffle which cells must be recalled */
                    for (scratch[0] = 0; scratch[0] < cellPositions.length; scratch[0]++) {
                        scratch[1] = (GameUtil.random.nextInt() & 0x7fffffff) % cellPositions.length;
                        scratch[2] = cellAnswers[scratch[1]];
                        cellAnswers[scratch[1]] = cellAnswers[scratch[0]];
                        cellAnswers[scratch[0]] = scratch[2];
                    }
                    
                    /* The other cells keep showing their symbol */
                    for (scratch[0] = 0; scratch[0] < cellPositions.length; scratch[0]++) {
                        // 0 is the placeholder for shown cells. Each entry is tested once, before
                        // any true symbol (which may itself be 0) is copied in.
                        if (cellAnswers[scratch[0]] == 0) {
                            cellAnswers[scratch[0]] = cellPositions[scratch[0]][2];
                            cellMarked[scratch[0]] = false;
                        } else {
                            cellMarked[scratch[0]] = true;
                        }
                    }
                    
                    this.startLoopSound();
                    break;
                    
                case 2: /* Recall */
                    this.redrawHud = true;
                    this.redrawPanel = true;
                    // The cursor starts at 0, and the Recall update then moves it to the first
                    // hidden cell.
                    this.selectedIndex = 0;
                    this.cursorIndex = 0;
                    break;
                    
                case 3: /* Result */
                    redrawHud = true;
                    // The timer restarts here because it drives both the 2-second result display
                    // and the flashing of wrong cells.
                    this.elapsedMs = 0L;
                    cancelSounds();
                    
                    allMatched = true;
                    particlesPending = true;
                    // One point per hidden cell answered correctly; any miss clears allMatched.
                    for (scratch[0] = 0; scratch[0] < cellPositions.length; scratch[0]++) {
                        if (cellMarked[scratch[0]]) {
                            if (cellPositions[scratch[0]][2] == cellAnswers[scratch[0]]) {
                                score++;
                            } else {
                                allMatched = false;
                            }
                        }
                    }
                    
                    // A fully correct round earns one extra point and plays the success sound;
                    // otherwise the failure sound is played.
                    if (allMatched) {
                        GameUtil.playSound(32769, 1);
                        score++;
                    } else {
                        GameUtil.play(32770);
                    }
                    break;
                    
                case 4: /* Next round transition */
                    this.elapsedMs = 0L;
                    GameUtil.playSound(32771, 1);
                    redrawStatus = true;
                    break;
                    
                case 5: /* Game Over */
                    // Integer scaling, for example 15 points become 1500/30 = 50, which is then
                    // stored as a byte.
                    score = score * 100 / 30;
                    view.record(17, (byte) score, difficulty);
                    cancelSounds();
                    GameCanvas.playMenuMusic();
                    break;
            }
        }
        
        // Once the pause screen (screen 28) has closed, the loop sound is restarted;
        // startLoopSound plays it only in Memorize and Recall.
        if (pauseRequested && GameUtil.currentScreen != 28) {
            this.startLoopSound();
            pauseRequested = false;
        }
        
        switch (state) {
            case 1: /* Memorize */
                this.elapsedMs += dt;
                // Whole seconds are compared, so a 6-second limit ends once 6000 ms have passed.
                if (this.elapsedMs / 1000L >= this.timeLimit) {
                    nextState = 2; /* Recall */
                }
                break;
                
            case 2: /* Recall */
                /* Move the cursor to the next cell still to be filled */
                while (this.cellAnswers[this.cursorIndex] != -1) {
                    this.cursorIndex++;
                    if (this.cursorIndex >= this.cellPositions.length) {
                        nextState = 3; /* Result */
                        break;
                    }
                }
                break;
                
            case 3: /* Result */
                this.elapsedMs += dt;
                if (this.elapsedMs >= 2000L) {
                    // Rounds 0 to 9 or 10 to 19 make a game of ten rounds, so the round whose
                    // number + 1 is 10 or 20 is the last.
                    if (this.round + 1 == 10 || this.round + 1 == 20) {
                        nextState = 5; /* Game Over */
                    } else {
                        nextState = 4; /* Next round transition */
                    }
                }
                break;
                
            case 4: /* Next round transition */
                // Once the banner has finished, the next round starts in Memorize with the
                // settings from setRound.
                if (this.view.advanceBanner(dt)) {
                    this.nextState = 1; /* Memorize */
                    if (this.allMatched) {
                        // levelRow, the row of levelParams in use, advances only after a fully
                        // correct round. It starts at 0 or 10 and gains at most 9, so it stays
                        // within the 20 rows.
                        this.levelRow++;
                    }
                    // round is incremented before setRound, which then reloads grid size, symbol
                    // count, time and hidden cells from levelRow.
                    this.setRound(++this.round);
                }
                break;
                
            case 5: /* Game Over */
                this.view.advanceCoach(dt);
                break;
        }
    }

    public final void onKey(int keyMask) {
        // The pause key opens the pause menu in any state except Game Over; marking the view dirty
        // forces a full repaint when play resumes.
        if (keyMask == 8192 && state != 5) {
            cancelSounds();
            GameUtil.showPauseMenu();
            view.dirty = true;
            pauseRequested = true;
        }

        switch (state) {
            case 2: /* Recall */
                switch (keyMask) {
                    /* Previous symbol */
                    case 16:
                    case 32768:
                        // Adding symbolCount before the modulo keeps the result non-negative: with
                        // 3 symbols, 0 becomes (0+3-1)%3 = 2.
                        selectedIndex = (byte) ((selectedIndex + symbolCount - 1) % symbolCount);
                        break;
                    /* Place the selected symbol */
                    case 32:
                    case 16384:
                        // The guard covers the moment after the last cell is filled, when
                        // cursorIndex equals the cell count; the next update moves the cursor past
                        // filled cells.
                        if (cursorIndex < cellAnswers.length) cellAnswers[this.cursorIndex] = this.selectedIndex;
                        break;
                    /* Next symbol */
                    case 64:
                    case 65536:
                        selectedIndex = (byte) ((selectedIndex + 1) % symbolCount);
                        break;
                }
                // Any key during recall redraws the panel, since the selection or a cell may have
                // changed.
                redrawPanel = true;
                break;

            case 5: /* Game Over */
                // On the Game Over screen, keys go to the view together with the scaled score.
                view.onKeyPress(keyMask, score, 1, difficulty);
                break;
        }
    }
    
    /**
     * Sets the round and loads that round's settings from the levelParams row picked by levelRow.
     */
    private void setRound(int r) {
        round = r;
        // levelRow is fixed from the first round only. Later calls keep the value that the
        // success count has advanced.
        if (levelRow == -1) {
            levelRow = round;
        }
        gridSize = levelParams[levelRow][0];
        symbolCount = levelParams[levelRow][1];
        timeLimit = levelParams[levelRow][2];
        cellsToRecall = levelParams[levelRow][3];
    }
    
    /**
     * Drops the grid arrays and the scratch storage and unloads the images loaded in Init; paint
     * and update read these arrays, so release comes after the last of those calls.
     */
    public final void release() {
        scratch = null;
        cellPositions = null;
        cellAnswers = null;
        cellMarked = null;
        view.unloadImage(GameCanvas.IMG_TOOLTIP);
        view.unloadImage(GameCanvas.IMG_CASE);
        view.unloadImage(GameCanvas.IMG_CHRONO);
        view.unloadImage(GameCanvas.IMG_SYMBOLES);
        view.unloadImage(GameCanvas.IMG_SELECT2);
    }
    
    /**
     * Starts the looping sound only in Memorize and Recall; in other states it does nothing.
     */
    private void startLoopSound() {
        switch (state) {
            case 1: case 2:
                GameUtil.playSound(32773, -1);
                break;
        }
    }
    
    /**
     * Stops each of the game's four sounds, but only the one currently playing.
     */
    private static void cancelSounds() {
        GameUtil.stopIfCurrent(32773);
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }
}
