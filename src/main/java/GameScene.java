/*
 * Runs two falling-item minigames, picked by mode. Mode 4 previews a grid and a cursor path, then
 * drops paired-pole items in three lanes that the player must catch or avoid. Mode 3 drops
 * obstacles and bonus items that the player must dodge or jump from. update takes elapsed
 * milliseconds, render takes a Graphics and keyPressed takes key codes; each switches on mode and
 * then on the step in idx, and only update and keyPressed move idx forward. Per-item state sits in
 * parallel int arrays rebuilt by initLevel each round. After five rounds the score goes to the
 * canvas and step 5 shows the result.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 两个小游戏的流程与绘制。通过 mode 区分游戏类型（4：接取下落物件，3：躲避下落物件），
 * 再通过 idx 表示当前步骤，各步骤采用 switch 分支实现。
 */
public final class GameScene {

    /**
     * 游戏类型（4 或 3）
     */
    private int mode = 0;

    /**
     * 地面填充色，按动画帧取用
     */
    private static final int BRIGHT_WHITE = 0xffffff;
    private static final int PALE_BLUE = 0xd8f3fd;
    /**
     * Frame 0 fills the floor with BRIGHT_WHITE and frames 1 and 2 with PALE_BLUE, so as frame
     * cycles 0, 1, 2 the strip under the board flashes white once every three updates.
     */
    private static final int[] FILL_COLORS = {BRIGHT_WHITE, PALE_BLUE, PALE_BLUE};

    /**
     * Images, bounds, area size, banners, the HUD, particles and score recording all come from it;
     * only plain rectangles and lines are drawn here directly.
     */
    private GameCanvas canvas;
    /**
     * Created on the first step 0 of either game, kind 1 for variant 1 and kind 0 otherwise, and
     * kept across rounds because step 0 only builds it while it is null; render draws its
     * particles in the banner and play steps.
     */
    private WeatherEffect weather;

    /**
     * 当前游戏执行的步骤
     */
    private int idx = 0;

    /**
     * 绘制与遍历时使用的临时数值
     */
    private int[] scratch = new int[4];

    /**
     * 暂停后需要恢复按键输入模式
     */
    private boolean restoreKeyInput;

    /**
     * 预览网格的行数及每行高度
     */
    private int rowCount;
    /**
     * Pixel height of one preview row, the area height divided by rowCount. With an area of 240
     * and six rows it is 40, and the path and cursor use half of it to place bends between rows.
     */
    private int rowHeight;

    /**
     * 接取游戏中的物件数量
     */
    private int itemCount = 0;

    /**
     * 落点的列数
     */
    private int laneCount = 0;

    /**
     * 躲避游戏中下落速度的档位数
     */
    private int speedLevels = 0;

    /**
     * 接取游戏中本关允许漏接的数量
     */
    private int missLimit = 0;

    /**
     * 相邻落点之间的间隔
     */
    private int laneSpacing = 0;

    /**
     * 预览界面中每个物件所在的格子：x、y、图像索引、是否需要接取
     */
    private int[][] grid;

    /**
     * 接取游戏中下落物件的信息：x、y、动画阶段、速度、落点、出现时间、图像、目标 x、初始 y、初始 x
     */
    private int[][] drops;

    /**
     * 玩家：x、y、方向状态
     */
    private int[] player;

    /**
     * 接取游戏中物件的属性：[0] 是否应该接取，[1] 接取结果（2 表示尚未判定）
     */
    private int[][] catchInfo;

    /**
     * 预览界面中的光标：x、y、目标格子、朝向
     */
    private int[] cursor = new int[4];
    /**
     * Pixels the preview cursor moves per update, set to 8 at step 0; each move is clamped with
     * Math.min or Math.max so the cursor stops exactly on its target instead of overshooting.
     */
    private int cursorSpeed;

    /**
     * 最近一次被接取物件的索引
     */
    private int caughtIndex = -1;

    /**
     * 本次下落已判定过接取，物件落地前不再判定
     */
    private boolean catchLocked = false;

    /**
     * 动画帧索引（0 到 2）
     */
    private int frame = 0;

    /**
     * 尚未落地的物件数量
     */
    private int remaining = 0;
    /**
     * Set to 0 around level generation and counting up as items are processed: inside initLevel it
     * equals the loop index and tells a pair which catchInfo entries to write, and during play it
     * counts items that have left the screen.
     */
    private int counter = 0;
    /**
     * Items that had to be caught but were not, counted once when the round ends and compared with
     * missLimit; initLevel resets it to 0.
     */
    private int missed = 0;

    /**
     * 预览是否已完成
     */
    private boolean finished;
    /**
     * Chooses which of the two banner drawings render uses and which way it slides; only the dodge
     * game's jump sets it to true.
     */
    private boolean bannerFlipped;
    /**
     * Set on each catch and cleared by drawCaught right after it spawns particles on that item's
     * icon, so the effect starts once per catch.
     */
    private boolean flashPending;

    /**
     * 躲避游戏中背景图的纵向偏移
     */
    private int backdropShift = 0;

    /**
     * 面板下方需要填充的高度
     */
    private int floorHeight = 0;
    /**
     * Top-left offset of the catch game's view, centring viewSize within the 240-wide screen and
     * the canvas area; origin[1] also moves the item start height and the banner.
     */
    private short[] origin = new short[2];
    /**
     * Width and height of the catch game's view: twice a board frame width, 352, and the area
     * height capped at 241.
     */
    private short[] viewSize = new short[2];
    /**
     * Base speed in pixels per update. The player and items in their last stage move this far each
     * update, earlier item stages move half of it, and the dodge game derives item speeds and the
     * jump from it.
     */
    private int speed = 10;

    /**
     * 游戏变体（0 或 1）
     */
    private int variant = 0;

    /**
     * 当前难度，用于选取关卡设置
     */
    private int difficulty = 0;

    /**
     * 当前回合（共 5 回合）
     */
    private int round = 0;
    /**
     * Set by the catch game's pause key so that update restarts the music once currentScreen is no
     * longer 28.
     */
    private boolean musicPending = false;
    /**
     * Milliseconds since the current phase began; waiting items compare it with their time in row
     * 5, and the dodge intro item waits for it to pass 2000.
     */
    private long elapsed = 0L;
    /**
     * Collects milliseconds in the dodge game and spends them in 200 ms slices, each moving
     * backdropShift by 3.
     */
    private long stepTimer = 0L;
    /**
     * Milliseconds left on the banner: showBanner sets 1000 and step 3 counts it down; render
     * draws the banner only while it is above zero and slides it as it falls.
     */
    private long bannerTime = 0L;
    /**
     * Milliseconds waited in the catch game after the last item has gone; the round is settled
     * only once it passes 1000.
     */
    private long endDelay = 0L;

    /**
     * 接取游戏各难度的设置：物件数量、允许漏接数量
     */
    private int[][] catchLevels = {{5, 1}, {5, 1}, {7, 1}, {7, 2}, {10, 2}, {10, 2}, {12, 2}, {12, 3}, {15, 3}, {15, 3}};

    /**
     * 当前游戏的得分
     */
    private int score = 0;

    /**
     * Three animation frames cut side by side from the piste image, each 176 by 247; frame picks
     * one each update.
     */
    private int[][] boardFrames = {{0, 0, 176, 247}, {176, 0, 176, 247}, {352, 0, 176, 247}};
    /**
     * Player image regions as x, y, width and height. Row 0 is drawn in every state except the
     * jump, rows 1 to 3 go with states 1, 2 and 3, and rows 4 to 6 only with the dodge game's jump
     * state 4.
     */
    private int[][] playerFrames = {{0, 0, 54, 53}, {54, 0, 52, 46}, {106, 0, 57, 47}, {163, 0, 41, 46}, {204, 0, 54, 36},
            {204, 36, 54, 21}, {258, 0, 46, 65}};
    /**
     * Offsets added to the player position in drawPlayer: row 0 for the base, row 2 with state 1,
     * row 3 with state 2 and row 1 with state 3.
     */
    private int[][] playerOffsets = {{0, 0}, {3, 26}, {-16, 26}, {-11, 27}};

    /**
     * 下落物件每一动画阶段的图像区域
     */
    private int[][] itemFrames = {{0, 0, 61, 80}, {98, 0, 44, 61}, {61, 0, 30, 40}, {61, 40, 21, 29}, {82, 40, 16, 21}};
    /**
     * Catch-game flag regions per item stage, shrinking from stage 0 to 4; update adds the height
     * difference between consecutive rows to an item's y when it changes stage.
     */
    private int[][] flagFrames = {{0, 0, 18, 18}, {0, 21, 13, 14}, {0, 38, 9, 9}, {9, 38, 7, 6}, {13, 21, 5, 4}};
    /**
     * Regions drawn at the foot of each pole, indexed by the same stage as flagFrames.
     */
    private int[][] baseFrames = {{10, 19, 8, 2}, {7, 36, 7, 2}, {5, 48, 4, 2}, {13, 45, 3, 1}, {15, 26, 3, 1}};

    /**
     * Size of one cell in the small icon strip: cell n starts at x 21 * n, so the image offset
     * kept in grid column 2 picks a colour cell, and cell 3 is the mark drawCaught uses for a
     * wrong or missed item.
     */
    private int cellWidth = 21;
    private int cellHeight = 14;
    /**
     * Size of one elbow sprite on the preview path; a straight segment that meets a bend is
     * shortened by it.
     */
    private int arrowSize = 7;
    /**
     * Distance up from 275 to where items start; with itemFrames[4] 21 tall a start y is 275 - 173
     * + 10 = 112 before origin[1] or shiftY is taken off.
     */
    private int dropTop = 173;
    /**
     * Pixels the board, decor and backdrop are raised: their top y is 34 + areaHeight / 3 - 58.
     */
    private int boardLift = 58;

    /**
     * 躲避游戏中普通物件与加分物件的数量
     */
    private int dodgeCount = 0;
    /**
     * Bonus items per dodge round from the level table; initLevel may place fewer, because each
     * placement is a coin flip and two bonus items never follow each other.
     */
    private int bonusCount = 0;

    /**
     * 躲避游戏中画面的纵向修正
     */
    private int shiftY = 0;

    /**
     * 躲避游戏开场时下落的物件：x、y、动画阶段
     */
    private int[] leader;

    /**
     * 躲避游戏中下落物件的信息：x、y、动画阶段、速度、落点、出现时间、是否加分物件、目标 x、是否已判定
     */
    private int[][] fallers;

    /**
     * 本关尚需躲过的物件数量
     */
    private int dodgesLeft = 0;
    /**
     * Pixels the jumping player is drawn above the ground; update moves it by jumpStep and
     * drawDodger subtracts it from the y of the lifted sprites.
     */
    private int jumpHeight = 0;
    /**
     * Signed change applied to jumpHeight each update: positive while rising, negative while
     * falling.
     */
    private int jumpStep = 0;
    /**
     * Jump phase: 0 before the start, 1 rising, 2 falling, 3 landed, 4 the dip; the jump ends on
     * the pass after phase 4.
     */
    private int jumpPhase = 0;
    /**
     * Vertical offset of the bonus arrow, stepped by one each update between -6 and 6 so the arrow
     * bobs.
     */
    private byte bob = 0;
    private boolean bobRising = true;
    /**
     * Milliseconds since the dodge round was decided by a hit or by the last dodge; the round ends
     * at 1000 after a clear and at 2000 after a hit.
     */
    private long endTimer = 0L;

