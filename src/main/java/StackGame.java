/*
 * Runs a timed-hit ball minigame as a state machine: update first applies any pending nextState
 * with its one-time setup, then ticks the current state, while paint skips drawing until that
 * pending change is consumed. State 0 loads images and lays out the play area, 1 places the target
 * and waits a second, 2 flies the ball, 3 shows a pause after a perfect hit, 4 shows the round
 * banner and 5 shows and records the result. keyPressed judges a hit by comparing flightStep with
 * arrivalStep, and MovingObject then steps the ball back toward its serve point. Each turn plays
 * five rounds, whose throw mode, gauge style and ball count come from STAGES.
 */
import javax.microedition.lcdui.Graphics;

public final class StackGame {
    /**
     * Index 0 is added for a press on the exact arrival step, index 1 for a press one step early
     * or late.
     */
    private static final short[] POINTS_PER_THROW = {10, 7};
    /**
     * Indices 0 and 1 inset the target centre from the play area's right and bottom edges; index 2
     * bounds the extra offset, which is 25 on turn 1's counterpart and random 16..50 on turn 1.
     */
    private static final short[] TARGET_INSET = {43, 92, 50};
    /**
     * Indices 0 and 1 are the serve point relative to the play area; index 2 shifts the ball right
     * while it is drawn after a hit.
     */
    private static final short[] BALL_START_OFFSET = {114, 89, 20};
    /**
     * Indexed by the random arcKind 0..3; arcKind 0 flies flat, and kind 3 still arcs but starts
     * at speed 0, so it only falls.
     */
    private static final short[] SERVE_ARC_SPEED = {0, 100, 20, 0};
    /**
     * Index 0 follows an exact hit, index 1 an early hit, which drops and ends the throw, and
     * index 2 a late hit.
     */
    private static final short[] RETURN_ARC_SPEED = {10, -150, 150};
    /**
     * Only the length, five, is read here, as the number of size bands.
     */
    private static final short[] BALL_SIZE_STEPS = {4, 8, 12, 16, 21};
    /**
     * Each row is {source x, source y, width, height} of one ball frame in the ball image, ordered
     * from smallest to largest.
     */
    private static final short[][] BALL_RENDER_RECTS = 
            {{55, 32, 4, 4},
            {44, 32, 11, 11},
            {76, 0, 22, 23},
            {44, 0, 32, 32},
            {0, 0, 44, 44}};
    /**
     * Gauge x, the offset of the first icon above the play area's vertical centre, and the base
     * from which the slide room is taken.
     */
    private static final short[] GAUGE_LAYOUT = {20, 108, 185};
    /**
     * Two {x, y, width, height} areas relative to the play area; each star is placed inclusively
     * within one chosen at random.
     */
    private static final short[][] ITEM_SPAWN_RECTS = {{0, 28, 36, 60}, {78, 31, 161, 38}};
    /**
     * Star frames in the star image; an item's frame index also acts as its lifetime, falling by
     * one per update until -1 frees the slot.
     */
    private static final short[][] ITEM_FRAMES = {{24, 12, 8, 9}, {23, 0, 12, 12}, {0, 0, 23, 23}};
    /**
     * Indexed by levelCurrent, so ten rows cover starting rounds 0 and 5 plus up to four level
     * increases in each turn.
     */
    private static final byte[][] STAGES = {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 3}, {0, 1, 3}, {1, 0, 3}, {1, 0, 3}, {1, 0, 4}, {1, 0, 4}, {1, 0, 5}};
    private GameCanvas canvas;
    /**
     * -1 before the first update; nextState -1 means no change is pending.
     */
    private int state = -1;
    private int nextState = -1;
    /**
     * Scratch values shared by paint, PaintGauge and update as loop counters and coordinates; each
     * use sets what it reads.
     */
    private int[] loc = new int[4];
    private int turn = 0;
    private int round = 0;
    /**
     * Stays -1 until the first setRound copies the starting round into it; after that only a round
     * without a miss raises it.
     */
    private int levelCurrent = -1;
    /**
     * Set by setRound for each round and cleared when an unhit ball leaves the screen.
     */
    private boolean noMiss;
    /**
     * Top-left corner of the 240 by 241 play area, centred in the canvas area.
     */
    private short[] location = new short[2];
    private short[] size = new short[2];
    private short[] locationBG = new short[2];
    private long time = 0L;
    /**
     * Working fields of sqrt, kept as members instead of locals.
     */
    private int absValue;
    private int root;
    /**
     * Target centre relative to the play area in hundredths of a pixel, the unit of dx and dy.
     */
    private int[] locationTarget = new int[2];
    private int[] targetOffset = new int[2];
    private boolean isUpdateRound = false;
    private boolean isUpdateAllTitle = false;
    private boolean isUpdateSoftKeys = false;
    private boolean passedTarget = false;
    /**
     * Set on the first arrival in throw mode 1 and by endThrow; it stops update from taking a
     * second step per tick.
     */
    private boolean isSecondPartOfAnimation = false;
    private int score = 0;
    private boolean isKeyPressed;
    /**
     * True from a timed hit until the next throw; it turns flight into the return path and makes
     * every free star slot respawn.
     */
    private boolean isHit;
    private boolean isArcing;
    private boolean isBouncingUp;
    private boolean isEarlyHit;
    private boolean isPerfectHeightHit;
    private byte modeThrow;
    private boolean modeSlide;
    private byte ballsLeft;
    private short arcKind;
    /**
     * Always 21 here; the hit window is arrivalStep - 1 to arrivalStep + 1.
     */
    private short arrivalStep;
    /**
     * Set to 2 on each press and lowered once per paint by PaintTarget, giving two frames of the
     * hit sprite.
     */
    private byte hitAnimFrame;
    /**
     * Ten stars as {x, y, frame}; frame -1 marks a free slot.
     */
    private int[][] item;
    private short ballSizeIndex;
    /**
     * Counts up from 0 during the serve and down from arrivalStep - 3 to -1 after a hit.
     */
    private short flightStep;
    /**
     * Ball offset from the serve point in hundredths of a pixel.
     */
    private int dx;
    private int dy;
    private int dxRoot;
    private int dyRoot;
    /**
     * Vertical lift, scaled down in paint by the flight progress and by 10.
     */
    private int arcHeight;
    private int arcSpeed;

    /**
     * Queues state 0 so the first update does the setup; turn 1 plays rounds 5..9, any other turn
     * rounds 0..4.
     */
    public StackGame(GameCanvas canvas, int turn) {
        this.canvas = canvas;
        nextState = 0;
        this.turn = turn;
        GameUtil.stopSound();
    }

    public final void paint(Graphics g) {
        // A queued state has not had its setup run yet, so its fields could be stale.
        if (nextState != -1) {
            return;
        }
        // Set after the pause menu; repaints the whole screen and the titles once.
        if (canvas.dirty) {
            GameCanvas.clipFull(g);
            PaintAllTitle(g);
            canvas.dirty = false;
        }
        if (isUpdateRound) {
            PaintLevelRoundTitle(g);
            isUpdateRound = false;
        }
        if (isUpdateAllTitle) {
            PaintAllTitle(g);
            isUpdateAllTitle = false;
        }
        if (isUpdateSoftKeys) {
            PaintSoftKeys(g);
            isUpdateSoftKeys = false;
        }
        switch (state) {
            case 1:
                PaintBG(g);
                PaintTarget(g);
                PaintGauge(g);
                return;
            case 2:
                PaintBG(g);
                // Picks one of five sprite sizes from how far the ball has come, clamped to the
                // largest. The divisor stays positive: the target offset is 16..50, so
                // locationTarget[0] / 100 - 114 is 33..67 and the step 6..13. Example: offset 25
                // gives step 11, and dx 5776 gives 57 / 11 = 5, clamped to 4.
                ballSizeIndex = (short) Math.min(dx / 100 / ((locationTarget[0] / 100 - BALL_START_OFFSET[0]) / BALL_SIZE_STEPS.length), BALL_SIZE_STEPS.length - 1);
                if (!isHit) {
                    // Once hit, the ball is drawn BALL_START_OFFSET[2] pixels further right, so
                    // the return path sits beside the serve path.
                    loc[0] = location[0] + BALL_START_OFFSET[0] + dx / 100 - BALL_RENDER_RECTS[ballSizeIndex][2] / 2;
                } else {
                    loc[0] = location[0] + BALL_START_OFFSET[0] + BALL_START_OFFSET[2] + dx / 100 - BALL_RENDER_RECTS[ballSizeIndex][2] / 2;
                }
                loc[1] = location[1] + BALL_START_OFFSET[1] + dy / 100 - BALL_RENDER_RECTS[ballSizeIndex][3] / 2;
                // The shadow drops from 0 to 100 pixels below the sprite as flightStep goes
                // from 0 to arrivalStep.
                loc[2] = loc[1] + 100 * flightStep / arrivalStep;
                // Example: arcHeight 500 at flightStep 10 of 21 lifts the sprite 5000 / 21 / 10 =
                // 23 pixels.
                loc[1] -= arcHeight * flightStep / arrivalStep / 10;
                // The shadow, an ellipse half the frame width and a quarter its height, is skipped
                // rather than clipped when either bound fails.
                if (loc[2] + BALL_RENDER_RECTS[ballSizeIndex][3] <= location[1] + size[1] && loc[2] - BALL_RENDER_RECTS[ballSizeIndex][3] / 2 >= 130 + location[0]) {
                    g.setColor(10305828);
                    g.fillArc(loc[0], loc[2], BALL_RENDER_RECTS[ballSizeIndex][2] / 2, BALL_RENDER_RECTS[ballSizeIndex][3] / 4, 0, 360);
                }
                // Crops the sprite's height so it never draws below the play area's bottom edge.
                if (loc[1] + BALL_RENDER_RECTS[ballSizeIndex][3] >= location[1] + size[1]) {
                    loc[3] = location[1] + size[1] - loc[1];
                } else {
                    loc[3] = BALL_RENDER_RECTS[ballSizeIndex][3];
                }
                // The clip is the frame's screen rectangle and the image is shifted back by the
                // frame's source corner, so only that frame shows; anchor 20 is TOP | LEFT.
                g.setClip(loc[0], loc[1], BALL_RENDER_RECTS[ballSizeIndex][2], loc[3]);
                g.drawImage(canvas.getImage(GameCanvas.IMG_TENNIS_BALL), loc[0] - BALL_RENDER_RECTS[ballSizeIndex][0], loc[1] - BALL_RENDER_RECTS[ballSizeIndex][1], 20);
                GameCanvas.clipFull(g);
                PaintTarget(g);
                PaintGauge(g);
                return;
            case 3:
                PaintBG(g);
                // Only slots with a frame index of 0 or more are drawn, centred on their point by
                // anchor 3.
                for (loc[0] = 0; loc[0] < 10; loc[0]++) {
                    if (item[loc[0]][2] != -1) {
                        GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_DANCE_STAR2), ITEM_FRAMES[item[loc[0]][2]][0], ITEM_FRAMES[item[loc[0]][2]][1], ITEM_FRAMES[item[loc[0]][2]][2], ITEM_FRAMES[item[loc[0]][2]][3], 0, item[loc[0]][0], item[loc[0]][1], 3);
                    }
                }
                PaintTarget(g);
                PaintGauge(g);
                return;
            case 4:
                PaintBG(g);
                GameCanvas.clipFull(g);
                // The banner gets the coming round's number within the turn: on turn 1 after round
                // 6 it is 6 - 5 + 2 = 3.
                canvas.drawBanner(g, round - turn * 5 + 2);
                PaintLevelRoundTitle(g);
                return;
            case 5:
                canvas.drawResult(g, score);
                break;
        }
    }

    private void PaintAllTitle(Graphics g) {
        PaintSoftKeys(g);
        PaintLevelRoundTitle(g);
    }

    private void PaintSoftKeys(Graphics g) {
        canvas.drawSoftKeys(g, false, true, -1, 4, true);
    }

    private void PaintLevelRoundTitle(Graphics g) {
        // Shows the round within the turn, such as "2/5" for round 6 on turn 1.
        canvas.drawHeader(g, (round - turn * 5 + 1) + "/" + 5, 167, false);
    }

    /**
     * Draws one gauge icon per ball left, each lower than the last; the lowest stands for the ball
     * in play and is hidden once hit.
     */
    private void PaintGauge(Graphics g) {
        if (modeSlide) {
            g.drawImage(canvas.getImage(GameCanvas.IMG_TENNIS_JAUGE2), GAUGE_LAYOUT[0], location[1] + size[1] / 2, 3);
        }
        // Room left below the stack: the more balls left, the less the lowest icon can slide.
        loc[2] = GAUGE_LAYOUT[2] - ballsLeft * canvas.getImageHeight(GameCanvas.IMG_TENNIS_JAUGE);
        for (loc[1] = ballsLeft; loc[1] > 0; loc[1]--) {
            if (loc[1] == ballsLeft && modeSlide) {
                if (!isHit) {
                    // In slide mode the lowest icon moves down in proportion to flightStep /
                    // arrivalStep, never past GAUGE_LAYOUT[2]; a negative flightStep counts as 0.
                    loc[0] = Math.min(loc[2] * Math.max(flightStep, 0) / arrivalStep, GAUGE_LAYOUT[2]);
                    g.drawImage(canvas.getImage(GameCanvas.IMG_TENNIS_JAUGE), GAUGE_LAYOUT[0], location[1] + size[1] / 2 - GAUGE_LAYOUT[1] + (loc[1] - 1) * canvas.getImageHeight(GameCanvas.IMG_TENNIS_JAUGE) + loc[0], 3);
                }
            } else if (loc[1] == ballsLeft && !isHit || loc[1] != ballsLeft) {
                g.drawImage(canvas.getImage(GameCanvas.IMG_TENNIS_JAUGE), GAUGE_LAYOUT[0], location[1] + size[1] / 2 - GAUGE_LAYOUT[1] + (loc[1] - 1) * canvas.getImageHeight(GameCanvas.IMG_TENNIS_JAUGE), 3);
            }
        }
    }

    private void PaintBG(Graphics g) {
        // Limits drawing to the full-width band of the canvas area before drawing the centred
        // background.
        g.setClip(0, canvas.getBound(0), 240, canvas.getAreaHeight());
        g.drawImage(canvas.getImage(GameCanvas.IMG_TENNIS_DECOR), locationBG[0], canvas.getBound(0) + locationBG[1], 20);
    }

    private void PaintTarget(Graphics g) {
        // With hitAnimFrame 2 the sprite column at x 50 shows, then column 0, then the plain
        // target returns.
        if (hitAnimFrame == 0) {
            g.drawImage(canvas.getImage(GameCanvas.IMG_TENNIS_ROND), location[0] + size[0] - TARGET_INSET[0] - targetOffset[0], location[1] + size[1] - TARGET_INSET[1] - targetOffset[1], 3);
        } else {
            GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_TENNIS_ROND2), 50 * (hitAnimFrame - 1), 0, 50, 50, 0, location[0] + size[0] - TARGET_INSET[0] - targetOffset[0], location[1] + size[1] - TARGET_INSET[1] - targetOffset[1], 3);
            hitAnimFrame--;
        }
    }

    /**
     * At most one queued state is entered per call, and state 0 queues 1, so setup and the target
     * wait begin on consecutive ticks.
     */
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
                    canvas.loadImage(GameCanvas.IMG_TENNIS_DECOR);
                    canvas.loadImage(GameCanvas.IMG_TENNIS_BALL);
                    canvas.loadImage(GameCanvas.IMG_TENNIS_ROND);
                    canvas.loadImage(GameCanvas.IMG_TENNIS_ROND2);
                    canvas.loadImage(GameCanvas.IMG_TENNIS_JAUGE2);
                    canvas.loadImage(GameCanvas.IMG_TENNIS_JAUGE);
                    canvas.loadImage(GameCanvas.IMG_DANCE_STAR2);
                    canvas.initBounds();
                    size[0] = 240;
                    size[1] = 241;
                    // With size[0] equal to the 240-pixel width this is 0.
                    location[0] = (short) ((240 - size[0]) / 2);
                    location[1] = (short) ((canvas.getAreaHeight() - size[1]) / 2 + canvas.getBound(0));
                    locationBG[0] = (short) ((240 - canvas.getImageWidth(GameCanvas.IMG_TENNIS_DECOR)) / 2);
                    locationBG[1] = (short) ((canvas.getAreaHeight() - canvas.getImageHeight(GameCanvas.IMG_TENNIS_DECOR)) / 2);
                    arrivalStep = 21;
                    item = new int[10][3];
                    score = 0;
                    isUpdateAllTitle = true;
                    for (loc[0] = 0; loc[0] < 10; loc[0]++) {
                        item[loc[0]][2] = -1;
                    }
                    nextState = 1;
                    break;
                case 1:
                    if (turn == 1) {
                        // Example: 50 / 3 = 16 and the modulus is 35, so each offset is 16..50;
                        // the mask keeps the remainder non-negative.
                        targetOffset[0] = TARGET_INSET[2] / 3 + (GameUtil.random.nextInt() & 0x7fffffff) % (TARGET_INSET[2] - TARGET_INSET[2] / 3 + 1);
                        targetOffset[1] = TARGET_INSET[2] / 3 + (GameUtil.random.nextInt() & 0x7fffffff) % (TARGET_INSET[2] - TARGET_INSET[2] / 3 + 1);
                    } else {
                        targetOffset[0] = TARGET_INSET[2] / 2;
                        targetOffset[1] = TARGET_INSET[2] / 2;
                    }
                    // Example: offset 25 gives (240 - 43 - 25) * 100 = 17200 and (241 - 92 - 25) *
                    // 100 = 12400.
                    locationTarget[0] = (size[0] - TARGET_INSET[0] - targetOffset[0]) * 100;
                    locationTarget[1] = (size[1] - TARGET_INSET[1] - targetOffset[1]) * 100;
                    // Resets per-throw flags; ballsLeft is kept, so only nextRound and setRound
                    // change it.
                    isSecondPartOfAnimation = false;
                    isHit = false;
                    time = 0;
                    hitAnimFrame = 0;
                    flightStep = 0;
                    isUpdateAllTitle = true;
                    isUpdateRound = true;
                    break;
                case 2:
                    // isKeyPressed false lets exactly one press per throw be judged.
                    isKeyPressed = false;
                    isBouncingUp = false;
                    passedTarget = false;
                    isEarlyHit = false;
                    isPerfectHeightHit = false;
                    GameUtil.playSound(8209, 1);
                    // Random 0..3, one per SERVE_ARC_SPEED entry; 0 means no arc. The mask
                    // keeps the value non-negative before the modulo.
                    arcKind = (short) ((GameUtil.random.nextInt() & 0x7fffffff) % 4);
                    arcSpeed = SERVE_ARC_SPEED[arcKind];
                    isArcing = arcKind != 0;
                    arrivalStep = 21;
                    arcHeight = 0;
                    ballSizeIndex = 0;
                    dx = 0;
                    dy = 0;
                    // The root of the distance from start point to target, which MovingObject
                    // squares back. Example: offset 25 gives locationTarget[0] 17200, distance
                    // 5800, root 76.
                    dxRoot = sqrt(locationTarget[0] - BALL_START_OFFSET[0] * 100);
                    // Example: offset 25 gives 12400 - 8900 = 3500, whose root is 59, so dy ends
                    // at 3481.
                    dyRoot = sqrt(locationTarget[1] - BALL_START_OFFSET[1] * 100);
                    break;
                case 3:
                    // Perfect-hit pause, timed from 0 by the state 3 tick.
                    time = 0;
                    GameUtil.playSound(8202, 1);
                    break;
                case 4:
                    time = 0;
                    GameUtil.playSound(32771, 1);
                    // The softkeys are repainted along with the banner.
                    isUpdateSoftKeys = true;
                    break;
                case 5:
                    // Stops this game's sounds and returns to menu music before the score is
                    // scaled.
                    stopAllSounds();
                    GameCanvas.playMenuMusic();
                    if (turn == 1) {
                        // Turn 1 with 19 perfect throws makes 190, turn 0 with 12 makes 120; both scale to 100.
                        score = score * 100 / 190;
                    } else {
                        score = score * 100 / 120;
                    }
                    // After scaling a full score is 100, which fits the byte cast.
                    canvas.record(9, (byte) score, turn);
                    break;
            }
        }
        // After a hit every free slot respawns each tick, giving a burst; otherwise slot 0 alone
        // respawns, with chance 1 in 11 per tick.
        if (isHit) {
            for (loc[0] = 0; loc[0] < 10; loc[0]++) {
                loc[1] = (GameUtil.random.nextInt() & 0x7fffffff) % 2;
                if (item[loc[0]][2] == -1) {
                    // Example: area 0 is 36 wide, so x is 0..36 past its left edge, added to the
                    // play area's corner.
                    item[loc[0]][0] = location[0] + ITEM_SPAWN_RECTS[loc[1]][0] + ((GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][2] + 1));
                    item[loc[0]][1] = location[1] + ITEM_SPAWN_RECTS[loc[1]][1] + ((GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][3] + 1));
                    item[loc[0]][2] = (GameUtil.random.nextInt() & 0x7fffffff) % ITEM_FRAMES.length;
                } else if (item[loc[0]][2] > -1) {
                    // A live star ages by one frame; at -1 its slot is free again.
                    item[loc[0]][2]--;
                }
            }
        } else {
            loc[1] = (GameUtil.random.nextInt() & 0x7fffffff) % 2;
            if (item[0][2] == -1 && (GameUtil.random.nextInt() & 0x7fffffff) % 11 == 0) {
                item[0][0] = location[0] + ITEM_SPAWN_RECTS[loc[1]][0] + ((GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][2] + 1));
                item[0][1] = location[1] + ITEM_SPAWN_RECTS[loc[1]][1] + ((GameUtil.random.nextInt() & 0x7fffffff) % (ITEM_SPAWN_RECTS[loc[1]][3] + 1));
                item[0][2] = (GameUtil.random.nextInt() & 0x7fffffff) % ITEM_FRAMES.length;
            } else if (item[0][2] > -1) {
                item[0][2]--;
            }
        }
        switch (state) {
            case 1:
                time += deltaTime;
                // One second of target display before the serve.
                if (time >= 1000) {
                    nextState = 2;
                }
                return;
            case 2:
                MovingObject();
                // In throw mode 1 the ball takes two steps per tick until it first reaches the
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
                // When the banner finishes, the level rises only if no ball was missed, then the
                // next round's STAGES row is loaded.
                if (canvas.advanceBanner(deltaTime)) {
                    nextState = 1;
                    if (noMiss) {
                        levelCurrent++;
                    }
                    setRound(++round);
                }
                return;
            case 5:
                canvas.advanceCoach(deltaTime);
                break;
        }
    }

    // Integer square root by Newton iteration.
    private int sqrt(int s) {
        // Negative input gives the root of its magnitude; keyPressed relies on this for the
        // reversed distances.
        absValue = Math.abs(s);
        root = absValue / 2;
        // The bound shrinks with root; inputs 0 and 1 return 0 without dividing. Example: 5800
        // converges to 76.
        for (int i = 0; i < root; i++) {
            root = (absValue / root + root) / 2;
        }
        return root;
    }

    /**
     * Advances the ball one step: updates the arc, then moves forward while unhit or back toward
     * the serve point after a hit, calling endThrow when the throw is over.
     */
    private void MovingObject() {
        if (isArcing) {
            if (!isBouncingUp) {
                // arcSpeed drops by 10 each step, so the arc rises then falls; past -1000 the
                // ball bounces, or the throw ends after an early hit.
                arcHeight += arcSpeed;
                if (arcSpeed < 0 && arcHeight <= -1000) {
                    if (!isEarlyHit) {
                        isBouncingUp = true;
                        arcSpeed = -arcSpeed;
                    } else {
                        endThrow();
                    }
                }
            } else {
                // On the bounce, lift climbs back toward 0 by its share of the remaining steps:
                // arcHeight -1000 with 5 steps left gains 200.
                arcHeight += -arcHeight / Math.max(arrivalStep - flightStep, 1);
            }
        }
        // Lowered on every step, arcing or not, which pulls each arc back down.
        arcSpeed -= 10;
        if (!isHit) {
            if (flightStep < arrivalStep) {
                // Positions are in hundredths of a pixel. dxRoot is the root of the full
                // distance, so dx reaches dxRoot squared, the whole distance, when the divisor is
                // 1 at flightStep == arrivalStep - 1. With dxRoot 76 and arrivalStep 21 the path runs
                // from 76 * (76 / 21) = 228 to 5776. The inner division truncates first, so steps
                // are uneven.
                dx = dxRoot * (dxRoot / Math.max(arrivalStep - flightStep, 1));
                dy = dyRoot * (dyRoot / Math.max(arrivalStep - flightStep, 1));
            } else {
                // In mode 1 the first arrival returns without advancing flightStep.
                if (flightStep == arrivalStep && !passedTarget) {
                    passedTarget = true;
                    if (modeThrow == 1) {
                        isSecondPartOfAnimation = true;
                        return;
                    }
                }
                // Past the target the ball keeps flying by the whole distance per step, 5776 for
                // dxRoot 76.
                dx += dxRoot * dxRoot;
                dy += dyRoot * dyRoot;
            }
            // Leaving the 240-pixel screen ends an unhit throw and clears noMiss, so the level does
            // not advance after this round.
            if (dx / 100 - BALL_RENDER_RECTS[ballSizeIndex][2] >= 240) {
                endThrow();
                noMiss = false;
            }
            flightStep++;
            return;
        }
        // flightStep counts down through 0; the call after it reaches -1 ends the throw.
        if (flightStep >= 0) {
            dx = dxRoot * (dxRoot / Math.max(arrivalStep - flightStep, 1));
            dy = dyRoot * (dyRoot / Math.max(arrivalStep - flightStep, 1));
            flightStep--;
            return;
        }
        endThrow();
    }

    private void endThrow() {
        isSecondPartOfAnimation = true;
        // A perfect hit shows state 3 for two seconds, whose tick then calls nextRound.
        if (isPerfectHeightHit) {
            nextState = 3;
            return;
        }
        nextRound();
    }

    private void nextRound() {
        // ballsLeft counts balls left in the round; the round continues while any remain.
        ballsLeft--;
        if (ballsLeft > 0) {
            nextState = 1;
            return;
        }
        // Rounds 4 and 9 end turns 0 and 1, so they go to the result screen; others show the
        // banner. Example: round 4 gives 4 + 1 == 5.
        if (round + 1 != 5 && round + 1 != 10) {
            nextState = 4;
            return;
        }
        nextState = 5;
    }

    public final void keyPressed(int key) {
        // Key 8192 outside the score screen stops sounds, opens the pause menu and forces a full redraw.
        if (key == 8192 && state != 5) {
            stopAllSounds();
            GameUtil.showPauseMenu();
            canvas.dirty = true;
            return;
        }
        switch (state) {
            case 2:
                switch (key) {
                    case 32:
                    case 16384:
                        // A later press in the same throw is ignored, even after a mistimed one.
                        if (!isKeyPressed) {
                            // The hit sprite plays whether or not the press is timed.
                            hitAnimFrame = 2;
                            isKeyPressed = true;
                            // The hit counts only within one frame of the ball's arrival.
                            if (flightStep >= arrivalStep - 1 && flightStep <= arrivalStep + 1) {
                                // Reversed distances, negative on both axes; sqrt returns the same
                                // roots as on the serve.
                                dxRoot = sqrt(BALL_START_OFFSET[0] * 100 - locationTarget[0]);
                                dyRoot = sqrt(BALL_START_OFFSET[1] * 100 - locationTarget[1]);
                                GameUtil.playSound(8204, 1);
                                arcHeight = 0;
                                isArcing = true;
                                isHit = true;
                                isBouncingUp = false;
                                // Only the exact arrival step scores full points and queues the
                                // perfect pause.
                                if (flightStep == arrivalStep) {
                                    score += POINTS_PER_THROW[0];
                                    arcSpeed = RETURN_ARC_SPEED[0];
                                    isPerfectHeightHit = true;
                                } else {
                                    score += POINTS_PER_THROW[1];
                                    // Example: an early hit's arcSpeed of -150, falling by 10 each
                                    // step, takes arcHeight to -150, -310, -480, -660, -850 and
                                    // -1050, ending the throw on the sixth step.
                                    if (flightStep < arrivalStep) {
                                        arcSpeed = RETURN_ARC_SPEED[1];
                                        isEarlyHit = true;
                                    } else {
                                        arcSpeed = RETURN_ARC_SPEED[2];
                                    }
                                }
                                // The return starts three steps short and counts down: with
                                // dxRoot 76 the first return position is 76 * (76 / 3) = 1900,
                                // shrinking until endThrow at -1.
                                flightStep = (short) (arrivalStep - 3);
                            } else {
                                GameUtil.play(8207);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                // On the result screen every key goes to the canvas along with the score and turn.
                canvas.onKeyPress(key, score, 3, turn);
                break;
        }
    }

    private void setRound(int round) {
        this.round = round;
        // Only the first call sets levelCurrent; later rounds keep the raised or unchanged level,
        // not the round number.
        if (levelCurrent == -1) {
            levelCurrent = this.round;
        }
        // A row holds throw mode, whether the top stack block slides, and the number of balls in
        // the round.
        modeThrow = STAGES[levelCurrent][0];
        modeSlide = STAGES[levelCurrent][1] == 1;
        ballsLeft = STAGES[levelCurrent][2];
        // Each round starts with no miss.
        noMiss = true;
    }

    /**
     * Must be the last call: update always reads item, which is now null. It unloads the same
     * seven images that state 0 loaded.
     */
    public final void release() {
        loc = null;
        location = null;
        size = null;
        locationBG = null;
        locationTarget = null;
        targetOffset = null;
        item = null;
        canvas.unloadImage(GameCanvas.IMG_TENNIS_DECOR);
        canvas.unloadImage(GameCanvas.IMG_TENNIS_BALL);
        canvas.unloadImage(GameCanvas.IMG_TENNIS_ROND);
        canvas.unloadImage(GameCanvas.IMG_TENNIS_ROND2);
        canvas.unloadImage(GameCanvas.IMG_TENNIS_JAUGE2);
        canvas.unloadImage(GameCanvas.IMG_TENNIS_JAUGE);
        canvas.unloadImage(GameCanvas.IMG_DANCE_STAR2);
    }

    private static void stopAllSounds() {
        // Stops each of the five sound ids this class starts.
        GameUtil.stopIfCurrent(8209);
        GameUtil.stopIfCurrent(8204);
        GameUtil.stopIfCurrent(8202);
        GameUtil.stopIfCurrent(8207);
        GameUtil.stopIfCurrent(32771);
    }
}
