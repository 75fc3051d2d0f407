import javax.microedition.lcdui.Graphics;

public final class GameBoard
{
    private static final int[] smcSize = new int[]{10, 8, 6, 4};
    // the six slot positions on screen, filled in when a game starts
    private static final int[][] smcPos = new int[6][2];
    private static final byte[] smcNumb = new byte[]{1, 2};
    private static final byte[][] smcTiming;
    private GameCanvas smcGameCnv;
    private int smcGameState;
    private int smcPause;
    private int[] smcCntI;
    private int smcStartLevel;
    private int smcLevel;
    private int smcTemp;
    private short smcOrgX;
    private short smcOrgY;
    private boolean smcSndPlayed;
    private boolean smcSndPlayed1;
    private boolean smcSndPlayed2;
    private short smcTimer1;
    private long smcTimer2;
    private boolean smcImpossible;
    private byte smcCrossPos;
    private byte smcSelect;
    private boolean smcNotify;
    private boolean smcReady;
    // coordinates in these tables are stored multiplied by 100
    private short[][] smcDropDown;
    private short[][] smcDropDown2;
    private byte smcTarget;
    private short smcSize1;
    private short smcTiming1;
    private boolean smcRedraw = false;
    private boolean smcRender = false;
    private int smcScore;

    public GameBoard(GameCanvas gameCanvas, int level) {
        smcGameState = -1;
        smcPause = -1;
        smcCntI = new int[4];
        smcStartLevel = 0;
        smcLevel = 0;
        smcTemp = -1;
        smcSndPlayed = false;
        smcTimer2 = 0L;
        smcDropDown = new short[smcNumb[1]][8];
        smcDropDown2 = new short[3][8];
        smcScore = 0;
        this.smcGameCnv = gameCanvas;
        smcPause = 0;
        smcStartLevel = level;
        GameUtil.stopSound();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while a state change is pending, so a frame is never painted from a
        // half-set-up state.
        if (smcPause != -1) {
            return;
        }
        if (smcGameCnv.dirty) {
            GameCanvas.clipFull(g);
            drawTxtTime(g);
            smcGameCnv.dirty = false;
        }
        if (smcRedraw) {
            drawTxtTime(g);
            smcRedraw = false;
        }
        if (smcRender) {
            drawBbScore(g);
            smcRender = false;
        }
        switch (smcGameState) {
            case 1: {
                smcGameCnv.drawFloor(g);
                drawDropDownFrame1(g);
                drawTimeString(g);
                break;
            }
            case 2: {
                smcGameCnv.drawFloor(g);
                drawDropDownFrame1(g);
                break;
            }
            case 3: {
                smcGameCnv.drawFloor(g);
                drawDropDownFrame1(g);
                if (smcSndPlayed1) {
                    GameUtil.selectFont(1);
                    for (smcCntI[0] = 0; smcCntI[0] < 3; ++smcCntI[0]) {
                        g.drawImage(smcGameCnv.getImage(GameCanvas.IMG_NUMERO_CASE), smcDropDown2[smcCntI[0]][2] / 100, smcDropDown2[smcCntI[0]][3] / 100 - 25, 33);
                        GameUtil.drawString(g, new StringBuffer().append("").append(smcDropDown2[smcCntI[0]][0]).toString(), smcDropDown2[smcCntI[0]][2] / 100, smcDropDown2[smcCntI[0]][3] / 100 - 25, 33);
                        GameCanvas.clipFull(g);
                    }
                    smcGameCnv.drawFrame(g, smcOrgX, smcOrgY, 9, 3);
                    GameUtil.drawWrappedText(g, 190 + smcTarget, 120, smcOrgY + smcGameCnv.gridLayout[0][3] * 3 / 2, 9 * smcGameCnv.gridLayout[0][2], smcGameCnv.getBottom() / 2, 0, 3);
                }
                break;
            }
            case 4: {
                smcGameCnv.drawFloor(g);
                drawDropDownFrame1(g);
                drawTimeString(g);
                break;
            }
            case 5: {
                smcGameCnv.drawFloor(g);
                smcGameCnv.drawBanner(g, smcLevel - smcStartLevel * 5 + 2);
                drawTimeString(g);
                break;
            }
            case 6: {
                smcGameCnv.drawMainScreen(g, smcScore);
                break;
            }
        }
    }