    /**
     * 躲避游戏各难度的设置：普通物件数量、列数、加分物件数量、速度档位
     */
    private int[][] dodgeLevels = {{10, 2, 1, 3}, {10, 2, 1, 3}, {15, 3, 1, 3}, {15, 3, 2, 3}, {20, 3, 2, 3}, {10, 2, 2, 4},
            {10, 2, 2, 4}, {15, 2, 3, 4}, {15, 3, 3, 4}, {20, 3, 4, 4}};
    /**
     * Toggled every update while the player is hit so the dodge sprite blinks; render skips
     * drawDodger while it is false.
     */
    private boolean playerVisible = true;

    /**
     * 玩家已被击中
     */
    private boolean playerHit = false;

    /**
     * 拿到加分物件后的跳跃状态，期间不会被击中
     */
    private boolean jumping = false;
    /**
     * Whether the last faller generated was a bonus, so initLevel never makes two in a row; as a
     * field it also carries over from the previous round's last faller.
     */
    private boolean lastWasBonus = false;

    /**
     * 开场动画尚在播放
     */
    private boolean introRunning = true;
    /**
     * Offsets for the dodge sprites; row 3's y of 26 also serves as the player's feet line for
     * collisions and for splitting fallers into behind and in front.
     */
    private int[][] dodgerOffsets = {{0, 0}, {2, 26}, {-17, 26}, {-12, 27}, {-10, 5}, {-2, 1}, {-12, 27}};
    /**
     * Bonus item regions per stage, like itemFrames; row 0's width of 77 gives a bonus pickup
     * half-width of 77 / 3 << 1 = 50.
     */
    private int[][] bonusFrames = {{0, 0, 77, 48}, {114, 13, 55, 35}, {77, 8, 37, 23}, {77, 31, 28, 17}, {114, 1, 19, 12}};
    /**
     * Chosen in render from the language code and dodgesLeft; a code outside 0 to 4 keeps the last
     * value.
     */
    private int iconIndex = 0;
    /**
     * Icon regions drawn beside the remaining-count digits, picked by iconIndex.
     */
    private int[][] iconFrames = {{13, 0, 10, 6}, {31, 0, 13, 6}, {0, 0, 12, 6}, {19, 0, 11, 6}, {68, 0, 8, 7}, {44, 0, 13, 7},
            {64, 0, 12, 7}, {57, 0, 7, 7}};

    /**
     * Keeps the canvas, mode and variant and starts at step 0, so the first update runs the round
     * setup; any playing sound is stopped.
     */
    public GameScene(GameCanvas canvas, int variant, int mode) {
        this.canvas = canvas;
        this.mode = mode;
        // Only the dodge game calls prepareAssets before starting.
        if (this.mode == 3) {
            prepareAssets();
        }
        idx = 0;
        this.variant = variant;
        GameUtil.stopSound();
    }

    /**
     * The dodge game's step 0 loads every image it draws except the variant-1 backdrop, which
     * the catch game's step 0 loads with the other one.
     */
    private void prepareAssets() {
        canvas.loadImage(GameCanvas.IMG_SNOW_DECOR2);
    }

