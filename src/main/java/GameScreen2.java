import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/*===== Screen Constants ====================*/
public final class GameScreen2 {
    /*===== Speed Divisors =====*/
    private static final int[] maxSpeedDivisors = {
        20, 10, 5, 3
    };
    private static final int[] fallSpeedDivisors = {
        20, 10, 5, 5
    };
    private static final int[][] scrollStepDivisors = {
        new int[] { 20, 22, 15, 12 },
        new int[] { 30, 25, 22, 18 },
        new int[] { 40, 37, 28, 25 }
    };

    /*===== Player Constants ====================*/
    private static final int[][] playerSprites = {
        // x, y, width, height
        {0, 0, 30, 30}, // player
        {30, 0, 39, 20} // player, alternate frame
    };

    /*===== Bar Constants =====*/
    private static final int[][] barSprites = {
        // x, y, width, height
        {0, 0, 5, 17}, // end
        {6, 0, 106, 17} // body
    };

    /*===== Level Constants =====*/
    private static final byte[][] levelConfigs = {
        //{seconds,columns,pattern,speed tier}
        {30, 1, 1, 0},
        {30, 2, 1, 1},
        {45, 2, 3, 1},
        {45, 2, 1, 2},
        {60, 3, 1, 3},
        {30, 1, 1, 3},
        {45, 2, 2, 3},
        {60, 3, 3, 3},
        {60, 3, 1, 3},
        {60, 3, 1, 3}
    };
    /*===== Game Screen Variables ====================*/
    // ui
    private GameCanvas view;

    // state
    private int state = -1;
    private int nextState = -1;

    // counters
    private int[] scratch = new int[4]; // scratch[0]=row, scratch[1]=column, scratch[2]=candidate, scratch[3]=slot
    private int drawX; // cursor for drawBar
    private int remaining; // scratch space for drawBar

    // level / scoring
    private int difficulty; // selects the level set (0 or 1)
    private int levelIndex = -1;
    private int configIndex = -1; // index used for levelConfigs lookups (see loadLevel)
    private boolean autoPlay = false;
    private long elapsedTime = 0;
    private int cycleLength; // distance between spawned rows, in 1/100 px

    // model 
    private int scrollOffset;
    private int currentLane;
    private short playerFrame;
    private boolean isHolding;
    private boolean onFloor;
    private boolean missed;
    private boolean altPattern;
    private boolean flipPattern;

    // movement
    private boolean movingLeft;
    private boolean movingRight;
    private boolean reachedGoal;
    private boolean canFinish;
    private boolean pauseRequested;
    private int speed;
    private int maxSpeed;
    private int fallSpeed;
    private int playerWidth;
    private int hitTolerance;

    // layout
    private int stepSize;

    // position
    private int prevX;
    private int prevY;
    private int[] position = new int[2];

    // level spec
    private int timeLimit;
    private int columnCount;
    private int patternType;
    private int speedTier;

    // rendering flags
    private boolean redrawOverlay = false;
    private boolean redrawHud = false;

    /*===== Screen Objects ====================*/
    // score
    private int score = 0;
    // two rows of up to three bars: {y * 100, first gap x, second gap x}, -1 when unused
    private int[][][] bars = {
        {{-1,-1,-1},{-1,-1,-1},{-1,-1,-1}},
        {{-1,-1,-1},{-1,-1,-1},{-1,-1,-1}} };

    /**
     * <p>Constructs a new instance.</p>
     * @param view view reference
     * @param difficulty level set
     */
    public GameScreen2(GameCanvas view, int difficulty) {
        super();
        this.view = view;
        // The first update runs the state 0 setup.
        this.nextState = 0;
        this.difficulty = difficulty;
        GameUtil.stopSound();
    }