    private void drawTxtTime(final Graphics graphics) {
        this.drawBbScore(graphics);
        this.drawTimeString(graphics);
    }

    private void drawBbScore(final Graphics graphics) {
        this.smcGameCnv.drawArrows(graphics, false, true, -1, 4, true);
    }

    private void drawTimeString(final Graphics graphics) {
        this.smcGameCnv.drawHeader(graphics, new StringBuffer().append(String.valueOf(this.smcLevel - this.smcStartLevel * 5 + 1)).append("/").append(5).toString(), 188, false);
    }

    private void drawDropDownFrame1(final Graphics graphics) {
        GameCanvas.clipFull(graphics);
        if (this.smcGameState != 3) {
            // Tiles are drawn only outside state 3, so they stay hidden while the player picks a
            // cup. smcNumb[smcStartLevel] gives 1 or 2 tiles.
            for (this.smcCntI[0] = 0; this.smcCntI[0] < GameBoard.smcNumb[this.smcStartLevel]; ++this.smcCntI[0]) {
                switch (this.smcCntI[0]) {
                    case 0: {
                        this.smcCntI[1] = GameCanvas.IMG_BALLE;
                        break;
                    }
                    case 1: {
                        this.smcCntI[1] = GameCanvas.IMG_CARREZARB;
                        break;
                    }
                }
                graphics.drawImage(this.smcGameCnv.getImage(this.smcCntI[1]), this.smcDropDown[this.smcCntI[0]][2] / 100, this.smcDropDown[this.smcCntI[0]][3] / 100, 3);
                // The effect is spawned once, on the first frame at least 1 second into a
                // correct-answer reveal; clearing smcSndPlayed2 stops it from repeating.
                if (this.smcReady && this.smcGameState == 4 && this.smcCntI[0] == this.smcTarget && this.smcSndPlayed2 && this.smcTimer2 >= 1000L) {
                    this.smcSndPlayed2 = false;
                    this.smcGameCnv.spawnParticle(this.smcDropDown[this.smcCntI[0]][2] / 100, this.smcDropDown[this.smcCntI[0]][3] / 100, (byte)1);
                }
            }
        }
        for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
            // After a wrong answer, the cup over the target is drawn only during the first half of
            // each second, which makes it blink.
            if (this.smcGameState >= 4) {
                if (!this.smcReady) {
                    // after a wrong answer the target cup blinks
                    if ((this.smcDropDown2[this.smcCntI[0]][7] != this.smcTarget || this.smcTimer2 % 1000L <= 500L) && this.smcDropDown2[this.smcCntI[0]][7] == this.smcTarget) {
                        continue;
                    }
                }
            }
            graphics.drawImage(this.smcGameCnv.getImage(GameCanvas.IMG_CACHEUR2), this.smcDropDown2[this.smcCntI[0]][2] / 100, this.smcDropDown2[this.smcCntI[0]][3] / 100 - this.smcDropDown2[this.smcCntI[0]][4], 3);
        }
    }

    /**
     * Applies any pending state change first: smcPause holds the next state, and -1 means none is
     * pending. After that the current state advances by one frame. n is the elapsed time in
     * milliseconds.
     */
    public final void update(final long n) {
        if (this.smcPause != -1) {
            this.smcGameState = this.smcPause;
            this.smcPause = -1;
            switch (this.smcGameState) {
                case 0: {
                    if (this.smcStartLevel == 1) {
                        this.setRound(5);
                    } else {
                        this.setRound(0);
                    }
                    this.smcRedraw = true;
                    this.smcScore = 0;
                    this.smcGameCnv.loadImage(GameCanvas.IMG_CADRE);
                    this.smcGameCnv.loadImage(GameCanvas.IMG_BALLE);
                    this.smcGameCnv.loadImage(GameCanvas.IMG_CARREZARB);
                    this.smcGameCnv.loadImage(GameCanvas.IMG_CACHEUR2);
                    this.smcGameCnv.loadImage(GameCanvas.IMG_NUMERO_CASE);
                    this.smcGameCnv.initBounds();
                    this.smcGameCnv.loadImage(GameCanvas.IMG_CACHEUR2);
                    // The board is centred in a 240-pixel width. The value is halved with a shift,
                    // which binds after the subtraction.
                    this.smcOrgX = (short)(240 - this.smcGameCnv.gridLayout[5][2] - 9 * this.smcGameCnv.gridLayout[0][2] >> 1);
                    this.smcOrgY = (short)((this.smcGameCnv.getBottom() / 2 - this.smcGameCnv.rowOffset(3) >> 1) + 160);
                    GameBoard.smcPos[0][0] = 120;
                    GameBoard.smcPos[0][1] = this.smcGameCnv.getBottom() / 4 + this.smcGameCnv.getBound(0);
                    GameBoard.smcPos[1][0] = 180;
                    GameBoard.smcPos[1][1] = this.smcGameCnv.getBottom() / 4 + this.smcGameCnv.getBottom() / 8 + this.smcGameCnv.getBound(0);
                    GameBoard.smcPos[2][0] = 180;
                    GameBoard.smcPos[2][1] = this.smcGameCnv.getBottom() - (this.smcGameCnv.getBottom() + this.smcGameCnv.getBottom() / 2) / 4 + this.smcGameCnv.getBound(0);
                    GameBoard.smcPos[3][0] = 120;
                    GameBoard.smcPos[3][1] = this.smcGameCnv.getBottom() - this.smcGameCnv.getBottom() / 4 + this.smcGameCnv.getBound(0);
                    GameBoard.smcPos[4][0] = 60;
                    GameBoard.smcPos[4][1] = this.smcGameCnv.getBottom() - (this.smcGameCnv.getBottom() + this.smcGameCnv.getBottom() / 2) / 4 + this.smcGameCnv.getBound(0);
                    GameBoard.smcPos[5][0] = 60;
                    GameBoard.smcPos[5][1] = this.smcGameCnv.getBottom() / 4 + this.smcGameCnv.getBottom() / 8 + this.smcGameCnv.getBound(0);
                    this.smcPause = 1;
                    break;
                }
                case 1: {
                    this.smcRedraw = true;
                    for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                        // Cups start on the even slots 0, 2 and 4. Column 1 holds the slot index
                        // and columns 2 and 3 hold the position times 100. Column 4 is a height
                        // offset that counts down to 0 as the cup drops in.
                        this.smcDropDown2[this.smcCntI[0]][2] = (short)(GameBoard.smcPos[this.smcCntI[0] << 1][0] * 100);
                        this.smcDropDown2[this.smcCntI[0]][3] = (short)(GameBoard.smcPos[this.smcCntI[0] << 1][1] * 100);
                        this.smcDropDown2[this.smcCntI[0]][4] = this.smcGameCnv.getBottom();
                        this.smcDropDown2[this.smcCntI[0]][1] = (short)(this.smcCntI[0] << 1);
                    }
                    this.smcCntI[1] = 0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 3;
                    this.smcDropDown[0][2] = (short)(GameBoard.smcPos[this.smcCntI[1] << 1][0] * 100);
                    this.smcDropDown[0][3] = (short)(GameBoard.smcPos[this.smcCntI[1] << 1][1] * 100);
                    for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                        if (this.smcDropDown2[this.smcCntI[0]][1] == this.smcCntI[1] << 1) {
                            this.smcDropDown[0][1] = this.smcDropDown2[this.smcCntI[0]][1];
                        }
                    }
                    this.smcCntI[1] = (this.smcCntI[1] + (1 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2)) % 3;
                    this.smcDropDown[1][2] = (short)(GameBoard.smcPos[this.smcCntI[1] << 1][0] * 100);
                    this.smcDropDown[1][3] = (short)(GameBoard.smcPos[this.smcCntI[1] << 1][1] * 100);
                    this.smcCntI[0] = 0;
                    while (this.smcCntI[0] < 3) {
                        if (this.smcDropDown2[this.smcCntI[0]][1] == this.smcCntI[1] << 1) {
                            this.smcDropDown[1][1] = this.smcDropDown2[this.smcCntI[0]][1];
                        }
                        ++this.smcCntI[0];
                    }
                    // Two cups get different start slots: the second slot index is moved 1 or 2
                    // places on from the first, modulo 3. For example, a first slot of 2 plus 1
                    // gives (2+1)%3 = 0, so the second cup starts on slot 0.
                    break;
                }
                case 2: {
                    this.smcTimer2 = 0L;
                    this.plan1();
                    break;
                }
                case 3: {
                    this.smcRedraw = true;
                    this.smcSndPlayed1 = false;
                    this.smcSelect = -1;
                    this.smcCntI[0] = 0;
                    while (this.smcCntI[0] < GameBoard.smcNumb[this.smcStartLevel]) {
                        this.smcDropDown[this.smcCntI[0]][3] = (short)(GameBoard.smcPos[1][1] * 100);
                        ++this.smcCntI[0];
                    }
                    break;
                }
                case 4: {
                    this.smcRedraw = true;
                    this.smcSndPlayed2 = true;
                    this.smcTimer2 = 0L;
                    break;
                }
                case 5: {
                    GameUtil.playSound(32771, 1);
                    this.smcTimer2 = 0L;
                    this.smcRender = true;
                    break;
                }
                case 6: {
                    // The score is cast to a byte; at 20 points over five rounds, at most 100
                    // points, it fits.
                    this.smcGameCnv.record(19, (byte)this.smcScore, this.smcStartLevel);
                    this.stopEffect();
                    GameCanvas.resetSound();
                    break;
                }
            }
        }
        if (this.smcSndPlayed && GameUtil.fontScale != 28) {
            this.noSnd();
            this.smcSndPlayed = false;
        }
        switch (this.smcGameState) {
            case 1: {
                for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                    // The state moves on only after all three cups have landed. smcPause may be
                    // set more than once in the same frame.
                    if (this.smcDropDown2[this.smcCntI[0]][4] > 0) {
                        this.smcDropDown2[this.smcCntI[0]][4] -= this.smcGameCnv.getBottom() / 20;
                        if (this.smcDropDown2[this.smcCntI[0]][4] <= 0) {
                            this.smcDropDown2[this.smcCntI[0]][4] = 0;
                        }
                    } else {
                        this.smcPause = 2;
                    }
                }
                break;
            }
            case 2: {
                this.smcTimer2 += n;
                for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                    this.smcDropDown2[this.smcCntI[0]][2] += this.smcDropDown2[this.smcCntI[0]][5];
                    this.smcDropDown2[this.smcCntI[0]][3] += this.smcDropDown2[this.smcCntI[0]][6];
                }
                for (this.smcCntI[0] = 0; this.smcCntI[0] < GameBoard.smcNumb[this.smcStartLevel]; ++this.smcCntI[0]) {
                    this.smcDropDown[this.smcCntI[0]][2] += this.smcDropDown[this.smcCntI[0]][5];
                    this.smcDropDown[this.smcCntI[0]][3] += this.smcDropDown[this.smcCntI[0]][6];
                }
                ++this.smcTimer1;
                // A move lasts smcSize[smcTiming1] frames: 10, 8, 6 or 4, so higher timing indexes
                // give faster swaps.
                if (this.smcTimer1 >= GameBoard.smcSize[this.smcTiming1]) {
                    // A round ends only after smcSize1 seconds have passed and only once the cups
                    // are back on even slots, so the answer is always asked with the cups in the
                    // three left-to-right places. Snapping every cup to its exact slot here
                    // removes the rounding left over from the per-frame steps.
                    if (this.smcTimer2 >= this.smcSize1 * 1000 && this.smcDropDown2[0][1] % 2 == 0) {
                        for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                            this.smcDropDown2[this.smcCntI[0]][2] = (short)(GameBoard.smcPos[this.smcDropDown2[this.smcCntI[0]][1]][0] * 100);
                            this.smcDropDown2[this.smcCntI[0]][3] = (short)(GameBoard.smcPos[this.smcDropDown2[this.smcCntI[0]][1]][1] * 100);
                            this.smcDropDown2[this.smcCntI[0]][7] = -1;
                            this.smcCntI[1] = 0;
                            while (this.smcCntI[1] < GameBoard.smcNumb[this.smcStartLevel]) {
                                // The final owner of each cup is worked out again from the slots
                                // the tiles end on, because a tile may have hopped during the last
                                // move.
                                if (this.smcDropDown2[this.smcCntI[0]][1] == this.smcDropDown[this.smcCntI[1]][1]) {
                                    this.smcDropDown2[this.smcCntI[0]][7] = (short)this.smcCntI[1];
                                }
                                ++this.smcCntI[1];
                            }
                        }
                        this.smcPause = 3;
                        break;
                    }
                    this.plan1();
                }
                break;
            }
            case 3: {
                this.smcCntI[1] = 0;
                if (!this.smcSndPlayed1) {
                    for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                        // All three cups slide to the height of slot 1, 1200 units (12 pixels) per
                        // frame, and the step is clamped so no cup passes that height. smcCntI[1]
                        // stays 0 only once every cup has arrived.
                        if (this.smcDropDown2[this.smcCntI[0]][3] > GameBoard.smcPos[1][1] * 100) {
                            this.smcDropDown2[this.smcCntI[0]][3] = (short)Math.max(this.smcDropDown2[this.smcCntI[0]][3] - 1200, GameBoard.smcPos[1][1] * 100);
                            this.smcCntI[1] = 1;
                        } else if (this.smcDropDown2[this.smcCntI[0]][3] < GameBoard.smcPos[1][1] * 100) {
                            this.smcDropDown2[this.smcCntI[0]][3] = (short)Math.min(this.smcDropDown2[this.smcCntI[0]][3] + 1200, GameBoard.smcPos[1][1] * 100);
                            this.smcCntI[1] = 1;
                        }
                    }
                    if (this.smcCntI[1] == 0) {
                        for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
                            // Once lined up, cups are numbered 1 to 3 from left to right by their
                            // x position, which must be 60, 120 or 180. These numbers are what
                            // keys 2, 4 and 8 choose between in onKey.
                            if (this.smcDropDown2[this.smcCntI[0]][2] / 100 < 80) {
                                this.smcDropDown2[this.smcCntI[0]][0] = 1;
                            } else if (this.smcDropDown2[this.smcCntI[0]][2] / 100 == 120) {
                                this.smcDropDown2[this.smcCntI[0]][0] = 2;
                            } else if (this.smcDropDown2[this.smcCntI[0]][2] / 100 > 160) {
                                this.smcDropDown2[this.smcCntI[0]][0] = 3;
                            }
                        }
                        this.smcSndPlayed1 = true;
                        this.noSnd();
                    }
                }
                this.smcGameCnv.advanceFrame(n);
                break;
            }
            case 4: {
                this.smcTimer2 += n;
                if (this.smcTimer2 >= 2000L) {
                    // Every round ends with the progress screen, except the last of each group of
                    // five (level 4 or 9), which goes to the score screen instead.
                    if (this.smcLevel + 1 != 5 && this.smcLevel + 1 != 10) {
                        this.smcPause = 5;
                    } else {
                        this.smcPause = 6;
                    }
                }
                // smcSelect was set in cmp1 before state 4 was entered, so the index is valid
                // here. If the keys picked no cup, state 4 is never reached.
                if (this.smcDropDown2[this.smcSelect][4] < this.smcGameCnv.getBottom()) {
                    this.smcDropDown2[this.smcSelect][4] += (short)(this.smcGameCnv.getBottom() / 20);
                }
                break;
            }
            case 5: {
                if (this.smcGameCnv.advancePulse(n)) {
                    this.smcPause = 1;
                    if (this.smcReady) {
                        // smcTemp only moves up on a correct answer, so the speed table row climbs
                        // just when the player wins. setRound sets it only while it is still -1.
                        ++this.smcTemp;
                    }
                    // The new level must be set before state 1 draws the next deal.
                    this.setRound(++this.smcLevel);
                }
                break;
            }
            case 6: {
                this.smcGameCnv.advanceFrame(n);
                break;
            }
        }
    }

    public final void onKey(final int n) {
        // Key 8192 pauses the game in every state except the final score screen.
        if (n == 8192 && this.smcGameState != 6) {
            this.stopEffect();
            GameUtil.showMainMenu();
            this.smcGameCnv.dirty = true;
            this.smcSndPlayed = true;
        }
        switch (this.smcGameState) {
            case 3: {
                switch (n) {
                    case 2: {
                        this.cmp1(1);
                        break;
                    }
                    case 4: {
                        this.cmp1(2);
                        break;
                    }
                    case 8: {
                        this.cmp1(3);
                        break;
                    }
                }
                break;
            }
            case 6: {
                this.smcGameCnv.onKeyPress(n, smcScore, 2, smcStartLevel);
                break;
            }
        }
    }

    /**
     * n is the 1-to-3 left-to-right number of a cup. The check on smcSndPlayed1 makes only the
     * first key press after the line-up count. A match on the target adds 20 points.
     */
    private void cmp1(final int n) {
        if (!this.smcSndPlayed1) {
            return;
        }
        this.smcSndPlayed1 = false;
        this.stopEffect();
        for (this.smcCntI[0] = 0; this.smcCntI[0] < 3; ++this.smcCntI[0]) {
            // If no cup carries number n, the pick is dropped and smcSndPlayed1 stays false, so
            // later key presses are ignored as well.
            if (this.smcDropDown2[this.smcCntI[0]][0] == n) {
                this.smcSelect = (byte)this.smcCntI[0];
                if (this.smcDropDown2[this.smcCntI[0]][7] == this.smcTarget) {
                    GameUtil.playSound(32769, 1);
                    this.smcReady = true;
                    this.smcScore += 20;
                    this.smcPause = 4;
                } else {
                    GameUtil.play(32770);
                    this.smcReady = false;
                    this.smcPause = 4;
                }
                break;
            }
        }
    }

    private void plan1() {
        this.smcTimer1 = 0;
        this.smcImpossible = false;
        GameUtil.playSound(8207, 1);
        if (this.smcDropDown2[0][1] % 2 == 0) {
            // A move is drawn only while every slot index is even, that is, while the three cups
            // sit on slots 0, 2 and 4. smcNotify then turns all cups one slot backwards; otherwise
            // they turn one slot forwards.
            this.smcNotify = 0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0;
            // In half of these draws the move is a cross. The cup on smcCrossPos jumps 3 slots to
            // the opposite side, the cup two slots ahead of it steps back one, and the third steps
            // forward one. From slots {0,2,4} with a cross at 0, this gives 0→3, 2→1 and 4→5, so
            // no two cups end on the same slot.
            if (0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                this.smcImpossible = true;
                this.smcCrossPos = (byte)this.smcDropDown2[0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 3][1];
            }
        }
        this.smcCntI[0] = 0;
        while (this.smcCntI[0] < 3) {
            this.smcDropDown2[this.smcCntI[0]][7] = -1;
            this.smcDropDown2[this.smcCntI[0]][0] = this.smcDropDown2[this.smcCntI[0]][1];
            if (!this.smcImpossible) {
                if (this.smcNotify) {
                    this.smcDropDown2[this.smcCntI[0]][1] = (short)((this.smcDropDown2[this.smcCntI[0]][0] + 6 - 1) % 6);
                } else {
                    this.smcDropDown2[this.smcCntI[0]][1] = (short)((this.smcDropDown2[this.smcCntI[0]][0] + 1) % 6);
                }
            } else if (this.smcDropDown2[this.smcCntI[0]][0] == this.smcCrossPos) {
                this.smcDropDown2[this.smcCntI[0]][1] = (short)((this.smcDropDown2[this.smcCntI[0]][0] + 3) % 6);
            } else if (this.smcDropDown2[this.smcCntI[0]][0] == (this.smcCrossPos + 2) % 6) {
                this.smcDropDown2[this.smcCntI[0]][1] = (short)((this.smcDropDown2[this.smcCntI[0]][0] + 6 - 1) % 6);
            } else {
                this.smcDropDown2[this.smcCntI[0]][1] = (short)((this.smcDropDown2[this.smcCntI[0]][0] + 1) % 6);
            }
            // The per-frame step is the distance in pixels times 100, divided by the frame count
            // smcSize[smcTiming1]. For example, going from x 120 to 180 at 10 frames gives
            // 60*100/10 = 600, which is 6 pixels each frame. Integer division can leave the cup a
            // little short, which is why a finished move snaps cups onto their slot.
            this.smcDropDown2[this.smcCntI[0]][5] = (short)((GameBoard.smcPos[this.smcDropDown2[this.smcCntI[0]][1]][0] - GameBoard.smcPos[this.smcDropDown2[this.smcCntI[0]][0]][0]) * 100 / GameBoard.smcSize[this.smcTiming1]);
            this.smcDropDown2[this.smcCntI[0]][6] = (short)((GameBoard.smcPos[this.smcDropDown2[this.smcCntI[0]][1]][1] - GameBoard.smcPos[this.smcDropDown2[this.smcCntI[0]][0]][1]) * 100 / GameBoard.smcSize[this.smcTiming1]);
            this.smcCntI[1] = 0;
            // Column 7 records which tile, if any, sits under this cup at its start slot; -1 means
            // the cup is empty. It must be filled in before the tiles take their new targets
            // below.
            while (this.smcCntI[1] < GameBoard.smcNumb[this.smcStartLevel]) {
                if (this.smcDropDown2[this.smcCntI[0]][0] == this.smcDropDown[this.smcCntI[1]][1]) {
                    this.smcDropDown2[this.smcCntI[0]][7] = (short)this.smcCntI[1];
                }
                ++this.smcCntI[1];
            }
            ++this.smcCntI[0];
        }
        // At times a tile hops from its cup into the empty cup. This can only happen on the first
        // half of the round (smcTimer2 up to smcSize1*500 ms) and only while tile 0 sits on an
        // even slot. smcCntI[3] holds the tile that hops, or -1 when none does.
        if (this.smcDropDown[0][0] % 2 == 0 && 0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0 && this.smcTimer2 <= this.smcSize1 * 500) {
            // With smcStartLevel 0 only one tile is in play, so the modulus is 1 and tile 0 is
            // always picked.
            this.smcCntI[3] = 0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (GameBoard.smcNumb[this.smcStartLevel] - 1 + 1);
        } else {
            this.smcCntI[3] = -1;
        }
        this.smcCntI[0] = 0;
        while (this.smcCntI[0] < GameBoard.smcNumb[this.smcStartLevel]) {
            // Each tile follows the cup recorded over it in column 7. The hopping tile instead
            // follows the cup whose column 7 is -1. This step relies on column 7 having just been
            // filled in above.
            this.smcDropDown[this.smcCntI[0]][0] = this.smcDropDown[this.smcCntI[0]][1];
            if (this.smcCntI[0] != this.smcCntI[3]) {
                this.smcCntI[1] = 0;
                while (this.smcCntI[1] < 3) {
                    if (this.smcDropDown2[this.smcCntI[1]][7] == this.smcCntI[0]) {
                        this.smcDropDown[this.smcCntI[0]][1] = this.smcDropDown2[this.smcCntI[1]][1];
                    }
                    ++this.smcCntI[1];
                }
            } else {
                this.smcCntI[1] = 0;
                while (this.smcCntI[1] < 3) {
                    if (this.smcDropDown2[this.smcCntI[1]][7] == -1) {
                        this.smcDropDown[this.smcCntI[0]][1] = this.smcDropDown2[this.smcCntI[1]][1];
                    }
                    ++this.smcCntI[1];
                }
            }
            this.smcDropDown[this.smcCntI[0]][2] = (short)(GameBoard.smcPos[this.smcDropDown[this.smcCntI[0]][0]][0] * 100);
            this.smcDropDown[this.smcCntI[0]][3] = (short)(GameBoard.smcPos[this.smcDropDown[this.smcCntI[0]][0]][1] * 100);
            this.smcDropDown[this.smcCntI[0]][5] = (short)((GameBoard.smcPos[this.smcDropDown[this.smcCntI[0]][1]][0] - GameBoard.smcPos[this.smcDropDown[this.smcCntI[0]][0]][0]) * 100 / GameBoard.smcSize[this.smcTiming1]);
            this.smcDropDown[this.smcCntI[0]][6] = (short)((GameBoard.smcPos[this.smcDropDown[this.smcCntI[0]][1]][1] - GameBoard.smcPos[this.smcDropDown[this.smcCntI[0]][0]][1]) * 100 / GameBoard.smcSize[this.smcTiming1]);
            ++this.smcCntI[0];
        }
    }

    /**
     * Speed comes from row smcTemp of smcTiming, which must stay below 10. The first column is the
     * minimum round length in seconds and the second is the index into smcSize. The target tile is
     * drawn from 0 to smcStartLevel.
     */
    private void setRound(final int n) {
        this.smcLevel = n;
        if (this.smcTemp == -1) {
            this.smcTemp = this.smcLevel;
        }
        this.smcSize1 = (short)GameBoard.smcTiming[this.smcTemp][0];
        this.smcTiming1 = (short)GameBoard.smcTiming[this.smcTemp][1];
        this.smcTarget = (byte)(0 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (this.smcStartLevel + 1));
    }

    /**
     * After this call the board cannot be painted or updated, because its arrays are set to null.
     */
    public final void release() {
        this.smcCntI = null;
        this.smcDropDown = null;
        this.smcDropDown2 = null;
        this.smcGameCnv.unloadImage(GameCanvas.IMG_CADRE);
        this.smcGameCnv.unloadImage(GameCanvas.IMG_BALLE);
        this.smcGameCnv.unloadImage(GameCanvas.IMG_CARREZARB);
        this.smcGameCnv.unloadImage(GameCanvas.IMG_CACHEUR2);
        this.smcGameCnv.unloadImage(GameCanvas.IMG_NUMERO_CASE);
    }

    private void noSnd() {
        switch (this.smcGameState) {
            case 3: {
                GameUtil.playSound(32773, -1);
                break;
            }
        }
    }

    private static void stopEffect() {
        GameUtil.stopIfCurrent(32773);
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }

    static {
        // Rows are indexed by smcTemp: {seconds per round, smcSize index}. Later rows give longer
        // rounds with faster moves.
        smcTiming = new byte[][] { new byte[] { 4, 0 }, new byte[] { 4, 0 }, new byte[] { 4, 1 }, new byte[] { 5, 2 }, new byte[] { 5, 2 }, new byte[] { 5, 2 }, new byte[] { 5, 2 }, new byte[] { 6, 3 }, new byte[] { 6, 3 }, new byte[] { 6, 3 } };
    }
}
