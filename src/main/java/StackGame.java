import javax.microedition.lcdui.Graphics;

public final class StackGame {
    private static final short[] POINTS_PER_THROW = {10, 7};
    private static final short[] BLOCK_WIDTH = {43, 92, 50};
    private static final short[] BLOCK_START_OFFSET = {114, 89, 20};
    private static final short[] INITIAL_BONUS_SPIN = {0, 100, 20, 0};
    private static final short[] ROCKET_STEP = {10, -150, 150};
    private static final short[] CONSTANT_ACCEL = {4, 8, 12, 16, 21};
    private static final short[][] BLOCK_RENDER_RECTS = 
            {{55, 32, 4, 4},
            {44, 32, 11, 11},
            {76, 0, 22, 23},
            {44, 0, 32, 32},
            {0, 0, 44, 44}};
    private static final short[] HUD_Y_POSITIONS = {20, 108, 185};
    private static final short[][] ITEM_SPAWN_RECTS = {{0, 28, 36, 60}, {78, 31, 161, 38}};
    private static final short[][] BONUS_ICON_FRAMES = {{24, 12, 8, 9}, {23, 0, 12, 12}, {0, 0, 23, 23}};
    private static final byte[][] STAGES = {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 3}, {0, 1, 3}, {1, 0, 3}, {1, 0, 3}, {1, 0, 4}, {1, 0, 4}, {1, 0, 5}};
    private GameCanvas midlet;
    /**
     * -1 means no pending change; the constructor queues state 0.
     */
    private int state = -1;
    private int nextState = -1;
    /**
     * Scratch shared by paint and update; no value survives between calls.
     */
    private int[] loc = new int[4];
    private int turn = 0;
    private int round = 0;
    private int levelCurrent = -1;
    private boolean check;
    private short[] location = new short[2];
    private short[] size = new short[2];
    private short[] locationBG = new short[2];
    private long time = 0L;
    private int sign;
    private int sqr;
    private int[] locationBlock = new int[2];
    private int[] crimeCheckCount = new int[2];
    private boolean isUpdateRound = false;
    private boolean isUpdateStack = false;
    private boolean isUpdateTitle = false;
    private boolean passedTarget = false;
    private boolean isSecondPartOfAnimation = false;
    private int score = 0;
    private boolean isKeyPressed;
    private boolean isHit;
    private boolean isArcing;
    private boolean isBouncingUp;
    private boolean isEarlyHit;
    private boolean isPerfectHeightHit;
    private byte modeThrow;
    private boolean modeItem;
    private byte index;
    private short startCountDown;
    private short upBonus;
    private byte hitAnimFrame;
    private int[][] item;
    private short horizSprite;
    private short speedMovement;
    private int dx;
    private int dy;
    private int dxPower;
    private int dyPower;
    private int movingSpeedShadow;
    private int MovingAdd;

    public StackGame(GameCanvas midlet, int turn) {
        this.midlet = midlet;
        nextState = 0;
        this.turn = turn;
        GameUtil.stopSound();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while a state change is pending, so paint never shows a state before
        // update has set it up; item is null until then.
        if (nextState != -1) {
            return;
        }
        if (midlet.dirty) {
            GameCanvas.clipFull(g);
            PaintAllTitle(g);
            midlet.dirty = false;
        }
        if (isUpdateRound) {
            PaintLevelRoundTitle(g);
            isUpdateRound = false;
        }
        if (isUpdateStack) {
            PaintAllTitle(g);
            isUpdateStack = false;
        }
        if (isUpdateTitle) {
            PaintGameName(g);
            isUpdateTitle = false;
        }
        switch (state) {
            case 1:
                PaintBG(g);
                PaintBlock(g);
                PaintStackBonus(g);
                return;
            case 2:
                PaintBG(g);
                // Picks one of five sprite sizes from how far the block has come, clamped to the
                // largest. The divisor stays positive: the target offset is 16..50, so
                // locationBlock[0] / 100 - 114 is 33..67 and the step 6..13. Example: offset 25
                // gives step 11, and dx 5776 gives 57 / 11 = 5, clamped to 4.
                horizSprite = (short) Math.min(dx / 100 / ((locationBlock[0] / 100 - BLOCK_START_OFFSET[0]) / CONSTANT_ACCEL.length), CONSTANT_ACCEL.length - 1);
                if (!isHit) {
                    loc[0] = location[0] + BLOCK_START_OFFSET[0] + dx / 100 - BLOCK_RENDER_RECTS[horizSprite][2] / 2;
                } else {
                    loc[0] = location[0] + BLOCK_START_OFFSET[0] + BLOCK_START_OFFSET[2] + dx / 100 - BLOCK_RENDER_RECTS[horizSprite][2] / 2;
                }
                loc[1] = location[1] + BLOCK_START_OFFSET[1] + dy / 100 - BLOCK_RENDER_RECTS[horizSprite][3] / 2;
                // The shadow drops from 0 to 100 pixels below the sprite as speedMovement goes
                // from 0 to upBonus.
                loc[2] = loc[1] + 100 * speedMovement / upBonus;
                loc[1] -= movingSpeedShadow * speedMovement / upBonus / 10;
                if (loc[2] + BLOCK_RENDER_RECTS[horizSprite][3] <= location[1] + size[1] && loc[2] - BLOCK_RENDER_RECTS[horizSprite][3] / 2 >= 130 + location[0]) {
                    g.setColor(10305828);
                    g.fillArc(loc[0], loc[2], BLOCK_RENDER_RECTS[horizSprite][2] / 2, BLOCK_RENDER_RECTS[horizSprite][3] / 4, 0, 360);
                }
                // Cuts the clip height so the sprite never draws below the play area.
                if (loc[1] + BLOCK_RENDER_RECTS[horizSprite][3] >= location[1] + size[1]) {
                    loc[3] = location[1] + size[1] - loc[1];
                } else {
                    loc[3] = BLOCK_RENDER_RECTS[horizSprite][3];
                }
                g.setClip(loc[0], loc[1], BLOCK_RENDER_RECTS[horizSprite][2], loc[3]);
                g.drawImage(midlet.getImage(GameCanvas.IMG_TENNIS_BALL), loc[0] - BLOCK_RENDER_RECTS[horizSprite][0], loc[1] - BLOCK_RENDER_RECTS[horizSprite][1], 20);
                GameCanvas.clipFull(g);
                PaintBlock(g);
                PaintStackBonus(g);
                return;
            case 3:
                PaintBG(g);
                for (loc[0] = 0; loc[0] < 10; loc[0]++) {
                    if (item[loc[0]][2] != -1) {
                        GameCanvas.drawSprite(g, midlet.getImage(GameCanvas.IMG_DANCE_STAR2), BONUS_ICON_FRAMES[item[loc[0]][2]][0], BONUS_ICON_FRAMES[item[loc[0]][2]][1], BONUS_ICON_FRAMES[item[loc[0]][2]][2], BONUS_ICON_FRAMES[item[loc[0]][2]][3], 0, item[loc[0]][0], item[loc[0]][1], 3);
                    }
                }
                PaintBlock(g);
                PaintStackBonus(g);
                return;
            case 4:
                PaintBG(g);
                GameCanvas.clipFull(g);
                midlet.drawBanner(g, round - turn * 5 + 2);
                PaintLevelRoundTitle(g);
                return;
            case 5:
                midlet.drawMainScreen(g, score);
                break;
        }
    }

    private void PaintAllTitle(Graphics g) {
        PaintGameName(g);
        PaintLevelRoundTitle(g);
    }

    private void PaintGameName(Graphics g) {
        midlet.drawArrows(g, false, true, -1, 4, true);
    }

    private void PaintLevelRoundTitle(Graphics g) {
        // round - turn * 5 is the 0-based round in the session; turn 1, round 7 shows "3/5".
        midlet.drawHeader(g, (round - turn * 5 + 1) + "/" + 5, 167, false);
    }

    private void PaintStackBonus(Graphics g) {
        if (modeItem) {
            g.drawImage(midlet.getImage(GameCanvas.IMG_TENNIS_JAUGE2), HUD_Y_POSITIONS[0], location[1] + size[1] / 2, 3);
        }
        loc[2] = HUD_Y_POSITIONS[2] - index * midlet.getImageHeight(GameCanvas.IMG_TENNIS_JAUGE);
        for (loc[1] = index; loc[1] > 0; loc[1]--) {
            if (loc[1] == index && modeItem) {
                if (!isHit) {
                    // The top block of a sliding stack moves down with throw progress, capped at
                    // 185; it is hidden while a hit is in flight.
                    loc[0] = Math.min(loc[2] * Math.max(speedMovement, 0) / upBonus, HUD_Y_POSITIONS[2]);
                    g.drawImage(midlet.getImage(GameCanvas.IMG_TENNIS_JAUGE), HUD_Y_POSITIONS[0], location[1] + size[1] / 2 - HUD_Y_POSITIONS[1] + (loc[1] - 1) * midlet.getImageHeight(GameCanvas.IMG_TENNIS_JAUGE) + loc[0], 3);
                }
            } else if (loc[1] == index && !isHit || loc[1] != index) {
                g.drawImage(midlet.getImage(GameCanvas.IMG_TENNIS_JAUGE), HUD_Y_POSITIONS[0], location[1] + size[1] / 2 - HUD_Y_POSITIONS[1] + (loc[1] - 1) * midlet.getImageHeight(GameCanvas.IMG_TENNIS_JAUGE), 3);
            }
        }
    }

    private void PaintBG(Graphics g) {
        g.setClip(0, midlet.getBound(0), 240, midlet.getBottom());
        g.drawImage(midlet.getImage(GameCanvas.IMG_TENNIS_DECOR), locationBG[0], midlet.getBound(0) + locationBG[1], 20);
    }

    private void PaintBlock(Graphics g) {
        // A press sets hitAnimFrame to 2; paint shows the 50-pixel strip frames 1 then 0, counting
        // down, so the animation lasts two paints.
        if (hitAnimFrame == 0) {
            g.drawImage(midlet.getImage(GameCanvas.IMG_TENNIS_ROND), location[0] + size[0] - BLOCK_WIDTH[0] - crimeCheckCount[0], location[1] + size[1] - BLOCK_WIDTH[1] - crimeCheckCount[1], 3);
        } else {
            GameCanvas.drawSprite(g, midlet.getImage(GameCanvas.IMG_TENNIS_ROND2), 50 * (hitAnimFrame - 1), 0, 50, 50, 0, location[0] + size[0] - BLOCK_WIDTH[0] - crimeCheckCount[0], location[1] + size[1] - BLOCK_WIDTH[1] - crimeCheckCount[1], 3);
            hitAnimFrame--;
        }
    }

    public final void update(long deltaTime) {
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
            switch (state) {
                case 0:
                    if (turn == 1) {
                        setRound(5);
                    } else {
                        setRound(0);
                    }
                    midlet.loadImage(GameCanvas.IMG_TENNIS_DECOR);
                    midlet.loadImage(GameCanvas.IMG_TENNIS_BALL);
                    midlet.loadImage(GameCanvas.IMG_TENNIS_ROND);
                    midlet.loadImage(GameCanvas.IMG_TENNIS_ROND2);
                    midlet.loadImage(GameCanvas.IMG_TENNIS_JAUGE2);
                    midlet.loadImage(GameCanvas.IMG_TENNIS_JAUGE);
                    midlet.loadImage(GameCanvas.IMG_DANCE_STAR2);
                    midlet.initBounds();
                    size[0] = 240;
                    size[1] = 241;
                    location[0] = (short) ((240 - size[0]) / 2);
                    location[1] = (short) ((midlet.getBottom() - size[1]) / 2 + midlet.getBound(0));
                    locationBG[0] = (short) ((240 - midlet.getImageWidth(GameCanvas.IMG_TENNIS_DECOR)) / 2);
                    locationBG[1] = (short) ((midlet.getBottom() - midlet.getImageHeight(GameCanvas.IMG_TENNIS_DECOR)) / 2);
                    upBonus = 21;
                    item = new int[10][3];
                    score = 0;
                    isUpdateStack = true;
                    for (loc[0] = 0; loc[0] < 10; loc[0]++) {
                        item[loc[0]][2] = -1;
                    }
                    nextState = 1;
                    break;
                case 1:
                    if (turn == 1) {
                        // A random target offset from 16 to 50 inclusive on turn 1; other turns
                        // use a fixed 25.
                        crimeCheckCount[0] = BLOCK_WIDTH[2] / 3 + (GameUtil.random.nextInt() & 0x7fffffff) % (BLOCK_WIDTH[2] - BLOCK_WIDTH[2] / 3 + 1);
                        crimeCheckCount[1] = BLOCK_WIDTH[2] / 3 + (GameUtil.random.nextInt() & 0x7fffffff) % (BLOCK_WIDTH[2] - BLOCK_WIDTH[2] / 3 + 1);
                    } else {
                        crimeCheckCount[0] = BLOCK_WIDTH[2] / 2;
                        crimeCheckCount[1] = BLOCK_WIDTH[2] / 2;
                    }
                    locationBlock[0] = (size[0] - BLOCK_WIDTH[0] - crimeCheckCount[0]) * 100;
                    locationBlock[1] = (size[1] - BLOCK_WIDTH[1] - crimeCheckCount[1]) * 100;
                    isSecondPartOfAnimation = false;
                    isHit = false;
                    time = 0;
                    hitAnimFrame = 0;
                    speedMovement = 0;
                    isUpdateStack = true;
                    isUpdateRound = true;
                    break;
                case 2:
                    isKeyPressed = false;
                    isBouncingUp = false;
                    passedTarget = false;
                    isEarlyHit = false;
                    isPerfectHeightHit = false;
                    GameUtil.playSound(8209, 1);
                    // Random 0..3, one per INITIAL_BONUS_SPIN entry; 0 means no arc. The mask
                    // keeps the value non-negative before the modulo.
                    startCountDown = (short) (0 + (GameUtil.random.nextInt() & 0x7fffffff) % 4);
                    MovingAdd = INITIAL_BONUS_SPIN[startCountDown];
                    isArcing = startCountDown != 0;
                    upBonus = 21;
                    movingSpeedShadow = 0;
                    horizSprite = 0;
                    dx = 0;
                    dy = 0;
                    // The root of the distance from start point to target, which MovingObject
                    // squares back. Example: offset 25 gives locationBlock[0] 17200, distance
                    // 5800, root 76.
                    dxPower = sqrt(locationBlock[0] - BLOCK_START_OFFSET[0] * 100);
                    dyPower = sqrt(locationBlock[1] - BLOCK_START_OFFSET[1] * 100);
                    break;
                case 3:
                    time = 0;
                    GameUtil.playSound(8202, 1);
                    break;
                case 4:
                    time = 0;
                    GameUtil.playSound(32771, 1);
                    isUpdateTitle = true;
                    break;
                case 5:
                    clearKeyStates();
                    GameCanvas.resetSound();
                    if (turn == 1) {
                        // Turn 1 with 19 perfect throws makes 190, turn 0 with 12 makes 120; both scale to 100.
                        score = score * 100 / 190;
                    } else {
                        score = score * 100 / 120;
                    }
                    midlet.record(9, (byte) score, turn);
                    break;
            }
        }
        // Each item slot holds an icon frame 0..2 that counts down one per tick to -1, which marks
        // it free. After a hit every free slot refills; otherwise only slot 0 spawns, with a 1 in
        // 11 chance per tick.
        if (isHit) {
            for (loc[0] = 0; loc[0] < 10; loc[0]++) {
                loc[1] = 0 + (GameUtil.random.nextInt() & 0x7fffffff) % 2;
                if (item[loc[0]][2] == -1) {
                    item[loc[0]][0] = location[0] + ITEM_SPAWN_RECTS[loc[1]][0] + (0 + (GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][2] + 1));
                    item[loc[0]][1] = location[1] + ITEM_SPAWN_RECTS[loc[1]][1] + (0 + (GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][3] + 1));
                    item[loc[0]][2] = 0 + (GameUtil.random.nextInt() & 0x7fffffff) % (BONUS_ICON_FRAMES.length - 1 + 1);
                } else if (item[loc[0]][2] > -1) {
                    item[loc[0]][2]--;
                }
            }
        } else {
            loc[1] = 0 + (GameUtil.random.nextInt() & 0x7fffffff) % 2;
            if (item[0][2] == -1 && 0 + (GameUtil.random.nextInt() & 0x7fffffff) % 11 == 0) {
                item[0][0] = location[0] + ITEM_SPAWN_RECTS[loc[1]][0] + (0 + (GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][2] + 1));
                item[0][1] = location[1] + ITEM_SPAWN_RECTS[loc[1]][1] + (0 + (GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][3] + 1));
                item[0][2] = 0 + (GameUtil.random.nextInt() & 0x7fffffff) % (BONUS_ICON_FRAMES.length - 1 + 1);
            } else if (item[0][2] > -1) {
                item[0][2]--;
            }
        }
        switch (state) {
            case 1:
                time += deltaTime;
                if (time >= 1000) {
                    nextState = 2;
                }
                return;
            case 2:
                MovingObject();
                // In throw mode 1 the block takes two steps per tick until it first reaches the
                // target, then one, so the hit window keeps its single-step width.
                if (modeThrow == 1) {
                    if (isSecondPartOfAnimation) {
                        return;
                    }
                    MovingObject();
                    return;
                }
                break;
            case 3:
                time += deltaTime;
                if (time >= 2000) {
                    nextRound();
                }
                return;
            case 4:
                if (midlet.advancePulse(deltaTime)) {
                    nextState = 1;
                    // The next round reuses the same STAGES row unless every throw this round was
                    // hit.
                    if (check) {
                        levelCurrent++;
                    }
                    setRound(++round);
                }
                return;
            case 5:
                midlet.advanceFrame(deltaTime);
                break;
        }
    }

    // Integer square root by Newton iteration.
    private int sqrt(int s) {
        sign = Math.abs(s);
        sqr = sign / 2;
        // The bound shrinks with sqr; inputs 0 and 1 return 0 without dividing. Example: 5800
        // converges to 76.
        for (int i = 0; i < sqr; i++) {
            sqr = (sign / sqr + sqr) / 2;
        }
        return sqr;
    }

    private void MovingObject() {
        if (isArcing) {
            if (!isBouncingUp) {
                // MovingAdd drops by 10 each step, so the arc rises then falls; past -1000 the
                // block bounces, or the throw ends after an early hit.
                movingSpeedShadow += MovingAdd;
                if (MovingAdd < 0 && movingSpeedShadow <= -1000) {
                    if (!isEarlyHit) {
                        isBouncingUp = true;
                        MovingAdd = -MovingAdd;
                    } else {
                        endThrow();
                    }
                }
            } else {
                // While bouncing, the height decays toward 0 by a fraction that grows near the
                // end; the divisor is clamped to 1.
                movingSpeedShadow += -movingSpeedShadow / Math.max(upBonus - speedMovement, 1);
            }
        }
        MovingAdd -= 10;
        if (!isHit) {
            if (speedMovement < upBonus) {
                // Positions are in hundredths of a pixel. dxPower is the root of the full
                // distance, so dx reaches dxPower squared, the whole distance, when the divisor is
                // 1 at speedMovement == upBonus - 1. With dxPower 76 and upBonus 21 the path runs
                // from 76 * (76 / 21) = 228 to 5776. The inner division truncates first, so steps
                // are uneven.
                dx = dxPower * (dxPower / Math.max(upBonus - speedMovement, 1));
                dy = dyPower * (dyPower / Math.max(upBonus - speedMovement, 1));
            } else {
                // In mode 1 the first arrival returns without advancing speedMovement.
                if (speedMovement == upBonus && !passedTarget) {
                    passedTarget = true;
                    if (modeThrow == 1) {
                        isSecondPartOfAnimation = true;
                        return;
                    }
                }
                dx += dxPower * dxPower;
                dy += dyPower * dyPower;
            }
            // Leaving the 240-pixel screen ends an unhit throw and clears check, so the level does
            // not advance after this round.
            if (dx / 100 - BLOCK_RENDER_RECTS[horizSprite][2] >= 240) {
                endThrow();
                check = false;
            }
            speedMovement++;
            return;
        }
        if (speedMovement >= 0) {
            dx = dxPower * (dxPower / Math.max(upBonus - speedMovement, 1));
            dy = dyPower * (dyPower / Math.max(upBonus - speedMovement, 1));
            speedMovement--;
            return;
        }
        endThrow();
    }

    private void endThrow() {
        isSecondPartOfAnimation = true;
        if (isPerfectHeightHit) {
            nextState = 3;
            return;
        }
        nextRound();
    }

    private void nextRound() {
        // index counts blocks left in the round; the round continues while any remain.
        index--;
        if (index > 0) {
            nextState = 1;
            return;
        }
        // Rounds 4 and 9 end the turn 0 and turn 1 sessions with the score state; other rounds go
        // to the progress screen.
        if (round + 1 != 5 && round + 1 != 10) {
            nextState = 4;
            return;
        }
        nextState = 5;
    }

    public final void keyPressed(int key) {
        // Key 8192 outside the score screen stops sounds, opens the pause menu and forces a full redraw.
        if (key == 8192 && state != 5) {
            clearKeyStates();
            GameUtil.showMainMenu();
            midlet.dirty = true;
            return;
        }
        switch (state) {
            case 2:
                switch (key) {
                    case 32:
                    case 16384:
                        // Only the first press of a throw counts, hit or miss; entering state 2
                        // clears the flag.
                        if (!isKeyPressed) {
                            hitAnimFrame = 2;
                            isKeyPressed = true;
                            // The hit counts only within one frame of the block's arrival.
                            if (speedMovement >= upBonus - 1 && speedMovement <= upBonus + 1) {
                                // sqrt takes the absolute value, so this gives the same magnitude
                                // as the outbound root.
                                dxPower = sqrt(BLOCK_START_OFFSET[0] * 100 - locationBlock[0]);
                                dyPower = sqrt(BLOCK_START_OFFSET[1] * 100 - locationBlock[1]);
                                GameUtil.playSound(8204, 1);
                                movingSpeedShadow = 0;
                                isArcing = true;
                                isHit = true;
                                isBouncingUp = false;
                                // Only the exact frame scores 10 and leads to the bonus state. One
                                // frame early or late scores 7 with a downward or upward arc kick;
                                // after an early hit the throw ends at the bottom of its arc
                                // instead of bouncing.
                                if (speedMovement == upBonus) {
                                    score += POINTS_PER_THROW[0];
                                    MovingAdd = ROCKET_STEP[0];
                                    isPerfectHeightHit = true;
                                } else {
                                    score += POINTS_PER_THROW[1];
                                    if (speedMovement < upBonus) {
                                        MovingAdd = ROCKET_STEP[1];
                                        isEarlyHit = true;
                                    } else {
                                        MovingAdd = ROCKET_STEP[2];
                                    }
                                }
                                // The return starts three steps short and counts down: with
                                // dxPower 76 the first return position is 76 * (76 / 3) = 1900,
                                // shrinking until endThrow at -1.
                                speedMovement = (short) (upBonus - 3);
                            } else {
                                GameUtil.play(8207);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                midlet.onKeyPress(key, score, 3, turn);
                break;
        }
    }

    private void setRound(int round) {
        this.round = round;
        // -1 marks the first call; the session starts from the STAGES row of its first round, 0 or
        // 5. levelCurrent never exceeds round, so STAGES needs a row for each round up to 9.
        if (levelCurrent == -1) {
            levelCurrent = this.round;
        }
        // A row holds throw mode, whether the top stack block slides, and the number of blocks in
        // the round.
        modeThrow = STAGES[levelCurrent][0];
        modeItem = STAGES[levelCurrent][1] == 1;
        index = STAGES[levelCurrent][2];
        check = true;
    }

    public final void release() {
        loc = null;
        location = null;
        size = null;
        locationBG = null;
        locationBlock = null;
        crimeCheckCount = null;
        item = null;
        midlet.unloadImage(GameCanvas.IMG_TENNIS_DECOR);
        midlet.unloadImage(GameCanvas.IMG_TENNIS_BALL);
        midlet.unloadImage(GameCanvas.IMG_TENNIS_ROND);
        midlet.unloadImage(GameCanvas.IMG_TENNIS_ROND2);
        midlet.unloadImage(GameCanvas.IMG_TENNIS_JAUGE2);
        midlet.unloadImage(GameCanvas.IMG_TENNIS_JAUGE);
        midlet.unloadImage(GameCanvas.IMG_DANCE_STAR2);
    }

    private static void clearKeyStates() {
        GameUtil.stopIfCurrent(8209);
        GameUtil.stopIfCurrent(8204);
        GameUtil.stopIfCurrent(8202);
        GameUtil.stopIfCurrent(8207);
        GameUtil.stopIfCurrent(32771);
    }
}