    /**
     * <p>Draws the screen.</p>
     * @param g graphics context
     */
    public final void paint(Graphics g) {
        // update has not yet set up the pending state, so nothing is drawn until it has.
        if (nextState != -1) return;
        if (view.dirty) {
            GameCanvas.clipFull(g);
            drawOverlay(g);
            view.dirty = false;
        }
        if (redrawOverlay) { drawOverlay(g); redrawOverlay = false; }
        if (redrawHud) { drawStatusBar(g); redrawHud = false; }
        switch (state) {
            case 1: {
                view.drawFloor(g);

                // player
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_SAUTEURS),
                    playerSprites[playerFrame][0], playerSprites[playerFrame][1],
                    playerSprites[playerFrame][2],
                    playerSprites[playerFrame][3], Sprite.TRANS_NONE,
                    position[0] / 100, position[1] / 100, Graphics.BOTTOM | Graphics.HCENTER);
                // Frame 1 is shown for one paint only.
                if (playerFrame > 0) playerFrame = 0;
                // particles behind the player during the finish run
                if (autoPlay && state < 2) {
                    // Masking the sign bit keeps the remainder non-negative, giving 0..3.
                    int direction = (GameUtil.random.nextInt() & 0x7fffffff) % 4; // pick a random direction frame
                    // position[1] is the sprite's bottom, so this gives its vertical middle.
                    view.spawnParticle((position[0] / 100), (position[1] / 100) - playerSprites[playerFrame][3] / 2, (byte)(direction));
                }

                for (scratch[0] = 0; scratch[0] < 2; scratch[0]++)
                for (scratch[1] = 0; scratch[1] < columnCount; scratch[1]++) {
                    if (bars[scratch[0]][scratch[1]][1] != -1 && (bars[scratch[0]][scratch[1]][0] / 100) <= 320) {
                        drawBar(g, (bars[scratch[0]][scratch[1]][0] / 100), 0, bars[scratch[0]][scratch[1]][1], false);
                    }
                }
            }break;
            case 2: {
                view.drawFloor(g);
                // level transition screen
                view.drawBanner(g, (levelIndex - difficulty * 5) + 2);
                drawLevelCounter(g);
            }break;
            case 3:
                view.drawResult(g, score);
                break;
            case 0:
            default:
                break;
        }
    }

    /**
     * <p>Draws the status bar and the level counter.</p>
     * @param g graphics context
     */
    private void drawOverlay(Graphics g) {
        drawStatusBar(g);
        drawLevelCounter(g);
    }

    /**
     * <p>Draws the status bar.</p>
     * @param g graphics context
     */
    private void drawStatusBar(Graphics g) {
        view.drawSoftKeys(g, false, true, -1, 4, true);
    }

    /**
     * <p>Draws the level counter.</p>
     * @param g graphics context
     */
    private void drawLevelCounter(Graphics g) {
        // This shows the level within its set of five; set 1 starts at index 5.
        view.drawHeader(g, new StringBuffer()
            .append(String.valueOf(levelIndex - difficulty * 5 + 1))
            .append("/").append(5).toString(), 171, false);
    }

    /**
     * <p>Draws one segment of a bar and the segments after its gaps.</p>
     * @param g graphics context
     * @param y vertical position
     * @param x horizontal start position
     * @param x2 horizontal end position (start of the gap)
     * @param recurse whether a final segment up to the right edge follows
     */
    private void drawBar(Graphics g, int y, int x, int x2, boolean recurse) {
        // left end
        drawX = x;
        // The body stops one cap short of x2, so the mirrored right cap ends exactly at x2.
        int bodyEnd = x2 - barSprites[0][2];
        GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_GRAVITY_BARRE),
            barSprites[0][0], barSprites[0][1],
            barSprites[0][2], barSprites[0][3],
            Sprite.TRANS_NONE, drawX, y, // draw barrier ends
            Graphics.LEFT | Graphics.VCENTER);
        drawX += barSprites[0][2];
        // body
        for (scratch[2] = drawX; scratch[2] < bodyEnd; scratch[2] += barSprites[1][2]) {
            remaining = bodyEnd - drawX;
            if (remaining > barSprites[1][2]) {
                // draw entire width
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_GRAVITY_BARRE),
                    barSprites[1][0], barSprites[1][1],
                    barSprites[1][2], barSprites[1][3],
                    Sprite.TRANS_NONE, drawX, y,
                    Graphics.LEFT | Graphics.VCENTER); // draw barrier body
                drawX += barSprites[1][2];
            }
            else {
                // draw only what's left
                GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_GRAVITY_BARRE),
                    barSprites[1][0], barSprites[1][1],
                    remaining, barSprites[1][3],
                    Sprite.TRANS_NONE, drawX, y,
                    Graphics.LEFT | Graphics.VCENTER); // draw barrier body
                drawX += remaining;
            }
        }
        // right end
        GameCanvas.drawSprite(g, view.getImage(GameCanvas.IMG_GRAVITY_BARRE),
            barSprites[0][0], barSprites[0][1],
            barSprites[0][2], barSprites[0][3],
            Sprite.TRANS_MIRROR, drawX, y, // draw barrier ends
            Graphics.LEFT | Graphics.VCENTER);
        // The right cap ends at x2, so this puts the next segment's left cap at x2 + playerWidth,
        // making the gap exactly one player wide. With a gap at 100 and the 30 px player, the cap
        // covers 95..100 and the next segment starts at 130.
        drawX += playerWidth + barSprites[0][2];
        // first segment: continue after the gap, up to the second gap or the right edge
        if (x == 0) {
            // drawBar finds its bar through scratch[0] and scratch[1], so callers must set them to
            // the row and column being drawn. x == 0 marks the first segment of a bar.
            if (bars[scratch[0]][scratch[1]][2] == -1) {
                drawBar(g, y, drawX, 240, false);
            }
            else drawBar(g, y, drawX, bars[scratch[0]][scratch[1]][2], true);
        }
        else {
            // middle segment: draw the last one up to the right edge
            if (recurse) drawBar(g, y, drawX, 240, false);
        }
    }

    /**
     * <p>Updates the screen.</p>
     * @param t time delta
     */
    public final void update(long t) {
        // State entry actions run once, at the start of the update after nextState is set.
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
            switch (state) {
                case 0:
                    // always load the first level of the current mode on entry to this state
                    if (difficulty == 1)
                        loadLevel(5);
                    else
                        loadLevel(0);
                    GameUtil.setKeyInput(2);
                    pauseRequested = false;
                    
                    score = 0;
                    
                    // load images
                    view.loadImage(GameCanvas.IMG_SCINTILLE);
                    view.loadImage(GameCanvas.IMG_SAUTEURS);
                    view.loadImage(GameCanvas.IMG_GRAVITY_BARRE);
                    
                    view.initBounds();
                                
                    playerWidth = playerSprites[0][2];
                    // This is a quarter of the player width in 1/100 px. 30 px gives 750, so a gap
                    // snaps within 7.5 px of its centre.
                    hitTolerance = playerWidth * 25;
                    // Positions and bar y values are kept in 1/100 px. 24000 is the 240 px width
                    // and 12000 its centre.
                    cycleLength = view.getAreaHeight() * 100;
                    playerFrame = 0;
                    
                    nextState = 1;
                    break;
                case 1:
                    redrawOverlay = true;
                    
                    // reset all objects
                    canFinish = reachedGoal = missed = false;
                    position[0] = 12000;
                    
                    position[1] = ((view.getBound(0) * 100) + ((playerSprites[0][2] + (cycleLength) / 10))); // start just below the top edge
                    
                    prevX = position[0];
                    prevY = position[1];

                    // All three columns are cleared, not just columnCount, because the previous
                    // level may have used more.
                    for (scratch[0] = 0; scratch[0] < 2; scratch[0]++)
                        for (scratch[1] = 0; scratch[1] < 3; scratch[1]++) {
                            bars[scratch[0]][scratch[1]][0] = -1;
                            bars[scratch[0]][scratch[1]][1] = -1;
                            bars[scratch[0]][scratch[1]][2] = -1;
                        }
                    generateBars(); // init bars - y position & gaps
                    
                    scrollOffset = 0;
                    elapsedTime = 0;
                    
                    // The divisor is the number of ticks needed to scroll one full cycle, and the
                    // row index is capped at 2. With cycleLength 20000, two columns and tier 1,
                    // this gives 20000 / 37 = 540 per tick.
                    stepSize = cycleLength / scrollStepDivisors[Math.min(columnCount, 2)][speedTier];
                    
                    // Tier 0 gives 1200 (12 px per tick). Tier 3 gives 8000, a full 80 px lane per
                    // tick. The acceleration below reaches the maximum in ten ticks.
                    maxSpeed = 24000 / maxSpeedDivisors[speedTier]; // speeds for different levels
                    fallSpeed = cycleLength / fallSpeedDivisors[speedTier];
                    
                    currentLane = (GameUtil.random.nextInt() & 0x7fffffff) % 3;
                    
                    altPattern   = (GameUtil.random.nextInt() & 0x7fffffff) % 2 == 0;
                    flipPattern  = (GameUtil.random.nextInt() & 0x7fffffff) % 2 == 0;
                    isHolding = onFloor = autoPlay = false; // start with player in the free fall state
                    view.clearParticles(); // reset particles
                    resetPlayer();
                    break;
                case 2:
                    GameUtil.playSound(32771, 1);
                    redrawHud = true;
                    
                    if (reachedGoal) score += 10;
                    break;
                case 3: { // final score display
                    GameUtil.setKeyInput(0);
                    
                    if (reachedGoal) score += 10;
                    
                    stopSounds();
                    GameCanvas.playMenuMusic();
                            
                    // 260 is the seconds of configs 0-4 (210) plus the 10 point goal bonus for
                    // five levels. 305 is 255 + 50 for configs 5-9. A full run maps to 100, which
                    // fits the byte cast below.
                    if (difficulty == 0) score = score * 100 / 260; // calculate score displayed (out of 100)
                    else score = score * 100 / 305;
                    
                    view.record(11, (byte)score, difficulty);
                }
                    break;
                default:
                    break;
            }
        }
        // complete a pause request once the pause menu (screen 28) has been left
        if (pauseRequested && GameUtil.currentScreen != 28) {
            GameUtil.setKeyInput(2);
            pauseRequested = false;
        }
        switch (state) {
            case 1: {
                    // game
                    if (!reachedGoal) {
                        elapsedTime += t;
                        if (!missed) {
                            // The clamp keeps the seconds later added to score within the level's
                            // limit. reachedGoal also stops the clock and the spawning of new
                            // bars.
                            if (elapsedTime >= timeLimit) { // level time is up
                                elapsedTime = timeLimit;
                                reachedGoal = true;
                            }
                        }
                        else { // wait 2 seconds, then advance
                            // elapsedTime was reset to 0 on the miss, so this counts 2000 ms from
                            // the miss.
                            if (elapsedTime >= 2 * 1000) advanceLevel();
                        }
                    }
                    // scroll bar grid
                    if (!missed) {
                        // scroll up
                        for (scratch[0] = 0; scratch[0] < 2; scratch[0]++)
                        for (scratch[1] = 0; scratch[1] < 3; scratch[1]++) {
                            if (bars[scratch[0]][scratch[1]][1] != -1) {
                                // update bar
                                bars[scratch[0]][scratch[1]][0] -= stepSize;
                            }
                        }
                        scrollOffset += stepSize;

                        // Overshoot is carried into the next cycle. Only the used columns move
                        // from row 1 to row 0, and generateBars then refills row 1 below the
                        // screen.
                        if (scrollOffset >= cycleLength) {
                            scrollOffset -= cycleLength;
                            // move row2 to row1
                            for (scratch[0] = 0; scratch[0] < columnCount; scratch[0]++) {
                                bars[0][scratch[0]][0] = -1;
                                bars[0][scratch[0]][1] = -1;
                                bars[0][scratch[0]][2] = -1;
                                bars[0][scratch[0]][0] = bars[1][scratch[0]][0];
                                bars[0][scratch[0]][1] = bars[1][scratch[0]][1];
                                bars[0][scratch[0]][2] = bars[1][scratch[0]][2];
                            }
                            // add new row
                            generateBars();
                            // time is up and no bars are left: the player may finish
                            if (reachedGoal) {
                                // Rows built after the time is up have no gap, so once one reaches
                                // row 0 no bars remain to land on. Only column 0 is checked.
                                if (bars[0][0][1] == -1) canFinish = true;
                            }
                        }
                    }
                    // movement and collisions
                    if (!missed) {
                        // 640 per tick is 6.4 px. The player is centred and flown up to 16000 (160
                        // px) before the level advances.
                        if (autoPlay) {
                            // x following
                            if (position[0] > 12000) position[0] = Math.max(position[0] - 640, 12000);
                            else if (position[0] < 12000) position[0] = Math.min(position[0] + 640, 12000);
                            // fly up, then advance
                            if (position[1] >= 16000) {
                                position[1] -= 640;
                            }
                            else { 
                                position[1] = 16000;
                                // advanceLevel only sets nextState. The state change happens at
                                // the start of the next update.
                                advanceLevel();
                            }
                        }
                        else {
                            // position
                            if (isHolding) {
                                // x
                                prevX = position[0];
                                if (movingLeft) {
                                    position[0] = Math.max(position[0] -
                                        speed, playerSprites[0][2] * 50); // make sure the player cannot move outside the game
                                    speed = Math.min(speed + (maxSpeed / 10),
                                        maxSpeed); // accelerate
                                }
                                else if (movingRight) {
                                    position[0] = Math.min(position[0] + speed,
                                        24000 -
                                            playerSprites[0][2] *
                                                50);
                                    speed = Math.min(speed + (maxSpeed / 10),
                                        maxSpeed); // accelerate
                                }
                            }
                            else {
                                // y - keep falling
                                prevY = position[1];
                                position[1] += fallSpeed;
                            }

                            // An unused bar has -1 at index 1. A bar is hit when the player
                            // overlaps its band or has crossed its top since prevY. Values are in
                            // 1/100 px, so height * 50 is half a bar above its centre.
                            for (scratch[0] = 0; scratch[0] < 2; scratch[0]++) {
                                for (scratch[1] = 0; scratch[1] < 3; scratch[1]++) {
                                    // player overlaps the bar or passed through it since the last tick
                                    if ((bars[scratch[0]][scratch[1]][1] != -1) && ((position[1] >= bars[scratch[0]][scratch[1]][0] - (barSprites[0][3]) * 50 && position[1] - (playerSprites[0][3]) * 100 <= bars[scratch[0]][scratch[1]][0] + (barSprites[0][3]) * 100) || (prevY <= bars[scratch[0]][scratch[1]][0] - (barSprites[0][3]) * 50 && position[1] >= bars[scratch[0]][scratch[1]][0] - (barSprites[0][3]) * 50))) {
                                        // centre of the first gap
                                        scratch[2] = bars[scratch[0]][scratch[1]][1] * 100 + playerWidth * 50;
                                        // A gap is taken when the player is within hitTolerance of
                                        // its centre or has crossed the centre since prevX, so a
                                        // fast move cannot skip past it. The return ends the whole
                                        // tick and skips the floor and top checks.
                                        if ((position[0] >= scratch[2] - hitTolerance && position[0] <= scratch[2] + hitTolerance) || (position[0] >= scratch[2] && prevX <= scratch[2]) || (position[0] <= scratch[2] && prevX >= scratch[2])) {
                                            position[0] = scratch[2]; // snap into the gap
                                            // onFloor is true only after a tick on the floor, so
                                            // a gap passing a player standing there does not
                                            // release it.
                                            if (!onFloor) {
                                                // drop through the gap
                                                if (isHolding) {
                                                    GameUtil.playSound(8207, 1);
                                                    isHolding = false;
                                                    resetPlayer();
                                                }
                                            }
                                            return;
                                        }
                                        // centre of the second gap
                                        if (bars[scratch[0]][scratch[1]][2] != -1) {
                                            scratch[2] = bars[scratch[0]][scratch[1]][2] * 100 + playerWidth * 50;
                                            if ((position[0] >= scratch[2] - hitTolerance && position[0] <= scratch[2] + hitTolerance) || (position[0] >= scratch[2] && prevX <= scratch[2]) || (position[0] <= scratch[2] && prevX >= scratch[2])) {
                                                position[0] = scratch[2]; // snap into the gap
                                                // drop through the gap
                                                if (!onFloor && isHolding) {
                                                    GameUtil.playSound(8207, 1);
                                                    isHolding = false;
                                                    resetPlayer();
                                                }
                                                return;
                                            }
                                        }
                                        // no gap below the player: rest on the bar
                                        holdAt(bars[scratch[0]][scratch[1]][0] - (barSprites[0][3]) * 50);
                                    }
                                }
                            }

                            if (position[1] >= view.getBound(1) * 100) {
                                // player reached the floor
                                if (canFinish) {
                                    autoPlay = true;
                                    // Only whole seconds count. The finish run starts here and
                                    // steering is locked.
                                    score += (elapsedTime / 1000);
                                    GameUtil.playSound(32769, 1);
                                }
                                onFloor = true;
                                holdAt(view.getBound(1) * 100);
                                return;
                            }
                            // This is cleared on every tick the player is off the floor.
                            onFloor = false;
                            // near the top edge: switch frame; at the top edge the level ends
                            if (position[1] <= (view.getBound(0) + playerSprites[0][3]) * 100 && !missed) {
                                playerFrame = 1;
                                // Being pushed past the top edge ends the level as missed. The
                                // seconds survived are scored, and elapsedTime restarts for the 2
                                // second wait.
                                if (position[1] <= view.getBound(0) * 100) {
                                    GameUtil.play(32770);
                                    score += (elapsedTime / 1000);
                                    elapsedTime = 0;
                                    autoPlay = false;
                                    missed = true;
                                    reachedGoal = false;
                                }
                            }
                        }
                    }
                }break;
            case 2: {
                    // level transition
                    if (view.advanceBanner(t)) {
                        // reached end of animation so load next level and show game screen now
                        if (autoPlay) configIndex++;
                        // levelIndex grows by one whether the level was finished or missed.
                        loadLevel(++ levelIndex);
                        nextState = 1;
                    }
                }break;
            case 3: {
                view.advanceCoach(t);
                }break;
        }
    }

    private void resetPlayer() {
        movingLeft = movingRight = false;
        speed = 0;
        prevX = position[0];
    }
    
    private void holdAt(int y) {
        // landing: switch frame and play the landing sound
        if (!isHolding) {
            playerFrame = 1;
            GameUtil.playSound(32776, 1);
        }
        isHolding = true;

        // While holding, this is reapplied every tick at the bar's top, so the player rises with
        // the scrolling bar.
        position[1] = y;
    }

    private void generateBars() {
        // This overwrites scratch[0] and scratch[1], so it must never be called from inside a loop
        // that uses them. 35 is the player width plus one end cap, the least room a gap needs
        // inside its 80 px lane.
        scratch[1] = playerWidth + barSprites[0][2]; // minimum size 1 players width + ending
        for (scratch[0] = 0; scratch[0] < columnCount; scratch[0]++) {
            bars[1][scratch[0]][1] = -1;
            bars[1][scratch[0]][2] = -1;
            // add bars while the level time is not up
            if (!reachedGoal) {
                // spawn below the visible area, spaced evenly per column
                bars[1][scratch[0]][0] = ((cycleLength) / columnCount * (scratch[0] + 1)) + (cycleLength);
                // pattern 3 alternates between pattern 1 and 2
                if (patternType == 3) {
                    // This gives 1 or 2, toggled on each row.
                    scratch[2] = altPattern ? 1 : 2;
                    altPattern = !altPattern;
                } else {
                    scratch[2] = patternType;
                }
                switch (scratch[2]) {
                    // one gap
                    case 1:
                        // pick the lane of the gap from the previous one
                        if (flipPattern) {
                            // Together with the branch below, a single-gap row never reuses the
                            // lane of the row before. An edge lane is followed by the middle or
                            // the other edge, and the middle by a random edge.
                            switch (currentLane) {
                                case 0:
                                case 2: currentLane = 1;break;
                                // % binds tighter than <<, so this yields 0 or 2.
                                case 1: currentLane = (GameUtil.random.nextInt() & 0x7fffffff) % 2 << 1;break; // randomly set this lane to 0 or 2
                            }
                            flipPattern = !flipPattern;
                        }
                        else switch (currentLane) {
                            case 0: currentLane = 2;
                            flipPattern = !flipPattern;
                            break;
                            case 1: currentLane = (GameUtil.random.nextInt() & 0x7fffffff) % 2 << 1;break; // set to 0 or 2
                            case 2: currentLane = 0;
                            flipPattern = !flipPattern;
                        }
                        // The gap start inside the lane is 5 + r % 41, so 5..45. Adding 35 px for
                        // the gap and its cap ends it by 80. In lane 1 the gap starts between 85
                        // and 125.
                        bars[1][scratch[0]][1] = (barSprites[0][2] + (GameUtil.random.nextInt() & 0x7fffffff) % (80 - scratch[1] - (barSprites[0][2]) + 1))
                            + 80 * currentLane;
                            break;
                    // two gaps
                    case 2:
                        // place a gap in every lane except the current one
                        scratch[3] = 0;
                        for (scratch[2] = 0; scratch[2] < 3; scratch[2]++) {
                            if (currentLane != scratch[2]) {
                                // Lanes are walked in ascending order, so the first gap is always
                                // left of the second. drawBar relies on this when it draws from
                                // the first gap up to the second.
                                bars[1][scratch[0]][(1) + scratch[3]] = barSprites[0][2] + (GameUtil.random.nextInt() & 0x7fffffff) % ((80 - scratch[1] - barSprites[0][2]) + 1)
                                    + 80 * scratch[2];
                                scratch[3]++;
                            }
                        }
                        // The next lane may equal the previous one.
                        currentLane = (GameUtil.random.nextInt() & 0x7fffffff) % 3; // Set Lane for next bar
                        break;
                }
            }
            // level time is up: no new bars
            else {
                // Index 1 stays -1 here, which marks the bar as unused.
                bars[1][scratch[0]][0] = -1;
            }
        }
    }

    /**
     * <p>Handles a key press.</p>
     * @param keyCode key code
     */
    public final void keyPressed(int keyCode) {
        // The exit key works in every state except the result.
        if ((keyCode == 8192) && state != 3) {
            stopSounds();
            GameUtil.showPauseMenu();
            view.dirty = true;
            pauseRequested = true;
            return;
        }
        switch (state) {
            case 1: {
                switch (keyCode) {
                    case 16:
                    case 32768:
                        // no steering during the finish run
                        if (autoPlay) break;
                        // Reversing direction resets speed, so acceleration restarts from 0.
                        if (movingRight) resetPlayer();
                        movingLeft = true;
                        break;
                    case 64:
                    case 65536:
                        if (autoPlay) break;
                        if (movingLeft) resetPlayer();
                        movingRight = true;
                        break;
                    default:
                        // Any other key stops movement.
                        resetPlayer();
                        break;
                }
            }break;
            case 3: {
                view.onKeyPress(keyCode, score, 3, difficulty);
            }break;
        }
    }

    /**
     * <p>Sets the level.</p>
     * @param lvl level index
     */
    private void loadLevel(int lvl) {
        // configIndex is fixed on first load and advanced by the finish run.
        levelIndex = lvl;
        // configIndex advances only after a finish run (see state 2), so a missed level replays
        // its config while levelIndex moves on. A miss on level 0 of set 0 plays config 0 again as
        // level 1.
        if (configIndex == -1) configIndex = levelIndex;
        timeLimit   = levelConfigs[configIndex][0] * 1000;
        columnCount = levelConfigs[configIndex][1];
        patternType = levelConfigs[configIndex][2];
        speedTier   = levelConfigs[configIndex][3];
    }

    /**
     * <p>Goes to the next level, or to the result after the last level of a set.</p>
     */
    private void advanceLevel() {
        // Levels 0-4 form set 0 and levels 5-9 form set 1. The last level of each set leads to the
        // result screen.
        if (levelIndex + 1 != 5 && levelIndex + 1 != 10) {
            nextState = 2;
            return;
        }
        nextState = 3;
    }

    /**
     * <p>Releases the screen's resources.</p>
     */
    public final void dispose() {
        // After this the screen must not be painted or updated.
        scratch = null;
        position = null;
        bars = null;
        view.unloadImage(GameCanvas.IMG_SCINTILLE);
        view.unloadImage(GameCanvas.IMG_SAUTEURS);
        view.unloadImage(GameCanvas.IMG_GRAVITY_BARRE);
    }

    private static void stopSounds() {
        GameUtil.stopIfCurrent(32776);
        GameUtil.stopIfCurrent(8207);
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }
}
