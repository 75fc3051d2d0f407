/*
 * Runs one stage of a MIDP game as a five-step state machine (load, start animation, gameplay, end
 * animation, result), and paint draws only the layers of the current state through GameCanvas
 * helpers. loadLevel reads a row of levelTable to set the speed, the images and the counts. It
 * then places the ball target, the enemies and the items at random spots, with no box touching
 * another. paint reads the enemies and items arrays that loadLevel builds, and it loops over
 * enemyCount and itemCount, so those counts must match the arrays. drawHitBurst and drawFadeOut
 * draw the per-entry effects, picked by each entry's row 2 value and its row 4 frame.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen
{
    // STAGE SPECIFIC

    GameCanvas canvas;

    /**
     * Holds one of the five STATE_ constants below; paint switches on it, and any other value
     * paints nothing.
     */
    int state = 0;

    static final int STATE_LOAD = 0;

    static final int STATE_ANIMATE_START = 1;

    static final int STATE_GAMEPLAY = 2;

    static final int STATE_ANIMATE_END = 3;

    static final int STATE_RESULT = 4;

    // GAMEPLAY

    int targetX = 0, targetY = 0;

    int speedX = 0, speedY = 0;

    int multiplier = 1;

    int selectedIndex = -1;

    /**
     * Indexed as [row][entry], so one enemy is column j read down all five rows; loadLevel sizes
     * the columns to enemyCount.
     */
    int enemies[][]; // rows: x, y, type, state, frame

    int items[][]; // rows: x, y, type, state, frame

    int startLevel = 0;

    int counter = 0;

    int currentRound = 0;

    int enemyImage = 0;

    int enemyCount = 0;

    int itemImage = 0;

    int itemCount = 0;

    int extraCount = 0;

    long elapsed = 0;

    long startTime = 0;

    // per level: speed, enemy kind, enemy count, item kind, item count
    int levelTable[][] = { { 40, 2, 1, 0, 0 }, { 40, 1, 2, 0, 0 },
            { 40, 0, 1, 2, 1 }, { 40, 2, 1, 1, 1 }, { 40, 1, 1, 2, 1 },
            { 80, 0, 1, 1, 1 }, { 80, 1, 1, 0, 2 }, { 80, 1, 1, 0, 2 },
            { 100, 1, 2, 0, 2 }, { 100, 0, 2, 0, 3 }, { 100, 2, 1, 0, 0 },
            { 100, 1, 2, 0, 0 }, { 120, 0, 1, 2, 1 }, { 120, 2, 1, 1, 1 },
            { 130, 1, 1, 2, 1 }, { 140, 0, 1, 1, 1 }, { 150, 1, 1, 0, 2 },
            { 160, 1, 1, 0, 2 }, { 170, 1, 2, 0, 2 }, { 180, 0, 2, 0, 3 } };

    boolean paused = false;

    boolean finished = false;

    boolean won = false;

    boolean ready = false;

    int dialogIndex = 0;

    // driven by GameUtil: level row, score, ball direction, hit state of the tick and round
    int level = 0, score = 0, roundHits = 0;

    int dirX = 1, dirY = 1;

    long bounceCooldown = 0;

    boolean cleared = false, scoredThisRound = false, hitThisFrame = false, checkHits = false;

    /**
     * The row index is the frame (0 to 3), and its four numbers are passed to drawSprite as the
     * source region inside IMG_DANCE_EXPLOSE; a frame outside 0 to 3 would index past the table.
     */
    int burstSpriteRegions[][] = { { 0, 35, 22, 22 }, { 22, 0, 53, 47 },
            { 75, 0, 52, 46 }, { 127, 0, 56, 49 } };

    /**
     * Same layout as burstSpriteRegions, but the regions are taken from IMG_DANCE_STAR.
     */
    int fadeSpriteRegions[][] = { { 0, 0, 0, 0 }, { 0, 0, 36, 36 },
            { 0, 36, 20, 19 }, { 0, 55, 7, 7 } };

    // CONSTRUCTOR

    public StageScreen(GameCanvas c, int series)
    {
        canvas = c;
        state = STATE_LOAD;
        // The constructor builds no level, so enemies and items stay null and both counts stay 0
        // until loadLevel runs.
        startLevel = series;

        // Any sound still playing is stopped as the stage is created.
        GameUtil.stopSound();
    }

    // GENERIC

    public final void paint(Graphics g)
    {
        switch (state)
        {
        case STATE_LOAD:
        {
            break;
        }
        case STATE_ANIMATE_START:
        {
            canvas.drawSoftKeys(g, false, true, -1, 4, true);

            // The round counter is 1-based and out of a fixed 10, so currentRound 0 shows "1/10"
            // and currentRound 9 shows "10/10".
            canvas.drawHeader(g,
                    String.valueOf(currentRound + 1) + "/" + String.valueOf(10),
                    149, false);

            canvas.drawFloor(g);
            break;
        }
        case STATE_GAMEPLAY:
        {
            canvas.drawSoftKeys(g, false, true, -1, 4, true);

            canvas.drawHeader(g,
                    String.valueOf(currentRound + 1) + "/" + String.valueOf(10),
                    149, false);

            canvas.drawFloor(g);

            // Enemies are drawn first, then items, then the ball, so the ball is always on top.
            for (int i = 0; i < enemyCount; i++)
            {

                // Row 2 picks how each entry is drawn: 0 draws the plain image, 3 draws the
                // quadrant effect, 4 draws the fade-out. Any other value, including the 2 that
                // loadLevel gives items, draws nothing.
                if (enemies[2][i] == 0)
                {
                    g.drawImage(canvas.getImage(enemyImage), enemies[0][i],
                            enemies[1][i], 3);
                }
                else if (enemies[2][i] == 3)
                {
                    drawHitBurst(g, enemies[0][i], enemies[1][i], enemies[4][i]);
                }
                else if (enemies[2][i] == 4)
                {
                    drawFadeOut(g, enemies[0][i], enemies[1][i], enemies[4][i], enemyImage);
                }
            }
            for (int i = 0; i < itemCount; i++)
            {
                if (items[2][i] == 0)
                {
                    g.drawImage(canvas.getImage(itemImage), items[0][i],
                            items[1][i], 3);
                }
                else if (items[2][i] == 3)
                {
                    drawHitBurst(g, items[0][i], items[1][i], items[4][i]);
                }
                else if (items[2][i] == 4)
                {
                    drawFadeOut(g, items[0][i], items[1][i], items[4][i], itemImage);
                }
            }

            // Anchor 3 is HCENTER|VCENTER in MIDP Graphics, so targetX and targetY are the ball's
            // centre, which matches how overlaps and loadLevel treat positions.
            g.drawImage(canvas.getImage(GameCanvas.IMG_BALLE), targetX, targetY, 3);

            break;
        }
        case STATE_ANIMATE_END:
        {
            canvas.drawSoftKeys(g, false, true, -1, 4, true);

            canvas.drawFloor(g);

            GameCanvas.clipFull(g);

            canvas.drawBanner(g, currentRound + 1);

            // In this state the header is drawn after the banner, so it sits on top of it.
            canvas.drawHeader(g,
                    String.valueOf(currentRound + 1) + "/" + String.valueOf(10),
                    149, false);

            break;
        }
        case STATE_RESULT:
        {
            canvas.drawResult(g, score);
            break;
        }
        default:
        {
            break;
        }
        }
    }

    // draws the region four times, mirrored into each quadrant around (x, y)
    private void drawHitBurst(Graphics g, int x, int y, int frame)
    {
        int offsetX = 0;
        int offsetY = 0;

        // Frame 0 leaves both offsets at 0, so the four copies meet exactly at (x, y). Other
        // frames push the copies apart by a quarter of enemyImage's size; for example, a 40 by 24
        // image gives offsets of 10 and 6.
        if (frame != 0)
        {
            offsetX = canvas.getImageWidth(enemyImage) >> 2;
            offsetY = canvas.getImageHeight(enemyImage) >> 2;
        }

        // The four copies meet at (x, y). Each anchor (BOTTOM|RIGHT, BOTTOM|LEFT, TOP|RIGHT,
        // TOP|LEFT) pairs with a transform (none, mirror, mirror plus 180, 180), so the region
        // tiles symmetrically into all four quadrants.
        GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_DANCE_EXPLOSE), burstSpriteRegions[frame][0],
                burstSpriteRegions[frame][1], burstSpriteRegions[frame][2],
                burstSpriteRegions[frame][3], 0, x - offsetX, y - offsetY, 32 | 8);

        GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_DANCE_EXPLOSE), burstSpriteRegions[frame][0],
                burstSpriteRegions[frame][1], burstSpriteRegions[frame][2],
                burstSpriteRegions[frame][3], 2, x + offsetX, y - offsetY, 32 | 4);

        GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_DANCE_EXPLOSE), burstSpriteRegions[frame][0],
                burstSpriteRegions[frame][1], burstSpriteRegions[frame][2],
                burstSpriteRegions[frame][3], 1, x - offsetX, y + offsetY, 16 | 8);

        GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_DANCE_EXPLOSE), burstSpriteRegions[frame][0],
                burstSpriteRegions[frame][1], burstSpriteRegions[frame][2],
                burstSpriteRegions[frame][3], 3, x + offsetX, y + offsetY, 16 | 4);
    }

    /**
     * Takes image as an argument so that enemies and items fade from their own picture at frame 0.
     */
    private void drawFadeOut(Graphics g, int x, int y, int frame, int image)
    {
        // Frame 0 draws the object's own image. Frames 1 to 3 index fadeSpriteRegions, so row 0 of
        // that table is never drawn from here.
        if (frame == 0)
        {
            g.drawImage(canvas.getImage(image), x, y, 3);
            return;
        }
        else
        {

            // Anchor 3 centres the star region on (x, y), the same point that holds the plain
            // image.
            GameCanvas.drawSprite(g, canvas.getImage(GameCanvas.IMG_DANCE_STAR), fadeSpriteRegions[frame][0],
                    fadeSpriteRegions[frame][1], fadeSpriteRegions[frame][2],
                    fadeSpriteRegions[frame][3], 0, x, y, 3);
        }
    }

    /**
     * aImage and bImage are image ids; the half sizes of those images give each box around its centre
     * point.
     */
    final boolean overlaps(int ax, int ay, int bx, int by, int aImage, int bImage)
    {
        // Each box is its centre plus or minus half its size. For each axis, the check asks
        // whether a's low or high edge falls strictly inside b's range widened by 2 pixels on each
        // side. Both axes must pass. Example with widths of 20: ax=50 gives edges 40 and 60. bx=70
        // gives the range 58 to 82, and 60 falls inside, so the x test passes. With bx=75 the
        // range is 63 to 87, neither edge falls inside, and the result is false.
        if (
        // x ranges overlap
        ((ax - (canvas.getImageWidth(aImage) >> 1) > bx
                - (canvas.getImageWidth(bImage) >> 1) - 2 && ax
                - (canvas.getImageWidth(aImage) >> 1) < bx
                + (canvas.getImageWidth(bImage) >> 1) + 2) || (ax + (canvas.getImageWidth(aImage) >> 1) > bx
                - (canvas.getImageWidth(bImage) >> 1) - 2 && ax
                + (canvas.getImageWidth(aImage) >> 1) < bx + (canvas.getImageWidth(bImage) >> 1) + 2))
                &&
                // y ranges overlap
                ((ay - (canvas.getImageHeight(aImage) >> 1) > by
                        - (canvas.getImageHeight(bImage) >> 1) - 2 && ay
                        - (canvas.getImageHeight(aImage) >> 1) < by
                        + (canvas.getImageHeight(bImage) >> 1) + 2) || (ay
                + (canvas.getImageHeight(aImage) >> 1) > by
                - (canvas.getImageHeight(bImage) >> 1) - 2 && ay
                + (canvas.getImageHeight(aImage) >> 1) < by
                + (canvas.getImageHeight(bImage) >> 1) + 2)))
        {
            return true;
        }

        return false;
    }

    /**
     * level indexes levelTable's 20 rows, so it must be between 0 and 19.
     */
    final void loadLevel(int level)
    {
        int x = 0;

        int y = 0;

        boolean ok = true;

        // Both speeds restart from the table, so a new level never inherits speed
        // from the last one.
        speedX = levelTable[level][0];

        speedY = levelTable[level][0];

        // Kinds 0, 1 and 2 map to the three images; any other kind leaves the image from the last
        // level in place.
        switch (levelTable[level][1])
        {
        case 0:
            enemyImage = GameCanvas.IMG_CARACS;
            break;
        case 1:
            enemyImage = GameCanvas.IMG_BIGFRAME;
            break;
        case 2:
            enemyImage = GameCanvas.IMG_MEDIUMFRAME;
            break;
        default:
            break;
        }

        enemyCount = levelTable[level][2];

        switch (levelTable[level][3])
        {
        case 0:
            itemImage = GameCanvas.IMG_CARACS;
            break;
        case 1:
            itemImage = GameCanvas.IMG_BIGFRAME;
            break;
        case 2:
            itemImage = GameCanvas.IMG_MEDIUMFRAME;
            break;
        default:
            break;
        }

        itemCount = levelTable[level][4];

        // TARGET

        targetX = (GameUtil.random.nextInt() & 0x7FFFFFFF)
                % (240 - canvas.getImageWidth(GameCanvas.IMG_BALLE) + 1)
                + (canvas.getImageWidth(GameCanvas.IMG_BALLE) >> 1);
        // Same method vertically, shifted down 34 pixels. For a ball 20 high, 0 to 221 plus 34
        // plus 10 puts the centre between 44 and 265.
        targetY = (GameUtil.random.nextInt() & 0x7FFFFFFF)
                % (241 - canvas.getImageHeight(GameCanvas.IMG_BALLE) + 1) + 34
                + (canvas.getImageHeight(GameCanvas.IMG_BALLE) >> 1);

        // ENEMIES

        if (enemies != null)
        {
            enemies = null;
        }

        // A fresh array starts every entry at zero. Rows 2 to 4 are still set explicitly below.
        enemies = new int[5][enemyCount];

        for (int j = 0; j < enemyCount; ++j)
        {
            // Each enemy is drawn again at a new random spot until it overlaps none of the enemies
            // placed before it; the loop has no limit on attempts.
            ok = false;

            while (ok == false)
            {
                ok = true;

                // Adds a 5-pixel margin on each side. For an enemy 40 wide, 0 to 190 plus 5 plus
                // 20 gives centres from 25 to 215, so the edges fall between 5 and 235.
                x = 5
                        + (GameUtil.random.nextInt() & 0x7FFFFFFF)
                        % (240 - canvas.getImageWidth(enemyImage) - 5 - 5 + 1)
                        + (canvas.getImageWidth(enemyImage) >> 1);
                y = 5
                        + (GameUtil.random.nextInt() & 0x7FFFFFFF)
                        % (241 - canvas.getImageHeight(enemyImage) - 5 - 5 + 1) + 34
                        + (canvas.getImageHeight(enemyImage) >> 1);

                for (int i = 0; i < j; ++i)
                {
                    if (overlaps(x, y, enemies[0][i], enemies[1][i],
                            enemyImage, enemyImage))
                    {
                        ok = false;
                        break;
                    }
                }

            }

            // Stores the spot only once the retry loop has accepted it.
            enemies[0][j] = x;

            enemies[1][j] = y;

            // Type 0 makes paint draw the plain enemy image; state and frame start at 0.
            enemies[2][j] = 0;

            enemies[3][j] = 0;

            enemies[4][j] = 0;
        }

        // ITEMS

        if (items != null)
        {
            items = null;
        }

        items = new int[5][itemCount];

        for (int j = 0; j < itemCount; ++j)
        {
            ok = false;

            while (ok == false)
            {
                ok = true;

                // Items use no 5-pixel margin, so they can reach the screen edge, unlike enemies.
                x = (GameUtil.random.nextInt() & 0x7FFFFFFF)
                        % (240 - canvas.getImageWidth(itemImage) + 1)
                        + (canvas.getImageWidth(itemImage) >> 1);
                y = (GameUtil.random.nextInt() & 0x7FFFFFFF)
                        % (241 - canvas.getImageHeight(itemImage) + 1) + 34
                        + (canvas.getImageHeight(itemImage) >> 1);

                // An item must clear every enemy and every item placed before it, so enemies must
                // already be placed at this point.
                for (int i = 0; i < enemyCount; ++i)
                {
                    if (overlaps(x, y, enemies[0][i], enemies[1][i],
                            itemImage, enemyImage))
                    {
                        ok = false;
                        break;
                    }
                }

                for (int i = 0; i < j; ++i)
                {
                    if (overlaps(x, y, items[0][i], items[1][i], itemImage,
                            itemImage))
                    {
                        ok = false;
                        break;
                    }
                }

            }

            items[0][j] = x;

            items[1][j] = y;

            // Items start at type 2, which paint does not draw, so they stay hidden until their
            // row 2 is set to 0, 3 or 4.
            items[2][j] = 2;

            items[3][j] = 0;

            items[4][j] = 0;
        }

        // Resets elapsed so that the timing of the new level starts at zero.
        elapsed = 0;
    }

    /**
     * Stops the three sounds this game plays.
     */
    static void cancelSounds()
    {
        GameUtil.stopIfCurrent(32771);
        GameUtil.stopIfCurrent(8211);
        GameUtil.stopIfCurrent(8205);
    }
}