    /**
     * 绘制主方法，按游戏类型及当前步骤绘制
     *
     * @param graphics 绘制的对象
     */
    public final void render(Graphics graphics) {
        // Catch game steps: 1 preview, 2 banner before the drop, 3 play, 4 banner between rounds,
        // 5 result; step 0 draws nothing.
        if (mode == 4) {
            switch (idx) {
                case 1:
                    GameCanvas.clipFull(graphics);
                    if (variant == 0) {
                        canvas.drawSoftKeys(graphics, true, true, 1, 4, true);
                    } else {
                        canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
                    }
                    // The header text is the 1-based round over 5, for example 3/5 when round is
                    // 2.
                    canvas.drawHeader(graphics,
                            new StringBuffer().append(String.valueOf(round + 1)).append("/").append(5).toString(), 159,
                            false);
                    canvas.drawFloor(graphics);
                    // The path loop keeps the previous catchable cell's x in scratch[0], starting
                    // from the start cell grid[0], and links each catchable cell back to it. Each
                    // segment is a 4-pixel bar in one colour with a 2-pixel bar in another drawn
                    // over it; variant 1 draws no path.
                    scratch[0] = grid[0][0];
                    scratch[1] = 1;
                    while (scratch[1] < grid.length) {
                        if (grid[scratch[1]][3] == 1) {
                            if (variant != 1) {
                                // Same column as the previous catchable cell: one straight bar, a
                                // full row high, running down to it.
                                if (scratch[0] == grid[scratch[1]][0]) {
                                    graphics.setColor(270913);
                                    graphics.fillRect(grid[scratch[1]][0] - 2, grid[scratch[1]][1], 4, rowHeight);
                                    graphics.setColor(38852);
                                    graphics.fillRect(grid[scratch[1]][0] - 1, grid[scratch[1]][1], 2, rowHeight);
                                } else {
                                    // Different column: a bar down to half a row below the cell,
                                    // an elbow, a horizontal bar toward the previous x, a second
                                    // elbow and a bar down into the row below. The horizontal
                                    // length is the x gap minus two elbow sizes plus 3: from 60
                                    // back to 120 that is 60 - 14 + 3 = 49.
                                    graphics.setColor(270913);
                                    graphics.fillRect(grid[scratch[1]][0] - 2, grid[scratch[1]][1], 4, rowHeight / 2 - arrowSize + 2);
                                    graphics.setColor(38852);
                                    graphics.fillRect(grid[scratch[1]][0] - 1, grid[scratch[1]][1], 2, rowHeight / 2 - arrowSize + 2);
                                    // A negative gap means this cell lies left of the previous
                                    // one, so the horizontal bar starts beside this cell and runs
                                    // toward the larger previous x; the else branch mirrors it for
                                    // a cell to the right.
                                    if (grid[scratch[1]][0] - scratch[0] < 0) {
                                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_COUDE), 0, 0, arrowSize, arrowSize, 2, grid[scratch[1]][0] - 1,
                                                grid[scratch[1]][1] + rowHeight / 2 - arrowSize + 2, 20);
                                        graphics.setColor(270913);
                                        graphics.fillRect(grid[scratch[1]][0] - 2 + arrowSize, grid[scratch[1]][1] + rowHeight / 2 - 2,
                                                scratch[0] - grid[scratch[1]][0] - (arrowSize << 1) + 3, 4);
                                        graphics.setColor(38852);
                                        graphics.fillRect(grid[scratch[1]][0] - 2 + arrowSize, grid[scratch[1]][1] + rowHeight / 2 - 1,
                                                scratch[0] - grid[scratch[1]][0] - (arrowSize << 1) + 3, 2);
                                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_COUDE), 0, 0, arrowSize, arrowSize, 1, scratch[0] + 1,
                                                grid[scratch[1]][1] + rowHeight / 2 + arrowSize - 2, 40);
                                    } else {
                                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_COUDE), 0, 0, arrowSize, arrowSize, 0, grid[scratch[1]][0] + 1,
                                                grid[scratch[1]][1] + rowHeight / 2 - arrowSize + 1, 24);
                                        graphics.setColor(270913);
                                        graphics.fillRect(scratch[0] - 2 + arrowSize, grid[scratch[1]][1] + rowHeight / 2 - 2,
                                                grid[scratch[1]][0] - scratch[0] - (arrowSize << 1) + 3, 4);
                                        graphics.setColor(38852);
                                        graphics.fillRect(scratch[0] - 2 + arrowSize, grid[scratch[1]][1] + rowHeight / 2 - 1,
                                                grid[scratch[1]][0] - scratch[0] - (arrowSize << 1) + 3, 2);
                                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_COUDE), 0, 0, arrowSize, arrowSize, 3, scratch[0] - 2,
                                                grid[scratch[1]][1] + rowHeight / 2 + arrowSize - 1, 36);
                                    }
                                    graphics.setColor(270913);
                                    graphics.fillRect(scratch[0] - 2, grid[scratch[1]][1] + rowHeight / 2 + arrowSize - 2, 4, rowHeight / 2 - arrowSize);
                                    graphics.setColor(38852);
                                    graphics.fillRect(scratch[0] - 1, grid[scratch[1]][1] + rowHeight / 2 + arrowSize - 2, 2, rowHeight / 2 - arrowSize);
                                }
                            }
                            // Only catchable cells move the path's anchor, so the line passes over
                            // cells that must be avoided.
                            scratch[0] = grid[scratch[1]][0];
                        }
                        scratch[1]++;
                    }
                    // A second pass draws every item cell over the path, each taking its icon from
                    // the strip through column 2.
                    scratch[1] = 1;
                    while (scratch[1] < grid.length) {
                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_MINIFLAG), cellWidth * grid[scratch[1]][2], 0, cellWidth, cellHeight, 0,
                                grid[scratch[1]][0], grid[scratch[1]][1], 3);
                        scratch[1]++;
                    }
                    // The cursor is hidden once the variant-1 preview has finished its single
                    // pass.
                    if (!finished) {
                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_CURSEUR), 0, 0, canvas.getImageWidth(GameCanvas.IMG_CURSEUR),
                                canvas.getImageHeight(GameCanvas.IMG_CURSEUR), cursor[3] == 0 ? 0 : cursor[3] == 1 ? 6 : 5, cursor[0], cursor[1], 3);
                        return;
                    }
                    break;
                case 2:
                    // Between the preview and the drop only the scenery, player and weather are
                    // drawn; items stay hidden until step 3.
                    drawDecor(graphics);
                    drawBoard(graphics);
                    drawPlayer(graphics);
                    weather.drawParticles(graphics);
                    GameCanvas.clipFull(graphics);
                    canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
                    canvas.drawHeader(graphics,
                            new StringBuffer().append(String.valueOf(round + 1)).append("/").append(5).toString(), 159,
                            false);
                    return;
                case 3:
                    drawDecor(graphics);
                    drawBoard(graphics);
                    drawPlayer(graphics);
                    // Items are drawn from the highest index down, so lower indexes end on top;
                    // stage 5, still waiting, and stages 6 and 7, already gone, are skipped.
                    for (int i = itemCount - 1; i >= 0; i--) {
                        if (drops[2][i] != 5 && drops[2][i] != 6 && drops[2][i] != 7) {
                            graphics.setColor(97, 97, 97);
                            // An item is a pair of poles half the current item width either side
                            // of its x: a grey pole under the flag, the flag at its top and a base
                            // at its foot, then the same on the right. At stage 0 the poles stand
                            // about 30 to each side, since itemFrames[0] is 61 wide.
                            graphics.fillRect(drops[0][i] - itemFrames[drops[2][i]][2] / 2 - 2,
                                    drops[1][i] - itemFrames[drops[2][i]][3] + flagFrames[drops[2][i]][3], 2,
                                    itemFrames[drops[2][i]][3] - flagFrames[drops[2][i]][3]);
                            GameCanvas.drawSprite(graphics, canvas.getImage(drops[6][i]), flagFrames[drops[2][i]][0],
                                    flagFrames[drops[2][i]][1], flagFrames[drops[2][i]][2], flagFrames[drops[2][i]][3], 0,
                                    drops[0][i] - itemFrames[drops[2][i]][2] / 2,
                                    drops[1][i] - itemFrames[drops[2][i]][3], 24);
                            GameCanvas.drawSprite(graphics, canvas.getImage(drops[6][i]), baseFrames[drops[2][i]][0],
                                    baseFrames[drops[2][i]][1], baseFrames[drops[2][i]][2], baseFrames[drops[2][i]][3], 0,
                                    drops[0][i] - itemFrames[drops[2][i]][2] / 2 - 2, drops[1][i], 24);
                            graphics.fillRect(drops[0][i] + itemFrames[drops[2][i]][2] / 2 - 2,
                                    drops[1][i] - itemFrames[drops[2][i]][3] + flagFrames[drops[2][i]][3], 2,
                                    itemFrames[drops[2][i]][3] - flagFrames[drops[2][i]][3]);
                            GameCanvas.drawSprite(graphics, canvas.getImage(drops[6][i]), flagFrames[drops[2][i]][0],
                                    flagFrames[drops[2][i]][1], flagFrames[drops[2][i]][2], flagFrames[drops[2][i]][3], 0,
                                    drops[0][i] + itemFrames[drops[2][i]][2] / 2,
                                    drops[1][i] - itemFrames[drops[2][i]][3], 24);
                            GameCanvas.drawSprite(graphics, canvas.getImage(drops[6][i]), baseFrames[drops[2][i]][0],
                                    baseFrames[drops[2][i]][1], baseFrames[drops[2][i]][2], baseFrames[drops[2][i]][3], 0,
                                    drops[0][i] + itemFrames[drops[2][i]][2] / 2 - 2, drops[1][i], 24);
                        }
                        // 物件落在玩家身后时，需要重新绘制玩家
                        if (drops[2][i] == 0 && drops[1][i] < player[1] + (playerFrames[2][3] >> 1)) {
                            drawPlayer(graphics);
                        }
                    }
                    drawRays(graphics);
                    weather.drawParticles(graphics);
                    drawCaught(graphics);
                    // The banner slides across its second: the flipped one moves from 15 to 5
                    // pixels below the area top as bannerTime falls from 1000 to 0, the other from
                    // 5 to 15; here origin[1] is added as well.
                    if (bannerTime > 0L) {
                        if (bannerFlipped) {
                            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_WRONG), 0, 0, canvas.getImageWidth(GameCanvas.IMG_WRONG),
                                    canvas.getImageHeight(GameCanvas.IMG_WRONG), 1, 120,
                                    (int) (origin[1] + canvas.getBound(0) + 5 + bannerTime / 100L), 17);
                        } else {
                            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_WRONG), 0, 0, canvas.getImageWidth(GameCanvas.IMG_WRONG),
                                    canvas.getImageHeight(GameCanvas.IMG_WRONG), 0, 120,
                                    (int) (origin[1] + canvas.getBound(0) + 5 + 10 - bannerTime / 100L), 17);
                        }
                    }
                    GameCanvas.clipFull(graphics);
                    canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
                    canvas.drawHeader(graphics,
                            new StringBuffer().append(String.valueOf(round + 1)).append("/").append(5).toString(), 159,
                            false);
                    return;
                case 4:
                    // Between rounds the canvas banner shows the next round's number over the
                    // scenery; update goes back to step 0 once it finishes.
                    drawDecor(graphics);
                    drawBoard(graphics);
                    drawPlayer(graphics);
                    weather.drawParticles(graphics);
                    GameCanvas.clipFull(graphics);
                    canvas.drawBanner(graphics, round + 1);
                    canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
                    canvas.drawHeader(graphics,
                            new StringBuffer().append(String.valueOf(round + 1)).append("/").append(5).toString(), 159,
                            false);
                    return;
                case 5:
                    canvas.drawResult(graphics, score);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 3) {
            // Dodge game steps: 0 setup, 2 intro in which one item falls toward the player, 3
            // play, 5 result; step 1 is never entered.
            switch (idx) {
                case 2:
                    drawBackdrop(graphics);
                    drawBoard(graphics);
                    // The intro item reuses the pole drawing but spreads its poles two thirds of
                    // the item width to each side: at stage 0 that is 61 / 3 << 1 = 40 pixels.
                    if (leader[2] != 6 && leader[2] != 5) {
                        graphics.setColor(97, 97, 97);
                        graphics.fillRect(leader[0] - (itemFrames[leader[2]][2] / 3 << 1) - 2,
                                leader[1] - itemFrames[leader[2]][3] + flagFrames[leader[2]][3], 2,
                                itemFrames[leader[2]][3] - flagFrames[leader[2]][3]);
                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_BLUE_FLAG), flagFrames[leader[2]][0], flagFrames[leader[2]][1],
                                flagFrames[leader[2]][2], flagFrames[leader[2]][3], 0,
                                leader[0] - (itemFrames[leader[2]][2] / 3 << 1), leader[1] - itemFrames[leader[2]][3], 24);
                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_BLUE_FLAG), baseFrames[leader[2]][0], baseFrames[leader[2]][1],
                                baseFrames[leader[2]][2], baseFrames[leader[2]][3], 0,
                                leader[0] - (itemFrames[leader[2]][2] / 3 << 1) - 2, leader[1], 24);
                        graphics.fillRect(leader[0] + (itemFrames[leader[2]][2] / 3 << 1) - 2,
                                leader[1] - itemFrames[leader[2]][3] + flagFrames[leader[2]][3], 2,
                                itemFrames[leader[2]][3] - flagFrames[leader[2]][3]);
                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_BLUE_FLAG), flagFrames[leader[2]][0], flagFrames[leader[2]][1],
                                flagFrames[leader[2]][2], flagFrames[leader[2]][3], 0,
                                leader[0] + (itemFrames[leader[2]][2] / 3 << 1), leader[1] - itemFrames[leader[2]][3], 24);
                        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_BLUE_FLAG), baseFrames[leader[2]][0], baseFrames[leader[2]][1],
                                baseFrames[leader[2]][2], baseFrames[leader[2]][3], 0,
                                leader[0] + (itemFrames[leader[2]][2] / 3 << 1) - 2, leader[1], 24);
                    }
                    if (playerVisible) {
                        drawDodger(graphics);
                    }
                    weather.drawParticles(graphics);
                    // The round banner is drawn over the intro from the second round on; round 0
                    // has none.
                    if (round > 0) {
                        canvas.drawBanner(graphics, round + 1);
                    }
                    GameCanvas.clipFull(graphics);
                    canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
                    canvas.drawHeader(graphics,
                            new StringBuffer().append(String.valueOf(round + 1)).append("/").append(5).toString(), 155,
                            false);
                    return;
                case 3:
                    drawBackdrop(graphics);
                    drawBoard(graphics);
                    // Fallers are drawn in two passes around the player, so those above its feet
                    // line appear behind it and those at or below it appear in front.
                    for (int i = dodgeCount + bonusCount - 1; i >= 0; i--) {
                        drawEnemy(graphics, i, true);
                    }
                    if (playerVisible) {
                        drawDodger(graphics);
                    }
                    for (int i = dodgeCount + bonusCount - 1; i >= 0; i--) {
                        drawEnemy(graphics, i, false);
                    }
                    drawRays(graphics);
                    weather.drawParticles(graphics);
                    if (bannerTime > 0L) {
                        if (bannerFlipped) {
                            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_WRONG), 0, 0, canvas.getImageWidth(GameCanvas.IMG_WRONG),
                                    canvas.getImageHeight(GameCanvas.IMG_WRONG), 1, 120,
                                    (int) (canvas.getBound(0) + 5 + bannerTime / 100L) + shiftY, 17);
                        } else {
                            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_WRONG), 0, 0, canvas.getImageWidth(GameCanvas.IMG_WRONG),
                                    canvas.getImageHeight(GameCanvas.IMG_WRONG), 0, 120,
                                    (int) (canvas.getBound(0) + 5 + 10 - bannerTime / 100L) + shiftY, 17);
                        }
                    }
                    GameCanvas.clipFull(graphics);
                    canvas.drawSoftKeys(graphics, false, true, -1, 4, true);
                    canvas.drawHeader(graphics,
                            new StringBuffer().append(String.valueOf(round + 1)).append("/").append(5).toString(), 155,
                            true);
                    // The counter shows one more than the dodges left, drawn by the canvas with an
                    // icon from iconFrames.
                    int slotValue = dodgesLeft + 1;
                    // Icon per language code: code 0 uses 1 for one left, 2 for two, 0 for none or
                    // twenty and 3 otherwise; code 1 uses 4 for none and 5 otherwise; codes 2 and
                    // 4 use 7 and code 3 uses 6.
                    switch (canvas.getLanguage()) {
                        case 0:
                            if (dodgesLeft != 0 && dodgesLeft != 20) {
                                if (dodgesLeft == 1) {
                                    iconIndex = 1;
                                    break;
                                }
                                if (dodgesLeft == 2) {
                                    iconIndex = 2;
                                    break;
                                }
                                iconIndex = 3;
                                break;
                            }
                            iconIndex = 0;
                            break;
                        case 1:
                            if (dodgesLeft == 0) {
                                iconIndex = 4;
                                break;
                            }
                            iconIndex = 5;
                            break;
                        case 2:
                        case 4:
                            iconIndex = 7;
                            break;
                        case 3:
                            iconIndex = 6;
                            break;
                        default:
                            break;
                    }
                    canvas.drawDigitsWithIcon(graphics, slotValue, GameCanvas.IMG_COMPTEUR2, iconFrames[iconIndex]);
                    return;
                case 5:
                    canvas.drawResult(graphics, score);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据游戏类型，卸载本游戏使用的音效
     */
    private void clearSounds() {
        // Each game passes its own list of sound ids to stopIfCurrent; it runs on pause, on
        // reaching the result and, in the catch game, when leaving the preview.
        if (mode == 4) {
            GameUtil.stopIfCurrent(32769);
            GameUtil.stopIfCurrent(32770);
            GameUtil.stopIfCurrent(32771);
            GameUtil.stopIfCurrent(8210);
            GameUtil.stopIfCurrent(32777);
            GameUtil.stopIfCurrent(32774);
            GameUtil.stopIfCurrent(8214);
            return;
        }
        if (mode == 3) {
            GameUtil.stopIfCurrent(8210);
            GameUtil.stopIfCurrent(8207);
            GameUtil.stopIfCurrent(32777);
            GameUtil.stopIfCurrent(8213);
            GameUtil.stopIfCurrent(32771);
            GameUtil.stopIfCurrent(8208);
            GameUtil.stopIfCurrent(8214);
        }
    }

    /**
     * 每次刷新游戏时更新游戏状态
     *
     * @param delta 距上次刷新经过的毫秒数
     */
    public final void update(long delta) {
        if (mode == 4) {
            // Both deferred pause actions wait until currentScreen differs from 28 and then run
            // once: the music restarts through playMusic and key input mode 2 comes back.
            if (musicPending && GameUtil.currentScreen != 28) {
                playMusic();
                musicPending = false;
            }
            if (restoreKeyInput && GameUtil.currentScreen != 28) {
                GameUtil.setKeyInput(2);
                restoreKeyInput = false;
            }
            switch (idx) {
                case 0:
                    // Step 0 rebuilds a round: it loads images, sizes the view, generates items
                    // for the current difficulty and lays out the preview grid before moving to
                    // step 1. It runs again after each step 4, so grid, drops and catchInfo are
                    // replaced every round.
                    canvas.initBounds();
                    cursorSpeed = 8;
                    bannerTime = 0L;
                    canvas.loadImage(GameCanvas.IMG_FOND);
                    canvas.loadImage(GameCanvas.IMG_SNOW_PISTE);
                    canvas.loadImage(GameCanvas.IMG_SNOW_DECOR);
                    canvas.loadImage(GameCanvas.IMG_SNOW_DECOR2);
                    canvas.loadImage(GameCanvas.IMG_SNOW_PLAYER);
                    canvas.loadImage(GameCanvas.IMG_BLUE_FLAG);
                    canvas.loadImage(GameCanvas.IMG_RED_FLAG);
                    canvas.loadImage(GameCanvas.IMG_FLAG_JAUNE);
                    canvas.loadImage(GameCanvas.IMG_MINIFLAG);
                    canvas.loadImage(GameCanvas.IMG_CURSEUR);
                    canvas.loadImage(GameCanvas.IMG_COUDE);
                    canvas.loadImage(GameCanvas.IMG_WRONG);
                    canvas.initBounds();
                    // The view is twice a board frame wide, 352, so origin[0] = (240 - 352) / 2 =
                    // -56; its height is the area height capped at 241, centred by origin[1], so
                    // an area of 300 gives origin[1] = 29.
                    viewSize[0] = (short) (boardFrames[0][2] << 1);
                    viewSize[1] = (short) Math.min(241, canvas.getAreaHeight());
                    origin[0] = (short) ((240 - viewSize[0]) / 2);
                    origin[1] = (short) ((canvas.getAreaHeight() - viewSize[1]) / 2);
                    // Floor fill height below the board: bound 1 minus the board's bottom, where
                    // the board's top is 34 + areaHeight / 3 - 58 and the piste image height is
                    // added to it; drawBoard fills it only when it is positive.
                    floorHeight = canvas.getBound(1) - (34 + canvas.getAreaHeight() / 3 - boardLift + canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE));
                    // Variant 1 reads rows 5 to 9 of the level table and variant 0 rows 0 to 4;
                    // difficulty rises at most four times in five rounds, so the index stays in
                    // range.
                    if (variant == 1) {
                        initLevel(difficulty + 5);
                    } else {
                        initLevel(difficulty);
                    }
                    GameUtil.setKeyInput(2);
                    restoreKeyInput = false;
                    if (weather == null) {
                        if (variant == 1) {
                            weather = new WeatherEffect(1);
                        } else {
                            weather = new WeatherEffect(0);
                        }
                    }
                    finished = false;
                    flashPending = false;
                    // Row 0 of grid is the start cell at x 120 in the bottom row; rows 1 to
                    // itemCount mirror drops 0 to itemCount - 1, so grid index = item index + 1.
                    grid = new int[itemCount + 1][4];
                    // rowCount is one plus the number of distinct drop times, so the start row and
                    // one row per time slot fill the area: five single items give six rows, each
                    // 40 high in a 240 area.
                    rowHeight = canvas.getAreaHeight() / rowCount;
                    grid[0][0] = 120;
                    grid[0][1] = canvas.getBound(1) - rowHeight / 2;
                    cursor[0] = grid[0][0];
                    cursor[1] = grid[0][1];
                    cursor[2] = -1;
                    scratch[2] = -1;
                    scratch[1] = 1;
                    while (scratch[1] < grid.length) {
                        // Lanes 1, 3 and 5 map to preview columns 60, 120 and 180.
                        switch (drops[4][scratch[1] - 1]) {
                            case 1:
                                grid[scratch[1]][0] = 60;
                                break;
                            case 3:
                                grid[scratch[1]][0] = 120;
                                break;
                            case 5:
                                grid[scratch[1]][0] = 180;
                                break;
                            default:
                                break;
                        }
                        // 同时落下的物件排在同一行
                        if (scratch[2] != drops[5][scratch[1] - 1]) {
                            // Rows climb upward from the start: with rowHeight 40 the start sits
                            // at bound 1 - 20 and the first slot at bound 1 - 60.
                            grid[scratch[1]][1] = grid[scratch[1] - 1][1] - rowHeight;
                        } else {
                            grid[scratch[1]][1] = grid[scratch[1] - 1][1];
                        }
                        // The cell index is the item image's offset from IMG_BLUE_FLAG, which assumes
                        // the three item images are consecutive.
                        grid[scratch[1]][2] = drops[6][scratch[1] - 1] - GameCanvas.IMG_BLUE_FLAG;
                        // Column 3 copies whether the item must be caught, which decides both
                        // where the path runs and where the cursor stops.
                        grid[scratch[1]][3] = catchInfo[0][scratch[1] - 1];
                        scratch[2] = drops[5][scratch[1] - 1];
                        scratch[1]++;
                    }
                    // playMusic must run after idx is set to 1, because it only plays in step 1.
                    idx = 1;
                    playMusic();
                    return;
                case 1:
                    // Preview cursor: picks the next catchable cell, climbs to half a row below it
                    // where the path bends, slides across to its column, then climbs onto the
                    // cell. Each call makes at most one vertical and one horizontal move, so the
                    // walk is animated over many updates.
                    if (!finished) {
                        // cursor[2] is -1 at the start of each pass; the search skips the start
                        // cell because grid[0][3] stays 0. Every level has a catchable item, since
                        // singles and one of each pair are marked, so one is always found.
                        if (cursor[2] == -1) {
                            scratch[1] = 0;
                            while (scratch[1] < grid.length) {
                                if (grid[scratch[1]][3] == 1) {
                                    cursor[2] = scratch[1];
                                    break;
                                }
                                scratch[1]++;
                            }
                        }
                        scratch[0] = grid[cursor[2]][1] + rowHeight / 2;
                        // cursor[3] records the direction: 0 up, 2 right, 1 left. render maps
                        // these to transforms 0, 6 and 5.
                        cursor[3] = 0;
                        // The vertical move comes first, and the horizontal move only begins once
                        // the cursor is at or above the bend height.
                        if (cursor[1] > scratch[0]) {
                            cursor[1] = Math.max(cursor[1] - cursorSpeed, scratch[0]);
                        }
                        if (cursor[1] <= scratch[0]) {
                            if (cursor[0] < grid[cursor[2]][0]) {
                                cursor[0] = Math.min(cursor[0] + cursorSpeed, grid[cursor[2]][0]);
                                cursor[3] = 2;
                                return;
                            }
                            if (cursor[0] > grid[cursor[2]][0]) {
                                cursor[0] = Math.max(cursor[0] - cursorSpeed, grid[cursor[2]][0]);
                                cursor[3] = 1;
                                return;
                            }
                            if (cursor[1] > grid[cursor[2]][1]) {
                                cursor[1] = Math.max(cursor[1] - cursorSpeed, grid[cursor[2]][1]);
                            }
                            // On reaching the cell the next catchable cell becomes the target.
                            // After the last one, variant 1 marks the preview finished, while
                            // variant 0 jumps back to the start and replays, leaving step 1 only
                            // on a key press.
                            if (cursor[1] == grid[cursor[2]][1]) {
                                scratch[1] = cursor[2] + 1;
                                while (scratch[1] < grid.length) {
                                    if (grid[scratch[1]][3] == 1) {
                                        cursor[2] = scratch[1];
                                        return;
                                    }
                                    scratch[1]++;
                                }
                                if (variant == 1) {
                                    finished = true;
                                    return;
                                }
                                cursor[0] = grid[0][0];
                                cursor[1] = grid[0][1];
                                cursor[2] = -1;
                            }
                        }
                        return;
                    }
                    // Once finished, the variant-1 preview holds for one second measured in
                    // elapsed, which initLevel reset to 0 and the cursor phase does not add to.
                    elapsed += delta;
                    if (elapsed >= 1000L) {
                        clearSounds();
                        idx = 2;
                        GameUtil.playSound(32777, 1);
                        return;
                    }
                    break;
                case 2:
                    // frame cycles 0, 1, 2 once per update, choosing the board frame and floor
                    // colour.
                    frame++;
                    if (frame > 2) {
                        frame = 0;
                    }
                    // The game leaves this step once canvas.advanceBanner reports true.
                    if (canvas.advanceBanner(delta)) {
                        // Before the drop every item goes back to its saved start x in row 9 and y
                        // in row 8, in waiting stage 5, and elapsed restarts so drop times count
                        // from this moment.
                        remaining = itemCount;
                        elapsed = 0L;
                        for (int i = 0; i < itemCount; i++) {
                            drops[2][i] = 5;
                            drops[1][i] = drops[8][i];
                            drops[0][i] = drops[9][i];
                        }
                        idx = 3;
                        return;
                    }
                    break;
                case 3:
                    // elapsed decides when each waiting item starts to fall; bannerTime counts
                    // down so the banner slides and then disappears.
                    elapsed += delta;
                    if (bannerTime > 0L) {
                        bannerTime -= delta;
                    }
                    frame++;
                    if (frame > 2) {
                        frame = 0;
                    }
                    // State 1 moves right and state 3 moves left by speed each update, switching
                    // to state 2 at the limits: x stays between 27 and 213, half a base frame
                    // width from either edge.
                    switch (player[2]) {
                        case 1:
                            player[0] += speed;
                            if (player[0] > 240 - (playerFrames[0][2] >> 1)) {
                                player[0] = 240 - (playerFrames[0][2] >> 1);
                                player[2] = 2;
                            }
                            break;
                        case 3:
                            player[0] -= speed;
                            if (player[0] < playerFrames[0][2] >> 1) {
                                player[0] = playerFrames[0][2] >> 1;
                                player[2] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Each item passes through stage 5 (waiting), stages 4 to 1 (approaching at
                    // half speed), 0 (falling at full speed and judged), 6 (counted once as gone)
                    // and 7 (finished).
                    for (int i = 0; i < itemCount; i++) {
                        switch (drops[2][i]) {
                            // Stage 0 falls by the item's speed and turns into stage 6 once its
                            // top, item height plus flag height above y, is below bound 1.
                            case 0:
                                drops[1][i] += drops[3][i];
                                if (drops[1][i] - itemFrames[drops[2][i]][3] - flagFrames[drops[2][i]][3] > canvas.getBound(1)) {
                                    drops[2][i] = 6;
                                }
                                // An item is judged while its y is between the player's y and
                                // bound 1, only while no other item holds catchLocked, and only if
                                // catchInfo[1] is still 2, meaning not yet judged.
                                if (drops[1][i] > player[1] && drops[1][i] < canvas.getBound(1) && !catchLocked && catchInfo[1][i] == 2) {
                                    // The player is under the item when its x lies within 30
                                    // pixels, half the stage-0 width, of the item's x. Under a
                                    // catchable item it is a catch and under one to avoid it is
                                    // wrong; away from a catchable item it is a miss, and away
                                    // from one to avoid nothing is recorded and it is checked
                                    // again next update.
                                    if (player[0] > drops[0][i] - itemFrames[drops[2][i]][2] / 2
                                            && player[0] < drops[0][i] + itemFrames[drops[2][i]][2] / 2) {
                                        if (catchInfo[0][i] == 1) {
                                            catchInfo[1][i] = 1;
                                            GameUtil.playSound(32769, 1);
                                            flashPending = true;
                                            catchLocked = true;
                                            caughtIndex = i;
                                            break;
                                        }
                                        if (catchInfo[0][i] == 0) {
                                            catchInfo[1][i] = 0;
                                            GameUtil.play(32770);
                                            showBanner(false);
                                            catchLocked = true;
                                            caughtIndex = i;
                                        }
                                        break;
                                    }
                                    if (catchInfo[0][i] == 1) {
                                        catchInfo[1][i] = 0;
                                        GameUtil.play(32770);
                                        showBanner(false);
                                        catchLocked = true;
                                        caughtIndex = i;
                                    }
                                    break;
                                }
                                // The lock is released when an unjudged stage-0 item passes bound
                                // 1. Both items of a pair share a drop time, speed and y, so a
                                // lock taken by one keeps the other unjudged until both are past
                                // bound 1.
                                if (drops[1][i] > canvas.getBound(1) && catchLocked) {
                                    catchLocked = false;
                                }
                                break;
                            case 1:
                                // Stages 4 to 1 end when y passes bound 1 minus 6/7, 5/7, 4/7 and
                                // 3/7 of the piste image height, each seventh rounded down first.
                                // At each change x moves a third of the remaining way to the
                                // target in row 7 and snaps to it on entering stage 0: from 90
                                // toward 40 it goes 74, 63, 56, then 40.
                                if (drops[1][i] > canvas.getBound(1) - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 3) {
                                    drops[2][i] = 0;
                                    drops[0][i] = drops[7][i];
                                    // y grows by the difference in flag height between the two
                                    // stages, 18 - 14 = 4 here.
                                    drops[1][i] += flagFrames[0][3] - flagFrames[1][3];
                                    break;
                                }
                                drops[1][i] += drops[3][i] >> 1;
                                break;
                            case 2:
                                if (drops[1][i] > canvas.getBound(1) - (canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 << 2)) {
                                    drops[2][i] = 1;
                                    if (drops[0][i] > drops[7][i]) {
                                        drops[0][i] -= (drops[0][i] - drops[7][i]) / 3;
                                    } else if (drops[0][i] < drops[7][i]) {
                                        drops[0][i] += (drops[7][i] - drops[0][i]) / 3;
                                    }
                                    drops[1][i] += flagFrames[1][3] - flagFrames[2][3];
                                    break;
                                }
                                drops[1][i] += drops[3][i] >> 1;
                                break;
                            case 3:
                                if (drops[1][i] > canvas.getBound(1) - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 5) {
                                    drops[2][i] = 2;
                                    if (drops[0][i] > drops[7][i]) {
                                        drops[0][i] -= (drops[0][i] - drops[7][i]) / 3;
                                    } else if (drops[0][i] < drops[7][i]) {
                                        drops[0][i] += (drops[7][i] - drops[0][i]) / 3;
                                    }
                                    drops[1][i] += flagFrames[2][3] - flagFrames[3][3];
                                    break;
                                }
                                drops[1][i] += drops[3][i] >> 1;
                                break;
                            case 4:
                                if (drops[1][i] > canvas.getBound(1) - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 6) {
                                    drops[2][i] = 3;
                                    if (drops[0][i] > drops[7][i]) {
                                        drops[0][i] -= (drops[0][i] - drops[7][i]) / 3;
                                    } else if (drops[0][i] < drops[7][i]) {
                                        drops[0][i] += (drops[7][i] - drops[0][i]) / 3;
                                    }
                                    drops[1][i] += flagFrames[3][3] - flagFrames[4][3];
                                    break;
                                }
                                drops[1][i] += drops[3][i] >> 1;
                                break;
                            case 5:
                                // Waiting items start falling at stage 4 once elapsed passes their
                                // drop time; both items of a pair share one.
                                if (elapsed > drops[5][i]) {
                                    drops[2][i] = 4;
                                }
                                break;
                            case 6:
                                // Stage 6 lasts a single update, so remaining goes down exactly
                                // once per item.
                                remaining--;
                                drops[2][i] = 7;
                                counter++;
                                break;
                            default:
                                break;
                        }
                    }
                    // When every item has gone, the result waits a further second in endDelay,
                    // then counts misses and awards 20 - missed points if missed is at most
                    // missLimit: with 15 items, a limit of 3 and 2 misses, the round gives 18.
                    if (remaining == 0) {
                        if (endDelay > 1000L) {
                            for (int i = 0; i < itemCount; i++) {
                                if (catchInfo[1][i] != 1 && catchInfo[0][i] == 1) {
                                    missed++;
                                }
                            }
                            if (missed <= missLimit) {
                                score += 20 - missed;
                            }
                            // Only a passed round raises difficulty. The next round goes through
                            // the step 4 banner back to step 0, and after round 5 the score is
                            // recorded and step 5 shows it; a perfect game gives 5 × 20 = 100,
                            // which fits the byte cast.
                            round++;
                            if (round < 5) {
                                if (missed <= missLimit) {
                                    difficulty++;
                                }
                                player[2] = 2;
                                idx = 4;
                                GameUtil.playSound(32771, 1);
                                return;
                            }
                            canvas.record(4, (byte) score, variant);
                            idx = 5;
                            clearSounds();
                            GameCanvas.playMenuMusic();
                            GameUtil.setKeyInput(0);
                            return;
                        }
                        endDelay += delta;
                        return;
                    }
                    break;
                case 4:
                    // frame keeps cycling so the board animates under the banner; once the banner
                    // is done step 0 builds the next round.
                    frame++;
                    if (frame > 2) {
                        frame = 0;
                    }
                    if (canvas.advanceBanner(delta)) {
                        idx = 0;
                    }
                    return;
                case 5:
                    canvas.advanceCoach(delta);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 3) {
            // Only key input is restored after a pause here; the dodge game's pause sets no music
            // flag.
            if (restoreKeyInput && GameUtil.currentScreen != 28) {
                GameUtil.setKeyInput(2);
                restoreKeyInput = false;
            }
            switch (idx) {
                case 0:
                    // Setup for each dodge round; it skips step 1 and goes straight to the intro
                    // at step 2. playerHit, endTimer and bannerTime are cleared here, so a hit in
                    // one round does not carry into the next.
                    canvas.initBounds();
                    // The shift binds looser than the subtractions, so the whole difference is
                    // halved: (286 - min(241, area) - 45) >> 1 is 0 for an area of 241 or more and
                    // 20 for an area of 200.
                    shiftY = 286 - Math.min(241, canvas.getAreaHeight()) - 45 >> 1;
                    if (variant == 1) {
                        initLevel(difficulty + 5);
                    } else {
                        initLevel(difficulty);
                    }
                    GameUtil.setKeyInput(2);
                    restoreKeyInput = false;
                    canvas.loadImage(GameCanvas.IMG_SNOW_PISTE);
                    canvas.loadImage(GameCanvas.IMG_SNOW_DECOR);
                    canvas.loadImage(GameCanvas.IMG_SNOW_PLAYER);
                    canvas.loadImage(GameCanvas.IMG_SNOW_PNJ);
                    canvas.loadImage(GameCanvas.IMG_BLUE_FLAG);
                    canvas.loadImage(GameCanvas.IMG_SNOW_TREMPLIN);
                    canvas.loadImage(GameCanvas.IMG_COMPTEUR2);
                    canvas.loadImage(GameCanvas.IMG_TREMPLIN_ARROW);
                    canvas.loadImage(GameCanvas.IMG_WRONG);
                    floorHeight = canvas.getBound(1) - (34 + canvas.getAreaHeight() / 3 - boardLift + canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE));
                    GameUtil.playSound(32777, 1);
                    canvas.initBounds();
                    playerHit = false;
                    endTimer = 0L;
                    bannerTime = 0L;
                    idx = 2;
                    if (weather == null) {
                        if (variant == 1) {
                            weather = new WeatherEffect(1);
                            return;
                        }
                        weather = new WeatherEffect(0);
                        return;
                    }
                    break;
                case 2:
                    // During the intro the backdrop offset drops by 3 every 200 ms, from 15 to 0
                    // in one second, while the leader item falls at the player's x.
                    stepTimer += delta;
                    elapsed += delta;
                    if (stepTimer > 200L) {
                        if (backdropShift > 0) {
                            backdropShift -= 3;
                        }
                        stepTimer -= 200L;
                    }
                    frame++;
                    if (frame > 2) {
                        frame = 0;
                    }
                    // The canvas banner is advanced only until it first reports done.
                    if (introRunning && canvas.advanceBanner(delta)) {
                        introRunning = false;
                    }
                    // The intro ends once the leader has dropped past the lane, and elapsed
                    // restarts so faller spawn times count from the start of play.
                    if (leader[2] == 6) {
                        idx = 3;
                        elapsed = 0L;
                        return;
                    }
                    if (playerHit) {
                        playerVisible = !playerVisible;
                    } else {
                        playerVisible = true;
                    }
                    // The leader waits 2000 ms, then runs stages 4 to 1 at half speed and stage 0
                    // at full speed, with thresholds measured from 275 - shiftY instead of bound
                    // 1; its x never changes and it is never judged against the player.
                    switch (leader[2]) {
                        case 0:
                            leader[1] += speed;
                            // Stage 0 ends once the item's top, y minus item and flag height,
                            // passes 275 - shiftY, and the next update leaves the intro.
                            if (leader[1] - itemFrames[leader[2]][3] - flagFrames[leader[2]][3] > 275 - shiftY) {
                                leader[2] = 6;
                                return;
                            }
                            break;
                        case 1:
                            if (leader[1] > 275 - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 3 - shiftY) {
                                leader[2] = 0;
                                leader[1] += flagFrames[0][3] - flagFrames[1][3];
                                return;
                            }
                            leader[1] += speed >> 1;
                            return;
                        case 2:
                            if (leader[1] > 275 - (canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 << 2) - shiftY) {
                                leader[2] = 1;
                                leader[1] += flagFrames[1][3] - flagFrames[2][3];
                                return;
                            }
                            leader[1] += speed >> 1;
                            return;
                        case 3:
                            if (leader[1] > 275 - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 5 - shiftY) {
                                leader[2] = 2;
                                leader[1] += flagFrames[2][3] - flagFrames[3][3];
                                return;
                            }
                            leader[1] += speed >> 1;
                            return;
                        case 4:
                            if (leader[1] > 275 - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 6 - shiftY) {
                                leader[2] = 3;
                                leader[1] += flagFrames[3][3] - flagFrames[4][3];
                                return;
                            }
                            leader[1] += speed >> 1;
                            return;
                        case 5:
                            if (elapsed > 2000L) {
                                leader[2] = 4;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 3:
                    // Play: the backdrop offset climbs back by 3 every 200 ms up to 15, the bonus
                    // arrow bobs, then movement, fallers, the jump and the round end are handled
                    // in that order.
                    elapsed += delta;
                    stepTimer += delta;
                    if (stepTimer > 200L) {
                        if (backdropShift < 15) {
                            backdropShift += 3;
                        }
                        stepTimer -= 200L;
                    }
                    if (bannerTime > 0L) {
                        bannerTime -= delta;
                    }
                    if (bobRising) {
                        bob++;
                        if (bob > 5) {
                            bobRising = false;
                        }
                    } else {
                        bob--;
                        if (bob < -5) {
                            bobRising = true;
                        }
                    }
                    frame++;
                    if (frame > 2) {
                        frame = 0;
                    }
                    // A hit freezes the player in state 2 and makes it blink until the round ends.
                    if (playerHit) {
                        playerVisible = !playerVisible;
                        player[2] = 2;
                    } else {
                        playerVisible = true;
                    }
                    switch (player[2]) {
                        case 1:
                            player[0] += speed;
                            if (player[0] > 240 - (playerFrames[0][2] >> 1)) {
                                player[0] = 240 - (playerFrames[0][2] >> 1);
                                player[2] = 2;
                            }
                            break;
                        case 3:
                            player[0] -= speed;
                            if (player[0] < playerFrames[0][2] >> 1) {
                                player[0] = playerFrames[0][2] >> 1;
                                player[2] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // Faller stages match the catch game's, except that on each stage change y
                    // grows by the item height difference, every threshold uses 275 - shiftY, and
                    // stage 0 leaves once y passes 275 + 80 - shiftY.
                    for (int i = 0; i < dodgeCount + bonusCount; i++) {
                        switch (fallers[2][i]) {
                            case 0:
                                fallers[1][i] += fallers[3][i];
                                if (fallers[1][i] > 275 + itemFrames[0][3] - shiftY) {
                                    fallers[2][i] = 6;
                                    break;
                                }
                                // Each normal faller is judged once, marked in row 8, when y
                                // enters a 22-pixel window around the feet line, player y + 26 ±
                                // 11 (47 / 4). Within 38 pixels of the player's x (57 / 3 << 1) it
                                // is a hit unless a jump is under way; otherwise, or while
                                // jumping, it counts as dodged. After a hit nothing more is
                                // judged.
                                if (fallers[8][i] != 1 && !playerHit) {
                                    if (fallers[6][i] == 0) {
                                        if (fallers[1][i] >= player[1] + dodgerOffsets[3][1] - playerFrames[2][3] / 4
                                                && fallers[1][i] < player[1] + dodgerOffsets[3][1] + playerFrames[2][3] / 4) {
                                            if (fallers[0][i] > player[0] - (playerFrames[2][2] / 3 << 1)
                                                    && fallers[0][i] < player[0] + (playerFrames[2][2] / 3 << 1)) {
                                                if (!jumping) {
                                                    playerHit = true;
                                                    GameUtil.play(8213);
                                                    showBanner(false);
                                                } else {
                                                    GameUtil.playSound(8208, 1);
                                                    dodgesLeft--;
                                                }
                                            } else {
                                                GameUtil.playSound(8208, 1);
                                                dodgesLeft--;
                                            }
                                            fallers[8][i] = 1;
                                        }
                                        break;
                                    }
                                    // Bonus items are never marked judged; inside the same window
                                    // and within 50 pixels horizontally they start a jump and add
                                    // a point, and the !jumping check stops one from scoring again
                                    // while the jump runs.
                                    if (fallers[1][i] >= player[1] + dodgerOffsets[3][1] - playerFrames[2][3] / 4
                                            && fallers[1][i] < player[1] + dodgerOffsets[3][1] + playerFrames[2][3] / 4
                                            && fallers[0][i] > player[0] - (bonusFrames[fallers[2][i]][2] / 3 << 1)
                                            && fallers[0][i] < player[0] + (bonusFrames[fallers[2][i]][2] / 3 << 1) && !jumping) {
                                        jumping = true;
                                        player[2] = 4;
                                        score++;
                                    }
                                }
                                break;
                            case 1:
                                // Entering stage 0 snaps x to the lane target, and y gains the
                                // height difference 80 - 61 = 19.
                                if (fallers[1][i] > 275 - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 3 - shiftY) {
                                    fallers[2][i] = 0;
                                    fallers[0][i] = fallers[7][i];
                                    fallers[1][i] += itemFrames[0][3] - itemFrames[1][3];
                                    break;
                                }
                                fallers[1][i] += fallers[3][i] >> 1;
                                break;
                            case 2:
                                if (fallers[1][i] > 275 - (canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 << 2) - shiftY) {
                                    fallers[2][i] = 1;
                                    if (fallers[0][i] > fallers[7][i]) {
                                        fallers[0][i] -= (fallers[0][i] - fallers[7][i]) / 3;
                                    } else if (fallers[0][i] < fallers[7][i]) {
                                        fallers[0][i] += (fallers[7][i] - fallers[0][i]) / 3;
                                    }
                                    fallers[1][i] += itemFrames[1][3] - itemFrames[2][3];
                                    break;
                                }
                                fallers[1][i] += fallers[3][i] >> 1;
                                break;
                            case 3:
                                if (fallers[1][i] > 275 - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 5 - shiftY) {
                                    fallers[2][i] = 2;
                                    if (fallers[0][i] > fallers[7][i]) {
                                        fallers[0][i] -= (fallers[0][i] - fallers[7][i]) / 3;
                                    } else if (fallers[0][i] < fallers[7][i]) {
                                        fallers[0][i] += (fallers[7][i] - fallers[0][i]) / 3;
                                    }
                                    fallers[1][i] += itemFrames[2][3] - itemFrames[3][3];
                                    break;
                                }
                                fallers[1][i] += fallers[3][i] >> 1;
                                break;
                            case 4:
                                // With two lanes spaced 60, lane 1 targets x 60: starting from 90,
                                // x becomes 80, 74 and 70 at the stage changes, then 60.
                                if (fallers[1][i] > 275 - canvas.getImageHeight(GameCanvas.IMG_SNOW_PISTE) / 7 * 6 - shiftY) {
                                    fallers[2][i] = 3;
                                    if (fallers[0][i] > fallers[7][i]) {
                                        fallers[0][i] -= (fallers[0][i] - fallers[7][i]) / 3;
                                    } else if (fallers[0][i] < fallers[7][i]) {
                                        fallers[0][i] += (fallers[7][i] - fallers[0][i]) / 3;
                                    }
                                    fallers[1][i] += itemFrames[3][3] - itemFrames[4][3];
                                    break;
                                }
                                fallers[1][i] += fallers[3][i] >> 1;
                                break;
                            case 5:
                                if (elapsed > fallers[5][i]) {
                                    fallers[2][i] = 4;
                                }
                                break;
                            case 6:
                                fallers[2][i] = 7;
                                break;
                            default:
                                break;
                        }
                    }
                    // Jump with speed 10: it rises 6 per frame (10/3 << 1) up to 80 (speed << 3).
                    // At the top it shows the banner and falls 12 per frame. Then it lands at 0,
                    // dips to -20 for one frame, and ends back in state 2.
                    if (jumping && player[2] == 4) {
                        // The jump sound plays once, because the first pass sees jumpHeight 0 and
                        // moves straight to phase 1.
                        if (jumpPhase == 0) {
                            GameUtil.playSound(8207, 1);
                        }
                        if (jumpPhase < 3) {
                            if (jumpHeight >= speed << 3) {
                                jumpPhase++;
                                jumpStep = -speed / 3 << 2;
                                showBanner(true);
                            } else if (jumpHeight <= 0) {
                                jumpPhase++;
                                jumpStep = speed / 3 << 1;
                            }
                            // Phase 3 sets the height to 0 instead of applying the falling step,
                            // so the player lands level with the ground before the -20 dip.
                            if (jumpPhase == 3) {
                                jumpHeight = 0;
                            } else {
                                jumpHeight += jumpStep;
                            }
                        } else if (jumpPhase < 4) {
                            jumpPhase++;
                            jumpHeight = -20;
                        } else {
                            GameUtil.playSound(8210, 1);
                            jumping = false;
                            jumpPhase = 0;
                            jumpHeight = 0;
                            player[2] = 2;
                        }
                    }
                    // endTimer runs only after the round is decided and stops growing once it
                    // reaches 2000, the longer of the two waits.
                    if ((playerHit || dodgesLeft == 0) && endTimer < 2000L) {
                        endTimer += delta;
                    }
                    // A round scores the normal fallers dodged plus 4 for dodging them all, so a
                    // clean 10-item round adds 14 on top of jump points already counted. Only an
                    // unhit round raises difficulty. dodgesLeft counts normal fallers only, so a
                    // round can end while bonus items still fall.
                    if (dodgesLeft == 0 && endTimer >= 1000L || playerHit && endTimer >= 2000L) {
                        round++;
                        if (round < 5) {
                            if (!playerHit) {
                                difficulty++;
                            }
                            score += dodgeCount - dodgesLeft;
                            if (dodgesLeft == 0) {
                                score += 4;
                            }
                            idx = 0;
                            return;
                        }
                        score += dodgeCount - dodgesLeft;
                        if (dodgesLeft == 0) {
                            score += 4;
                        }
                        // The final score is scaled so a best run reaches 100 when every round is
                        // cleared and every bonus is placed and used: variant 0 totals 70 + 5 × 4
                        // + 7 = 97 and 97 × 200 / 194 = 100; variant 1 totals 70 + 20 + 14 = 104
                        // and 104 × 100 / 104 = 100. Integer division rounds down.
                        if (variant == 1) {
                            score = score * 100 / 104;
                        } else {
                            score = score * 200 / 194;
                        }
                        canvas.record(3, (byte) score, variant);
                        clearSounds();
                        GameCanvas.playMenuMusic();
                        idx = 5;
                        GameUtil.setKeyInput(0);
                        return;
                    }
                    break;
                case 5:
                    canvas.advanceCoach(delta);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 对不同的游戏状态作出不同的按键响应
     *
     * @param key 按键的控制值
     */
    public final void keyPressed(int key) {
        if (mode == 4) {
            // Key 8192 pauses: sounds are stopped and flags are set. Music and key input are then
            // restored in update once currentScreen is no longer 28. On the result screen the key is
            // ignored.
            if (key == 8192 && idx != 5) {
                clearSounds();
                GameUtil.showPauseMenu();
                musicPending = true;
                restoreKeyInput = true;
            }
            // In the preview, keys 32, 4096 and 16384 skip straight to the drop banner, but only
            // in variant 0; variant 1 waits for its preview to finish.
            switch (idx) {
                case 1:
                    switch (key) {
                        case 32:
                        case 4096:
                        case 16384:
                            if (variant == 0) {
                                clearSounds();
                                idx = 2;
                                GameUtil.playSound(32777, 1);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 3:
                    // Keys 16 and 32768 select state 3, which update moves toward smaller x, and
                    // keys 64 and 65536 select state 1 toward larger x; any other key, the pause
                    // key included, stops the player in state 2. The sound plays only when the
                    // state changes.
                    switch (key) {
                        case 16:
                        case 32768:
                            if (player[2] != 3) {
                                GameUtil.playSound(8210, 1);
                            }
                            player[2] = 3;
                            return;
                        case 64:
                        case 65536:
                            if (player[2] != 1) {
                                GameUtil.playSound(8210, 1);
                            }
                            player[2] = 1;
                            return;
                        default:
                            player[2] = 2;
                            return;
                    }
                case 5:
                    canvas.onKeyPress(key, score, 1, variant);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 3) {
            if (key == 8192 && idx != 5) {
                clearSounds();
                GameUtil.showPauseMenu();
                restoreKeyInput = true;
            }
            switch (idx) {
                case 3:
                    // Steering is ignored while jumping or hit, so the jump keeps state 4 and a
                    // hit keeps state 2.
                    switch (key) {
                        case 16:
                        case 32768:
                            if (!jumping && !playerHit) {
                                if (player[2] != 3) {
                                    GameUtil.playSound(8210, 1);
                                }
                                player[2] = 3;
                                return;
                            }
                            break;
                        case 64:
                        case 65536:
                            if (!jumping && !playerHit) {
                                if (player[2] != 1) {
                                    GameUtil.playSound(8210, 1);
                                }
                                player[2] = 1;
                                return;
                            }
                            break;
                        default:
                            if (!jumping && !playerHit) {
                                player[2] = 2;
                                return;
                            }
                            break;
                    }
                    break;
                case 5:
                    canvas.onKeyPress(key, score, 2, variant);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按关卡设置生成本回合的下落物件
     *
     * @param level 关卡设置的索引
     */
    private void initLevel(int level) {
        // Catch generation: each item gets a lane, start and target x, a colour image, a drop time
        // and whether it must be caught. A pair is two consecutive items sharing one drop time in
        // different lanes, exactly one of them to be caught; a single item always has to be
        // caught.
        if (mode == 4) {
            // color starts at 0 and each item adds 1 or 2 modulo 3, so neighbouring items never
            // share an image and the first never uses IMG_BLUE_FLAG.
            byte color = 0;
            int dropTime = 2000;
            int pairing = 0;
            itemCount = catchLevels[level][0];
            missLimit = catchLevels[level][1];
            rowCount = 1;
            catchLocked = false;
            laneCount = 3;
            laneSpacing = 40;
            counter = 0;
            // The player array is made once, with y set from bound 1 and half the player image
            // height; each round only resets x to 120 and the state to 2.
            if (player == null) {
                player = new int[3];
                player[1] = canvas.getBound(1) - (canvas.getImageHeight(GameCanvas.IMG_SNOW_PLAYER) >> 1);
            }
            player[0] = 120;
            player[2] = 2;
            if (drops != null) {
                drops = null;
            }
            drops = new int[10][itemCount];
            if (catchInfo != null) {
                catchInfo = null;
            }
            catchInfo = new int[2][itemCount];
            for (int i = 0; i < itemCount; i++) {
                drops[3][i] = speed;
                // 成对落下的两个物件中只有一个需要接取
                if (pairing == 1) {
                    pairing = 0;
                    // The second item of a pair goes to a lane right of the first: after lane 1 it
                    // takes 3 or 5, after lane 3 it takes 5.
                    if (drops[4][i - 1] == 1) {
                        drops[4][i] = 3 + ((GameUtil.random.nextInt() & 0x7fffffff) % 2 << 1);
                    } else {
                        drops[4][i] = 5;
                    }
                } else if ((GameUtil.random.nextInt() & 0x7fffffff) % 2 == 1 && i < itemCount - 1) {
                    pairing = 1;
                    drops[4][i] = 1 + ((GameUtil.random.nextInt() & 0x7fffffff) % 2 << 1);
                    if ((GameUtil.random.nextInt() & 0x7fffffff) % 2 == 1) {
                        // counter equals i here, since both start at 0 and rise together, so
                        // counter + 1 is the partner's index.
                        catchInfo[0][counter] = 1;
                        catchInfo[0][counter + 1] = 0;
                    } else {
                        catchInfo[0][counter] = 0;
                        catchInfo[0][counter + 1] = 1;
                    }
                } else {
                    pairing = 0;
                    drops[4][i] = 1 + ((GameUtil.random.nextInt() & 0x7fffffff) % 3 << 1);
                    catchInfo[0][counter] = 1;
                }
                // Items start near the centre, at 90, 120 or 150 for lanes 1, 3 and 5, and head
                // for 40 × lane: 40, 120 or 200.
                if (drops[4][i] == 5) {
                    drops[0][i] = 150;
                } else if (drops[4][i] == 1) {
                    drops[0][i] = 90;
                } else {
                    drops[0][i] = 120;
                }
                drops[7][i] = laneSpacing * drops[4][i];
                drops[9][i] = drops[0][i];
                color = (byte) ((color + (1 + (GameUtil.random.nextInt() & 0x7fffffff) % 2)) % 3);
                switch (color) {
                    case 0:
                        drops[6][i] = GameCanvas.IMG_BLUE_FLAG;
                        break;
                    case 1:
                        drops[6][i] = GameCanvas.IMG_RED_FLAG;
                        break;
                    case 2:
                        drops[6][i] = GameCanvas.IMG_FLAG_JAUNE;
                        break;
                    default:
                        break;
                }
                catchInfo[1][i] = 2;
                drops[5][i] = dropTime;
                // Start y is 275 - origin[1] - 173 + 10, so 112 when origin[1] is 0 and 83 when it
                // is 29; rows 8 and 9 keep the start y and x so step 2 can put items back.
                drops[1][i] = 275 - origin[1] - dropTop + (itemFrames[4][3] >> 1);
                drops[8][i] = drops[1][i];
                drops[2][i] = 5;
                counter++;
                // Only the end of a time slot adds a preview row and pushes the next drop time on
                // by 2000 to 3000 ms; the first slot drops at 2000.
                if (pairing == 0) {
                    rowCount++;
                    dropTime += (GameUtil.random.nextInt() & 0x7fffffff) % 1001 + 2000;
                }
            }
            missed = 0;
            remaining = itemCount;
            elapsed = 0L;
            endDelay = 0L;
            counter = 0;
            return;
        }
        // Dodge generation: counts and lane count come from the level table, and each faller gets
        // a speed, a lane unlike the previous one, possibly the bonus flag, start and target x,
        // and a spawn time 1000 to 2000 ms after the one before.
        if (mode == 3) {
            int spawnTime = 0;
            int bonusPlaced = 0;
            dodgeCount = dodgeLevels[level][0];
            laneCount = dodgeLevels[level][1];
            bonusCount = dodgeLevels[level][2];
            speedLevels = dodgeLevels[level][3];
            if (player == null) {
                // The player array is made once and x is set to 120 only then, so the player keeps
                // its position from one round to the next.
                player = new int[4];
                player[0] = 120;
                player[1] = canvas.getBound(1) - (canvas.getImageHeight(GameCanvas.IMG_SNOW_PLAYER) >> 1);
            }
            player[2] = 2;
            // Lanes run from 1 to 2L - 1, so targets span 60 to 180 for two lanes, 40 to 200 for
            // three and 30 to 210 for four.
            switch (laneCount) {
                case 2:
                    laneSpacing = 60;
                    break;
                case 3:
                    laneSpacing = 40;
                    break;
                case 4:
                    laneSpacing = 30;
                    break;
                default:
                    break;
            }
            if (fallers != null) {
                fallers = null;
            }
            fallers = new int[9][dodgeCount + bonusCount];
            for (int i = 0; i < dodgeCount + bonusCount; i++) {
                int speedLevel;
                // Speed levels 1 to 4 mean 5, 7, 9 and 11 pixels per update at speed 10; variant 1
                // draws from 2 up to speedLevels, leaving out the slowest, and variant 0 from 1
                // up.
                if (variant == 1) {
                    speedLevel = 2 + (GameUtil.random.nextInt() & 0x7fffffff) % (speedLevels - 2 + 1);
                } else {
                    speedLevel = 1 + (GameUtil.random.nextInt() & 0x7fffffff) % speedLevels;
                }
                switch (speedLevel) {
                    case 1:
                        fallers[3][i] = speed * 5 / 10;
                        break;
                    case 2:
                        fallers[3][i] = speed * 7 / 10;
                        break;
                    case 3:
                        fallers[3][i] = speed * 9 / 10;
                        break;
                    case 4:
                        fallers[3][i] = speed * 11 / 10;
                        break;
                    default:
                        break;
                }
                // 落点不能与上一个物件相同
                boolean unique = false;
                // Draws again until the lane differs from the previous faller's; with at least two
                // lanes in every table row there are at least three values, so another lane is
                // always available.
                while (!unique) {
                    unique = true;
                    fallers[4][i] = 1 + (GameUtil.random.nextInt() & 0x7fffffff) % ((laneCount << 1) - 1);
                    if (i != 0 && fallers[4][i] == fallers[4][i - 1]) {
                        unique = false;
                    }
                }
                // A bonus item takes the top speed, 11 at speed 10, whatever level was rolled.
                if (bonusPlaced < bonusCount) {
                    if ((GameUtil.random.nextInt() & 0x7fffffff) % 2 == 1 && !lastWasBonus) {
                        bonusPlaced++;
                        fallers[6][i] = 1;
                        fallers[3][i] = speed * 11 / 10;
                        lastWasBonus = true;
                    } else {
                        fallers[6][i] = 0;
                        lastWasBonus = false;
                    }
                } else {
                    fallers[6][i] = 0;
                    lastWasBonus = false;
                }
                // Start x follows the lane's side of the middle lane: 150 to its right, 90 to its
                // left and 120 on it.
                if (fallers[4][i] > laneCount) {
                    fallers[0][i] = 150;
                } else if (fallers[4][i] < laneCount) {
                    fallers[0][i] = 90;
                } else {
                    fallers[0][i] = 120;
                }
                spawnTime += (GameUtil.random.nextInt() & 0x7fffffff) % 1001 + 1000;
                fallers[5][i] = spawnTime;
                fallers[7][i] = laneSpacing * fallers[4][i];
                // Fallers and the leader start at 275 - shiftY - 173 + 10, which is 112 when
                // shiftY is 0; the leader starts under the player's current x.
                fallers[1][i] = 275 - shiftY - dropTop + (itemFrames[4][3] >> 1);
                fallers[2][i] = 5;
                fallers[8][i] = 0;
            }
            if (leader != null) {
                leader = null;
            }
            leader = new int[3];
            leader[0] = player[0];
            leader[1] = 275 - shiftY - dropTop + (itemFrames[4][3] >> 1);
            leader[2] = 5;
            dodgesLeft = dodgeCount;
            elapsed = 0L;
            stepTimer = 0L;
            // backdropShift starts at 15 so the intro can lower it to 0 and play can raise it
            // back.
            backdropShift = 15;
            jumping = false;
            jumpPhase = 0;
            jumpHeight = 0;
            introRunning = true;
        }
    }

    /**
     * 退出游戏时释放本游戏占用的数据与图像
     *
     * @param game 执行释放的游戏类型
     */
    public final void release(int game) {
        // After release the arrays used by that game are null, so the scene must not be rendered
        // or updated again.
        if (game == 4) {
            player = null;
            catchLevels = null;
            weather = null;
            grid = null;
            scratch = null;
            drops = null;
            player = null;
            catchInfo = null;
            cursor = null;
            origin = null;
            viewSize = null;
            boardFrames = null;
            playerFrames = null;
            playerOffsets = null;
            itemFrames = null;
            flagFrames = null;
            baseFrames = null;
            canvas.unloadImage(GameCanvas.IMG_FOND);
            canvas.unloadImage(GameCanvas.IMG_SNOW_PISTE);
            canvas.unloadImage(GameCanvas.IMG_SNOW_DECOR);
            canvas.unloadImage(GameCanvas.IMG_SNOW_DECOR2);
            canvas.unloadImage(GameCanvas.IMG_SNOW_PLAYER);
            canvas.unloadImage(GameCanvas.IMG_BLUE_FLAG);
            canvas.unloadImage(GameCanvas.IMG_RED_FLAG);
            canvas.unloadImage(GameCanvas.IMG_FLAG_JAUNE);
            canvas.unloadImage(GameCanvas.IMG_MINIFLAG);
            canvas.unloadImage(GameCanvas.IMG_CURSEUR);
            canvas.unloadImage(GameCanvas.IMG_COUDE);
            canvas.unloadImage(GameCanvas.IMG_WRONG);
            return;
        }
        if (game == 3) {
            player = null;
            fallers = null;
            drops = null;
            catchLevels = null;
            weather = null;
            canvas.unloadImage(GameCanvas.IMG_SNOW_PISTE);
            canvas.unloadImage(GameCanvas.IMG_SNOW_DECOR);
            canvas.unloadImage(GameCanvas.IMG_SNOW_PLAYER);
            canvas.unloadImage(GameCanvas.IMG_SNOW_PNJ);
            canvas.unloadImage(GameCanvas.IMG_BLUE_FLAG);
            canvas.unloadImage(GameCanvas.IMG_SNOW_TREMPLIN);
            canvas.unloadImage(GameCanvas.IMG_COMPTEUR2);
            canvas.unloadImage(GameCanvas.IMG_TREMPLIN_ARROW);
            canvas.unloadImage(GameCanvas.IMG_WRONG);
        }
    }

    /**
     * Draws the variant's decor image centred at x 120 and the board's top y; unlike drawBackdrop
     * it never shifts.
     */
    private void drawDecor(Graphics graphics) {
        GameCanvas.clipFull(graphics);
        if (variant == 1) {
            graphics.drawImage(canvas.getImage(GameCanvas.IMG_SNOW_DECOR2), 120, 34 + canvas.getAreaHeight() / 3 - boardLift, 3);
            return;
        }
        graphics.drawImage(canvas.getImage(GameCanvas.IMG_SNOW_DECOR), 120, 34 + canvas.getAreaHeight() / 3 - boardLift, 3);
    }

    /**
     * Draws the current piste frame twice at x 120 with different transforms and anchors, then,
     * when floorHeight is positive, fills the strip from bound 1 - floorHeight down to bound 1
     * with the frame's colour.
     */
    private void drawBoard(Graphics graphics) {
        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PISTE), boardFrames[frame][0], boardFrames[frame][1], boardFrames[frame][2],
                boardFrames[frame][3], 0, 120, 34 + canvas.getAreaHeight() / 3 - boardLift, 24);
        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PISTE), boardFrames[frame][0], boardFrames[frame][1], boardFrames[frame][2],
                boardFrames[frame][3], 2, 120, 34 + canvas.getAreaHeight() / 3 - boardLift, 20);
        if (floorHeight > 0) {
            graphics.setColor(FILL_COLORS[frame]);
            graphics.fillRect(0, canvas.getBound(1) - floorHeight, 240, floorHeight);
        }
    }

    /**
     * 在顶部依次绘制已判定的物件，接错或漏接的以叉号表示
     */
    private void drawCaught(Graphics graphics) {
        // scratch[2] and scratch[3] hold the next icon's x and y, starting at 1 and one pixel
        // below bound 0. Each icon moves x on by 22 and wraps when the next one would reach 240,
        // so a row holds 10 icons; the 11th would start at 221 and end at 242. Items still at 2
        // leave no gap.
        scratch[1] = 0;
        scratch[2] = 1;
        scratch[3] = canvas.getBound(0) + 1;
        scratch[0] = 0;
        while (scratch[0] < itemCount) {
            if (catchInfo[1][scratch[0]] == 1) {
                // A caught item shows its own colour cell, read from grid at index + 1 because
                // grid row 0 is the start cell.
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_MINIFLAG), cellWidth * grid[scratch[0] + 1][2], 0, cellWidth, cellHeight, 0,
                        scratch[2], scratch[3], 20);
                if (flashPending && scratch[0] == caughtIndex) {
                    canvas.spawnParticles(scratch[2], scratch[3], cellWidth, cellHeight, true);
                    flashPending = false;
                }
                scratch[1]++;
                scratch[2] += cellWidth + 1;
                if (scratch[2] + cellWidth >= 240) {
                    scratch[2] = 1;
                    scratch[3] += cellHeight + 1;
                }
            } else if (catchInfo[1][scratch[0]] == 0) {
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_MINIFLAG), cellWidth * 3, 0, cellWidth, cellHeight, 0, scratch[2],
                        scratch[3], 20);
                scratch[1]++;
                scratch[2] += cellWidth + 1;
                if (scratch[2] + cellWidth >= 240) {
                    scratch[2] = 1;
                    scratch[3] += cellHeight + 1;
                }
            }
            scratch[0]++;
        }
    }

    /**
     * Draws the base frame, then the overlay for the direction state; any other state shows only
     * the base.
     */
    private void drawPlayer(Graphics graphics) {
        GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[0][0], playerFrames[0][1], playerFrames[0][2],
                playerFrames[0][3], 0, player[0] + playerOffsets[0][0], player[1] + playerOffsets[0][1], 33);
        switch (player[2]) {
            case 1:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[1][0], playerFrames[1][1], playerFrames[1][2],
                        playerFrames[1][3], 0, player[0] + playerOffsets[2][0], player[1] + playerOffsets[2][1], 33);
                break;
            case 2:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[2][0], playerFrames[2][1], playerFrames[2][2],
                        playerFrames[2][3], 0, player[0] + playerOffsets[3][0], player[1] + playerOffsets[3][1], 33);
                return;
            case 3:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[3][0], playerFrames[3][1], playerFrames[3][2],
                        playerFrames[3][3], 0, player[0] + playerOffsets[1][0], player[1] + playerOffsets[1][1], 33);
                return;
            default:
                break;
        }
    }

    /**
     * 显示一秒的提示横幅
     *
     * @param flipped 横幅是否翻转显示
     */
    private void showBanner(boolean flipped) {
        bannerTime = 1000L;
        this.bannerFlipped = flipped;
    }

    /**
     * 在预览步骤循环播放背景音乐
     */
    private void playMusic() {
        // Only step 1 has music, looped with -1; a call from another step, as after a pause, plays
        // nothing.
        switch (idx) {
            case 1:
                GameUtil.playSound(32774, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Same as drawDecor but raised by backdropShift, at most 15, which the dodge intro and play
     * steps move in steps of 3.
     */
    private void drawBackdrop(Graphics graphics) {
        GameCanvas.clipFull(graphics);
        if (variant == 1) {
            graphics.drawImage(canvas.getImage(GameCanvas.IMG_SNOW_DECOR2), 120, 34 + canvas.getAreaHeight() / 3 - boardLift - backdropShift, 3);
            return;
        }
        graphics.drawImage(canvas.getImage(GameCanvas.IMG_SNOW_DECOR), 120, 34 + canvas.getAreaHeight() / 3 - boardLift - backdropShift, 3);
    }

    /**
     * Five lines radiate from x 120 at y 34 plus the decor image height, each along a random
     * offset of -5 to 6 per axis, from 20 to 50 times that offset; a zero on either axis skips the
     * line. Offsets (2, -3) give a line from (160, y - 60) to (220, y - 150). Fresh random values
     * each frame make the rays flicker.
     */
    private void drawRays(Graphics graphics) {
        int[] offsets = new int[2];
        for (byte n = 0; n < 5; n++) {
            offsets[0] = (GameUtil.random.nextInt() & 0x7fffffff) % 12 - 5;
            offsets[1] = (GameUtil.random.nextInt() & 0x7fffffff) % 12 - 5;
            graphics.setColor(172, 201, 234);
            if (offsets[0] != 0 && offsets[1] != 0) {
                graphics.drawLine(120 + offsets[0] * 20, 34 + canvas.getImageHeight(GameCanvas.IMG_SNOW_DECOR) + offsets[1] * 20, 120 + offsets[0] * 50,
                        34 + canvas.getImageHeight(GameCanvas.IMG_SNOW_DECOR) + offsets[1] * 50);
            }
        }
    }

    /**
     * 绘制躲避游戏中的一个下落物件
     *
     * @param behind 为 true 时绘制位于玩家身后的物件，否则绘制位于玩家前方的物件
     */
    private void drawEnemy(Graphics graphics, int i, boolean behind) {
        // A normal faller in view is drawn in the pass matching its side of the feet line, player
        // y + 26. Bonus items are always drawn in the behind pass, with the arrow 10 pixels plus
        // bob above them.
        switch (fallers[6][i]) {
            case 0:
                if (fallers[2][i] != 5 && fallers[2][i] != 6 && fallers[2][i] != 7
                        && (behind && fallers[1][i] < player[1] + dodgerOffsets[3][1] || !behind && fallers[1][i] >= player[1] + dodgerOffsets[3][1])) {
                    GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PNJ), itemFrames[fallers[2][i]][0], itemFrames[fallers[2][i]][1],
                            itemFrames[fallers[2][i]][2], itemFrames[fallers[2][i]][3], 0, fallers[0][i], fallers[1][i], 33);
                    return;
                }
                break;
            case 1:
                if (behind && fallers[2][i] != 5 && fallers[2][i] != 6 && fallers[2][i] != 7) {
                    GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_TREMPLIN), bonusFrames[fallers[2][i]][0], bonusFrames[fallers[2][i]][1],
                            bonusFrames[fallers[2][i]][2], bonusFrames[fallers[2][i]][3], 0, fallers[0][i], fallers[1][i], 33);
                    graphics.drawImage(canvas.getImage(GameCanvas.IMG_TREMPLIN_ARROW), fallers[0][i], fallers[1][i] - bonusFrames[fallers[2][i]][3] - 10 - bob, 33);
                    return;
                }
                // 加分物件出现前两秒先显示标记
                if (behind && fallers[2][i] == 5 && elapsed > fallers[5][i] - 2000L) {
                    // The early arrow sits above the spawn point, at 275 - shiftY - 173 - 10 - 10
                    // - bob, which is 82 - bob when shiftY is 0.
                    graphics.drawImage(canvas.getImage(GameCanvas.IMG_TREMPLIN_ARROW), fallers[0][i], 275 - shiftY - dropTop - (itemFrames[4][3] >> 1) - 10 - bob, 33);
                }
                break;
            default:
                break;
        }
    }

    /**
     * In jump state 4, frame 6 is drawn lifted by jumpHeight, frame 5 stays on the ground and
     * frame 4 is drawn lifted on top; other states draw the base and an overlay as drawPlayer
     * does, but with dodgerOffsets.
     */
    private void drawDodger(Graphics graphics) {
        if (player[2] == 4) {
            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[6][0], playerFrames[6][1], playerFrames[6][2],
                    playerFrames[6][3], 0, player[0] + dodgerOffsets[5][0], player[1] + dodgerOffsets[5][1] - jumpHeight, 33);
            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[5][0], playerFrames[5][1], playerFrames[5][2],
                    playerFrames[5][3], 0, player[0] + dodgerOffsets[6][0], player[1] + dodgerOffsets[6][1], 33);
        } else {
            GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[0][0], playerFrames[0][1], playerFrames[0][2],
                    playerFrames[0][3], 0, player[0] + dodgerOffsets[0][0], player[1] + dodgerOffsets[0][1], 33);
        }
        switch (player[2]) {
            case 1:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[1][0], playerFrames[1][1], playerFrames[1][2],
                        playerFrames[1][3], 0, player[0] + dodgerOffsets[2][0], player[1] + dodgerOffsets[2][1], 33);
                return;
            case 2:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[2][0], playerFrames[2][1], playerFrames[2][2],
                        playerFrames[2][3], 0, player[0] + dodgerOffsets[3][0], player[1] + dodgerOffsets[3][1], 33);
                return;
            case 3:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[3][0], playerFrames[3][1], playerFrames[3][2],
                        playerFrames[3][3], 0, player[0] + dodgerOffsets[1][0], player[1] + dodgerOffsets[1][1], 33);
                return;
            case 4:
                GameCanvas.drawSprite(graphics, canvas.getImage(GameCanvas.IMG_SNOW_PLAYER), playerFrames[4][0], playerFrames[4][1], playerFrames[4][2],
                        playerFrames[4][3], 0, player[0] + dodgerOffsets[4][0], player[1] + dodgerOffsets[4][1] - jumpHeight, 33);
                break;
            default:
                break;
        }
    }
}
