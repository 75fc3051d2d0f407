/*
 * Runs one series of ten spot-the-difference rounds as a state machine with six phases. Phase 0
 * loads and recolors images, 1 shows the original and altered boards side by side against a
 * chrono, and 2 numbers up to four candidate holes on one board and waits for a key. Phase 3
 * reveals the changed spot, 4 plays the next-round banner and 5 shows and records the score. A
 * transition is requested by writing nextState, and update applies it at the start of the next
 * tick, so paint skips any frame where one is pending. tileStates describes the original board and
 * change names the single slot that differs, from which drawBoard renders either version.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene
{
  private GameCanvas engine;
  /**
   * Current phase, 0 to 5; stays -1 until the first update applies the phase queued by the
   * constructor.
   */
  private int state = -1;
  /**
   * Phase to enter on the next update, or -1 when none is pending.
   */
  private int nextState = -1;
  /**
   * Shared loop counters and coordinates used by paint, drawBoard, drawTargets, update and
   * chooseSlot. drawBoard overwrites entries 0 and 1, so no caller may invoke it from inside a
   * loop driven by those entries.
   */
  private int[] scratch = new int[4];
  private int[][] currentSprites;
  private int startLevel = 0;
  private int stage = 0;
  /**
   * Row of levelParams in use. The first setStage call sets it to the starting stage, and it grows
   * by one only after a hit, so it never passes stage.
   */
  private int paramIndex = -1;
  /**
   * Result of the latest answer, read by drawTargets and when the next stage is chosen.
   */
  private boolean hit = false;
  private boolean pauseRequested = false;
  /**
   * Milliseconds spent in the current phase; it is reset on entering phases 1 to 4 and also drives
   * the blink timing in paint and drawTargets.
   */
  private long elapsedMs = 0L;
  private boolean sparksPending;
  /**
   * Layout: [0] is the top y of every board, [1] and [2] are the left x of the original and
   * altered boards in phase 1, and [3] is the left x of the single centered board in phases 2 and
   * 3.
   */
  private int[] boardPos = new int[4];
  /**
   * Five recolors of the coach image, indexed by the id stored in the first sprite of tiles 0 to 4
   * and 28 to 30.
   */
  private Image[] images = new Image[5];
  /**
   * One entry per slot: an index into that slot's tileSlots row, or -1 when the slot is hidden.
   */
  private byte[] tileStates;
  /**
   * change[0] is the slot that differs between the two boards, and change[1] is its variant on the
   * altered board, where -1 means hidden there.
   */
  private byte[] change = new byte[2];
  /**
   * Slot indices, shuffled and then partly sorted; only the first slotCount entries are offered as
   * numbered holes.
   */
  private int[] order = new int[tileSlots.length];
  private boolean swapped;
  /**
   * Memorize time in ms, number of holes offered, and the maxSlot row that limits which slots may
   * vary; setStage sets all three.
   */
  private short stageDuration;
  private short slotCount;
  private short slotRange;
  /**
   * Asks for the phase 2 board to be drawn again; otherwise that static screen is drawn only once.
   */
  private boolean needsRedraw = false;
  /**
   * Ask paint to redraw, on its next call, the status bar (panel plus stage label) or the panel
   * alone.
   */
  private boolean needsStatusRedraw = false;
  private boolean needsHudRedraw = false;
  /**
   * Running total: 5 per hit plus a speed bonus of 1 to 5. That makes at most 10 per round and 100
   * per series, which fits the byte cast in phase 5.
   */
  private int score = 0;

  /**
   * Answer-time thresholds in whole seconds. A hit within bonusSeconds[i] earns
   * bonusSeconds.length - i extra points, and the last entry also caps the phase 2 clock.
   */
  private static final short[] bonusSeconds = { 1, 2, 3, 4, 5 };
  /**
   * Board shadow ellipse: width, height, and vertical offset from the board bottom.
   */
  private static final short[] shadowSize = { 54, 12, -2 };
  /**
   * recolor receives these source colors together with one palettes row to build each entry of
   * images.
   */
  private static final int[] colors = { -256, -16776961, -65281, -16711912 };
  private static final int[][] palettes = { { -3259838, -4378319, -5953239, 65280 }, { -13863194, -15375168, -15968348, 65280 }, { -1205731, -2984428, -4430320, 65280 }, { -6799155, -7588932, -9033053, 65280 }, { -12333760, -13386701, -13786326, 65280 } };
  private static final int ballId = GameCanvas.IMG_DIFF_BOULE;
  private static final int hairId = GameCanvas.IMG_DIFF_CHEVEUX;
  private static final int greyItemsId = GameCanvas.IMG_DIFF_OBJETSGRIS;
  private static final int appleId = GameCanvas.IMG_DIFF_POMME;
  private static final int tattooId = GameCanvas.IMG_DIFF_TATOUAGE;
  private static final int objectsId = GameCanvas.IMG_OBJETS;
  private static final int digitsId = GameCanvas.IMG_TYPO_YELLOW;
  private static final int bodyPartsId = GameCanvas.IMG_DIFF_BODYPARTS;
  /**
   * Row 0 carries only the board size, 56 wide and 159 high, for layout. Later rows are sprites in
   * {image, srcX, srcY, w, h, dx, dy} form that are drawn over every board.
   */
  private static final int[][] baseLayout = { { 0, 0, 0, 56, 159, 0, 0 }, { bodyPartsId, 50, 0, 13, 14, 0, 102 }, { bodyPartsId, 50, 14, 13, 14, 43, 102 } };
  /**
   * Sprite lists per tile. A three-value entry is {image, dx, dy} for a whole image, and a
   * seven-value entry is {image, srcX, srcY, w, h, dx, dy} for a region, with offsets taken from
   * the board corner.
   */
  private static final int[][][] tileSprites = { { { 0, 0, 0 } }, { { 1, 0, 0 } }, { { 2, 0, 0 } }, { { 3, 0, 0 } }, { { 4, 0, 0 } }, { { hairId, 10, 0 } }, { { bodyPartsId, 0, 0, 13, 23, 15, 110 }, { bodyPartsId, 13, 0, 13, 23, 28, 110 } }, { { bodyPartsId, 30, 30, 11, 17, 10, 55 }, { bodyPartsId, 42, 30, 10, 16, 36, 55 } }, { { greyItemsId, 20, 84, 8, 10, 39, 65 } }, { { -greyItemsId, 20, 84, 8, 10, 9, 65 } }, { { greyItemsId, 0, 121, 34, 8, 11, 9 } }, { { bodyPartsId, 0, 23, 24, 8, 17, 17 } }, { { bodyPartsId, 13, 31, 17, 9, 20, 32 } }, { { bodyPartsId, 26, 0, 24, 30, 17, 30 } }, { { bodyPartsId, 0, 31, 6, 10, 8, 21 }, { bodyPartsId, 7, 31, 5, 10, 43, 21 } }, { { ballId, 39, 101 } }, { { greyItemsId, 0, 106, 14, 15, 6, 144 }, { greyItemsId, 15, 106, 14, 15, 36, 144 } }, { { tattooId, 49, 81 } }, { { -tattooId, 0, 0, 7, 15, 1, 81 } }, { { objectsId, 68, 0, 27, 27, 1, 99 } }, { { appleId, 39, 97 } }, { { greyItemsId, 0, 84, 10, 22, 15, 126 }, { greyItemsId, 10, 84, 10, 22, 31, 126 } }, { { greyItemsId, 0, 75, 29, 8, 14, 16 } }, { { greyItemsId, 0, 39, 27, 28, 1, 97 } }, { { greyItemsId, 0, 0, 34, 38, 32, 107 } }, { { greyItemsId, 0, 67, 29, 7, 14, 17 } }, { { greyItemsId, 27, 38, 7, 5, 50, 97 } }, { { -greyItemsId, 27, 38, 7, 5, 0, 97 } }, { { 0, 0, 0 }, { digitsId, 53, 0, 9, 16, 25, 72 } }, { { 0, 0, 0 }, { digitsId, 72, 0, 10, 16, 24, 72 } }, { { 0, 0, 0 }, { digitsId, 82, 0, 10, 16, 24, 72 } } };
  /**
   * For each slot, the tiles it can show; a tileStates value indexes into the slot's row. Slot 0
   * picks the base image from eight variants.
   */
  private static final byte[][] tileSlots = { { 0, 1, 2, 3, 4, 28, 29, 30 }, { 13 }, { 5 }, { 11, 25, 22 }, { 12 }, { 6, 21 }, { 19, 23 }, { 15, 20, 24 }, { 7 }, { 17 }, { 8 }, { 16 }, { 9 }, { 18 }, { 10 }, { 26 }, { 27 }, { 14 } };
  /**
   * Circle centre for each slot, relative to the board's top-left corner. The y value also sets
   * the top-to-bottom numbering order.
   */
  private static final short[][] holePositions = { { 28, 80 }, { 28, 49 }, { 28, 5 }, { 34, 20 }, { 28, 34 }, { 33, 118 }, { 14, 109 }, { 47, 111 }, { 11, 56 }, { 50, 86 }, { 43, 68 }, { 42, 152 }, { 12, 68 }, { 5, 86 }, { 24, 12 }, { 53, 99 }, { 2, 99 }, { 12, 27 } };
  /**
   * Per stage: memorize seconds, holes offered, and slot range. Rows 0 to 9 give 3 s with 3 holes;
   * rows 10 to 19 give 2 s with 4 holes.
   */
  private static final byte[][] levelParams = { { 3, 3, 0 }, { 3, 3, 0 }, { 3, 3, 0 }, { 3, 3, 0 }, { 3, 3, 0 }, { 3, 3, 1 }, { 3, 3, 1 }, { 3, 3, 1 }, { 3, 3, 1 }, { 3, 3, 1 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 }, { 2, 4, 2 } };
  /**
   * Highest slot index that may be shown or changed for each slot range.
   */
  private static final byte[] maxSlot = { 4, 11, 17 };

  /**
   * Queues phase 0 so that loading happens on the first update. Series 1 starts at stage 10 and
   * any other value starts at stage 0.
   */
  public LevelScene(GameCanvas paramGameCanvas, int series)
  {
    this.engine = paramGameCanvas;
    this.nextState = 0;
    this.startLevel = series;
    GameUtil.stopSound();
  }

  /**
   * Draws nothing while a transition is pending, then repaints only what the flags and the phase
   * require. A dirty engine forces the status bar and the phase 2 board back.
   */
  public final void paint(Graphics paramGraphics)
  {
    if (this.nextState != -1) {
      return;
    }
    if (this.engine.dirty) {
      GameCanvas.clipFull(paramGraphics);
      drawStatus(paramGraphics);
      this.needsRedraw = true;
      this.engine.dirty = false;
    }
    if (this.needsStatusRedraw) {
      drawStatus(paramGraphics);
      this.needsStatusRedraw = false;
    }
    if (this.needsHudRedraw) {
      drawPanel(paramGraphics);
      this.needsHudRedraw = false;
    }
    switch (this.state) {
    case 1:
      this.engine.drawFloor(paramGraphics);
      drawBoard(paramGraphics, this.boardPos[1], false);
      drawBoard(paramGraphics, this.boardPos[2], true);
      // With 3000 ms and elapsed 0 this gives min(15, 14) - 2 = 12; at 2900 ms it gives 0 - 2 =
      // -2. The chrono index therefore runs from 12 down to -2.
      this.scratch[0] = ((int)Math.min((this.stageDuration - this.elapsedMs) * 15L / this.stageDuration, 14L) - 2);
      // the pointer blinks once it reaches the low end of the remaining time
      if ((this.scratch[0] > 3) || ((this.scratch[0] <= 3) && (this.elapsedMs % 500L < 250L)))
        this.engine.drawChrono(paramGraphics, this.scratch[0], this.engine.getBound(0) + 2); break;
    case 2:
      if (this.needsRedraw) {
        this.engine.drawFloor(paramGraphics);
        drawBoard(paramGraphics, this.boardPos[3], false);
        int boardX = this.boardPos[3];
        paramGraphics.setColor(255, 255, 255);
        // Each offered hole gets a white circle, a 30 px leader and its 1-based number, and holes
        // whose circle ends left of x 120 are labelled to the left. Example: slot 6 at (14,109) on
        // board x 92 sits at x 106, and 111 < 120, so its number goes at x 66.
        for (this.scratch[0] = 0; this.scratch[0] < this.slotCount; this.scratch[0] += 1) {
          GameCanvas.clipFull(paramGraphics);
          this.scratch[1] = (boardX + holePositions[this.order[this.scratch[0]]][0]);
          this.scratch[2] = (holePositions[this.order[this.scratch[0]]][1] + this.boardPos[0]);
          paramGraphics.drawArc(this.scratch[1] - 5, this.scratch[2] - 5, 10, 10, 0, 360);
          if (this.scratch[1] + 5 < 120) {
            paramGraphics.drawLine(this.scratch[1] - 5, this.scratch[2], this.scratch[1] - 5 - 30, this.scratch[2]);
            GameUtil.drawString(paramGraphics, "" + (this.scratch[0] + 1), this.scratch[1] - 30 - 10, this.scratch[2], 3);
          } else {
            paramGraphics.drawLine(this.scratch[1] + 5, this.scratch[2], this.scratch[1] + 5 + 30, this.scratch[2]);
            GameUtil.drawString(paramGraphics, "" + (this.scratch[0] + 1), this.scratch[1] + 30 + 10, this.scratch[2], 3);
          }
        }
        this.needsRedraw = false;
      }
      break;
    case 3:
      this.engine.drawFloor(paramGraphics);
      drawTargets(paramGraphics, this.boardPos[3]);
      break;
    case 4:
      this.engine.drawFloor(paramGraphics);
      GameCanvas.clipFull(paramGraphics);
      // The banner gets the number of the round about to start, one more than the label drawn by
      // drawStageLabel.
      this.engine.drawBanner(paramGraphics, this.stage - this.startLevel * 10 + 2);
      drawStageLabel(paramGraphics);
      break;
    case 5:
      this.engine.drawResult(paramGraphics, this.score);
    }
  }

  private void drawStatus(Graphics paramGraphics)
  {
    drawPanel(paramGraphics);
    drawStageLabel(paramGraphics);
  }

  private void drawPanel(Graphics paramGraphics) {
    this.engine.drawSoftKeys(paramGraphics, false, true, -1, 4, true);
  }

  /**
   * Shows the round as n/10, with n counted from 1 within the series; stage 12 in series 1 reads
   * 3/10.
   */
  private void drawStageLabel(Graphics paramGraphics) {
    this.engine.drawHeader(paramGraphics, String.valueOf(this.stage - this.startLevel * 10 + 1) + "/" + 10, 169, false);
  }

  /**
   * Draws one board at left x in this order: shadow, base image, each visible slot, then the
   * baseLayout overlays. With changed set, slot change[0] uses variant change[1] instead of its
   * tileStates value, which is what makes the altered board differ.
   */
  private void drawBoard(Graphics paramGraphics, int x, boolean changed)
  {
    paramGraphics.setColor(141362);
    // For a top of 80 this ellipse sits at x + 1 and y 80 + 159 - 2 - 6 = 231, 54 by 12, centered
    // under the 56-wide board.
    paramGraphics.fillArc(x + baseLayout[0][3] / 2 - shadowSize[0] / 2, this.boardPos[0] + baseLayout[0][4] + shadowSize[2] - shadowSize[1] / 2, shadowSize[0], shadowSize[1], 0, 360);

    // the base tile is drawn from the recolored images
    if ((changed) && ((!changed) || (this.change[0] == 0))) {
      if ((changed) && (this.change[0] == 0))
        paramGraphics.drawImage(this.images[tileSprites[tileSlots[0][this.change[1]]][0][0]], x, this.boardPos[0], 20);
    }
    else paramGraphics.drawImage(this.images[tileSprites[tileSlots[0][this.tileStates[0]]][0][0]], x, this.boardPos[0], 20);

    // A slot is drawn when it is visible on this version: its own state is not -1, or, for the
    // changed slot on the altered board, change[1] is not -1.
    for (this.scratch[0] = 0; this.scratch[0] < this.tileStates.length; this.scratch[0] += 1)
      if (((!changed) && (this.tileStates[this.scratch[0]] != -1)) || ((changed) && (this.change[0] != this.scratch[0]) && (this.tileStates[this.scratch[0]] != -1)) || ((changed) && (this.change[0] == this.scratch[0]) && (this.change[1] != -1)))
      {
        if ((this.change[0] == this.scratch[0]) && (changed))
          this.currentSprites = tileSprites[tileSlots[this.scratch[0]][this.change[1]]];
        else
          this.currentSprites = tileSprites[tileSlots[this.scratch[0]][this.tileStates[this.scratch[0]]]];
        for (this.scratch[1] = 0; this.scratch[1] < this.currentSprites.length; this.scratch[1] += 1)
          if ((this.scratch[0] != 0) || (this.scratch[1] != 0))
          {
            if (this.currentSprites[this.scratch[1]].length == 3) {
              paramGraphics.drawImage(this.engine.getImage(this.currentSprites[this.scratch[1]][0]), this.currentSprites[this.scratch[1]][1] + x, this.currentSprites[this.scratch[1]][2] + this.boardPos[0], 20);
            } else {
              // a negative image id draws the region mirrored
              GameCanvas.drawSprite(paramGraphics, this.engine.getImage(Math.abs(this.currentSprites[this.scratch[1]][0])), this.currentSprites[this.scratch[1]][1], this.currentSprites[this.scratch[1]][2], this.currentSprites[this.scratch[1]][3], this.currentSprites[this.scratch[1]][4], this.currentSprites[this.scratch[1]][0] >= 0 ? 0 : 2, this.currentSprites[this.scratch[1]][5] + x, this.currentSprites[this.scratch[1]][6] + this.boardPos[0], 20);
            }
          }
      }
    // Starts at row 1 because row 0 only carries the size. These overlays are drawn last so that
    // they cover the slot sprites.
    for (this.scratch[0] = 1; this.scratch[0] < baseLayout.length; this.scratch[0] += 1)
      GameCanvas.drawSprite(paramGraphics, this.engine.getImage(baseLayout[this.scratch[0]][0]), baseLayout[this.scratch[0]][1], baseLayout[this.scratch[0]][2], baseLayout[this.scratch[0]][3], baseLayout[this.scratch[0]][4], 0, baseLayout[this.scratch[0]][5] + x, baseLayout[this.scratch[0]][6] + this.boardPos[0], 20);
  }

  /**
   * After a miss, the board alternates each half second between original and altered, and the red
   * marker appears only with the altered version. After a hit, the altered board stays and no
   * marker is drawn, only a single spark burst.
   */
  private void drawTargets(Graphics paramGraphics, int x)
  {
    if (!this.hit) {
      if (this.elapsedMs % 1000L > 500L) {
        drawBoard(paramGraphics, this.boardPos[3], false);
        return;
      }
      drawBoard(paramGraphics, this.boardPos[3], true);
    }
    else {
      drawBoard(paramGraphics, this.boardPos[3], true);
    }

    // Finds the offered hole that is the changed slot; phase 2 placed that slot within the first
    // slotCount entries.
    for (this.scratch[0] = 0; this.scratch[0] < this.slotCount; this.scratch[0] += 1)
      if (this.order[this.scratch[0]] == this.change[0]) {
        this.scratch[1] = (x + holePositions[this.order[this.scratch[0]]][0]);
        this.scratch[2] = (holePositions[this.order[this.scratch[0]]][1] + this.boardPos[0]);
        // The sparks around the chosen hole start only once after a hit.
        if (this.sparksPending) {
          this.engine.spawnParticles(this.scratch[1] - 5, this.scratch[2] - 5, 10, 10, false);
          this.sparksPending = false;
        }
        if (this.hit)
          return;
        paramGraphics.setColor(255, 0, 0);
        paramGraphics.drawArc(this.scratch[1] - 5, this.scratch[2] - 5, 10, 10, 0, 360);
        // Same rule as the phase 2 labels: circles ending left of x 120 get their leader on the
        // left.
        if (this.scratch[1] + 5 < 120)
          paramGraphics.drawLine(this.scratch[1] - 5, this.scratch[2], this.scratch[1] - 5 - 30, this.scratch[2]);
        else
          paramGraphics.drawLine(this.scratch[1] + 5, this.scratch[2], this.scratch[1] + 5 + 30, this.scratch[2]);
      }
  }

  /**
   * Applies any pending transition first, running that phase's one-time setup, and then advances
   * the current phase's timer. Phase 0 moves straight to 1, phase 1 ends when stageDuration
   * elapses, phase 3 after 2 s, and phase 4 when the banner finishes.
   */
  public final void update(long delta)
  {
    if (this.nextState != -1) {
      this.state = this.nextState;
      this.nextState = -1;
      switch (this.state)
      {
      default:
        break;
      case 0:
        if (this.startLevel == 1)
          setStage(10);
        else
          setStage(0);
        this.score = 0;
        this.engine.loadImage(GameCanvas.IMG_CHRONO);
        this.engine.loadImage(GameCanvas.IMG_DIFF_COACH);
        this.engine.loadImage(GameCanvas.IMG_DIFF_BODYPARTS);
        this.engine.loadImage(GameCanvas.IMG_DIFF_OBJETSGRIS);
        this.engine.loadImage(GameCanvas.IMG_DIFF_CHEVEUX);
        this.engine.loadImage(GameCanvas.IMG_DIFF_POMME);
        this.engine.loadImage(GameCanvas.IMG_DIFF_BOULE);
        this.engine.loadImage(GameCanvas.IMG_DIFF_TATOUAGE);
        this.engine.loadImage(GameCanvas.IMG_OBJETS);
        this.engine.loadImage(GameCanvas.IMG_TYPO_YELLOW);
        // The raw coach image stays in images[0] as the source for recolors 1 to 4 and is replaced
        // by its own recolor last. Recoloring entry 0 first would feed already recolored pixels to
        // the others.
        this.images[0] = this.engine.getImage(GameCanvas.IMG_DIFF_COACH);
        this.engine.unloadImage(GameCanvas.IMG_DIFF_COACH);
        this.images[1] = this.engine.recolor(this.images[0], colors, palettes[1]);
        this.images[2] = this.engine.recolor(this.images[0], colors, palettes[2]);
        this.images[3] = this.engine.recolor(this.images[0], colors, palettes[3]);
        this.images[4] = this.engine.recolor(this.images[0], colors, palettes[4]);
        this.images[0] = this.engine.recolor(this.images[0], colors, palettes[0]);
        // 18 entries, matching the rows of tileSlots and holePositions and the length of order.
        this.tileStates = new byte[tileSlots.length];
        this.engine.initBounds();
        // Layout offsets, with a base of 56 x 159: boardPos[0] = (320 - 159) / 2 = 80 centers the
        // board vertically. boardPos[3] = 120 - 28 = 92 centers it on x = 120. boardPos[1] = 42 and
        // boardPos[2] = 142 place the two boards side by side.
        this.boardPos[0] = ((320 - baseLayout[0][4]) / 2);
        this.boardPos[1] = (98 - baseLayout[0][3]);
        this.boardPos[2] = 142;
        this.boardPos[3] = (120 - baseLayout[0][3] / 2);
        this.nextState = 1;
        break;
      case 1:
        this.needsStatusRedraw = true;
        this.elapsedMs = 0L;
        for (this.scratch[0] = 1; this.scratch[0] < this.tileStates.length; this.scratch[0] += 1) {
          this.tileStates[this.scratch[0]] = -1;
          // Only slots up to maxSlot[slotRange] may be shown, each with a 1 in 4 chance.
          // For slot range 0 these are slots 1..4. All other slots stay -1, which means hidden.
          if ((this.scratch[0] <= maxSlot[this.slotRange]) && ((GameUtil.random.nextInt() & 2147483647) % 4 == 0))
            if (tileSlots[this.scratch[0]].length > 1)
              this.tileStates[this.scratch[0]] = (byte)((GameUtil.random.nextInt() & 2147483647) % tileSlots[this.scratch[0]].length);
            else
              this.tileStates[this.scratch[0]] = 0;
        }
        this.tileStates[0] = (byte)((GameUtil.random.nextInt() & 2147483647) % tileSlots[0].length);
        // The changed slot is picked from 0..maxSlot[slotRange]. Only those slots can be
        // filled in state 1, and slot 0 is always filled.
        this.change[0] = (byte)((GameUtil.random.nextInt() & 2147483647) % (maxSlot[this.slotRange] + 1));
        // Keeps the changed slot's current state so the loop below can reject it. For slot 3, with
        // three variants, change[1] ranges over -1..2, where -1 removes the tile; a single-variant
        // slot therefore flips between shown (0) and hidden (-1).
        this.scratch[0] = this.tileStates[this.change[0]];
        // pick a replacement that differs from the tile currently shown
        do if (this.change[0] != 0)
            this.change[1] = (byte)(-1 + (GameUtil.random.nextInt() & 2147483647) % (tileSlots[this.change[0]].length + 1));
          else
            this.change[1] = (byte)((GameUtil.random.nextInt() & 2147483647) % tileSlots[this.change[0]].length);
        while (this.scratch[0] == this.change[1]);

        // The loop sound started here keeps playing through phase 2 until an answer or a pause
        // stops it.
        startLoopSound();
        break;
      case 2:
        this.needsStatusRedraw = true;
        this.needsRedraw = true;
        this.elapsedMs = 0L;
        // Fills order with 0..17, then swaps each position with a randomly chosen one.
        for (this.scratch[0] = 0; this.scratch[0] < this.order.length; this.scratch[0] += 1)
          this.order[this.scratch[0]] = this.scratch[0];
        for (this.scratch[0] = 0; this.scratch[0] < this.order.length; this.scratch[0] += 1) {
          this.scratch[2] = ((GameUtil.random.nextInt() & 2147483647) % this.order.length);
          this.scratch[1] = this.order[this.scratch[0]];
          this.order[this.scratch[0]] = this.order[this.scratch[2]];
          this.order[this.scratch[2]] = this.scratch[1];
        }
        // make sure the changed tile is among the offered slots
        for (this.scratch[0] = 0; this.scratch[0] < this.order.length; this.scratch[0] += 1) {
          if ((this.order[this.scratch[0]] != this.change[0]) || (this.scratch[0] < this.slotCount))
            continue;
          // Writes the changed slot into a random offered position, then ends the loop by pushing
          // the index past the end.
          this.order[((GameUtil.random.nextInt() & 2147483647) % this.slotCount)] = this.change[0];
          this.scratch[0] = this.order.length;
        }

        // Bubble-sorts the offered holes by y so that numbers 1 to slotCount run from top to
        // bottom; keys 2, 4, 8 and 16 then pick numbers 1 to 4.
        this.swapped = true;
        while (this.swapped) {
          this.swapped = false;
          for (this.scratch[0] = 0; this.scratch[0] < this.slotCount - 1; this.scratch[0] += 1)
            if (holePositions[this.order[this.scratch[0] + 1]][1] < holePositions[this.order[this.scratch[0]]][1]) {
              this.scratch[2] = this.order[(this.scratch[0] + 1)];
              this.order[(this.scratch[0] + 1)] = this.order[this.scratch[0]];
              this.order[this.scratch[0]] = this.scratch[2];
              this.swapped = true;
            }
        }
        break;
      case 3:
        this.elapsedMs = 0L;
        break;
      case 4:
        GameUtil.playSound(32771, 1);
        this.elapsedMs = 0L;
        this.needsHudRedraw = true;
        break;
      case 5:
        // Saves the series score together with startLevel, then returns to menu music.
        this.engine.record(10, (byte)this.score, this.startLevel);
        stopEffects();
        GameCanvas.playMenuMusic();
      }
    }

    // Once a pause has been requested and screen 28 (the pause menu) is no longer shown, the looping
    // sound is restarted for states 1 and 2.
    if ((this.pauseRequested) && (GameUtil.currentScreen != 28)) {
      startLoopSound();
      this.pauseRequested = false;
    }
    switch (this.state)
    {
    default:
      break;
    case 1:
      this.elapsedMs += delta;
      // Phase 1 ends on the first tick whose total reaches the memorize time.
      if (this.elapsedMs >= this.stageDuration) {
        this.nextState = 2;
      }break;
    case 2:
      // The answer clock stops once it reaches the last bonusSeconds entry (5 s). This keeps
      // elapsedMs bounded while no key is pressed.
      if (this.elapsedMs / 1000L < bonusSeconds[(bonusSeconds.length - 1)])
        this.elapsedMs += delta;
      break;
    case 3:
      // Shows the result for 2 s, then goes to the score screen after the last round of either
      // series and to the banner otherwise. Example: stage 9 in series 0 gives 9 + 1 == 10.
      if (this.elapsedMs < 2000L) {
        this.elapsedMs += delta;
      } else if ((this.stage + 1 == 10) || (this.stage + 1 == 20))
        this.nextState = 5;
      else
        this.nextState = 4;
      break;
    case 4:
      // stage advances every round but paramIndex only after a hit, then setStage reloads the
      // timing and slot values before phase 1 restarts.
      if (this.engine.advanceBanner(delta)) {
        if (this.hit) {
          this.paramIndex += 1;
        }
        this.stage += 1;
        setStage(this.stage);
        this.nextState = 1;
      }

      break;
    case 5:
      this.engine.advanceCoach(delta);
    }
  }

  /**
   * In phase 2, keys 2, 4, 8 and 16 choose the first to fourth numbered hole, and in phase 5 keys
   * go to the engine together with the score. Other phases react only to the pause key.
   */
  public final void handleKey(int keyCode)
  {
    // Key 8192 stops all sounds, opens the pause menu and forces a full repaint, except on the score
    // screen, which handles its own keys.
    if ((keyCode == 8192) && (this.state != 5)) {
      stopEffects();
      GameUtil.showPauseMenu();
      this.engine.dirty = true;
      this.pauseRequested = true;
      return;
    }
    switch (this.state)
    {
    case 2:
      switch (keyCode) { case 2:
        chooseSlot(0);
        break;
      case 4:
        chooseSlot(1);
        break;
      case 8:
        chooseSlot(2);
        break;
      case 16:
        chooseSlot(3);
      }break;
    case 5:
      this.engine.onKeyPress(keyCode, this.score, 0, this.startLevel);
    }
  }

  private void setStage(int newStage) {
    this.stage = newStage;
    // Only the scene's first call gets here, fixing paramIndex to the starting stage, 0 or 10.
    if (this.paramIndex == -1) {
      this.paramIndex = this.stage;
    }
    // The difficulty row is picked by paramIndex, not stage. paramIndex starts at the first stage
    // and grows only after a hit, so wrong answers keep the current timing and slot count. The 20
    // rows cover stages 0..19.
    this.stageDuration = (short)(levelParams[this.paramIndex][0] * 1000);
    this.slotCount = levelParams[this.paramIndex][1];
    this.slotRange = levelParams[this.paramIndex][2];
  }

  /**
   * Ignores a choice beyond the offered holes, such as the fourth key when slotCount is 3.
   * Otherwise it stops sounds, scores the answer and queues phase 3.
   */
  private void chooseSlot(int choice) {
    if (choice >= this.slotCount) return;
    stopEffects();
    if (this.order[choice] == this.change[0]) {
      GameUtil.playSound(32769, 1);
      this.hit = true;
      this.score += 5;
      this.sparksPending = true;
      // faster answers earn a larger bonus
      for (this.scratch[0] = 0; this.scratch[0] < bonusSeconds.length; this.scratch[0] += 1)
        if (this.elapsedMs / 1000L <= bonusSeconds[this.scratch[0]]) {
          this.score += bonusSeconds.length - this.scratch[0];
          break;
        }
    } else {
      GameUtil.play(32770);
      this.hit = false;
    }
    this.nextState = 3;
  }

  /**
   * Drops the scene's arrays and unloads each image that phase 0 loaded, except the coach image,
   * which phase 0 had already unloaded. paint and update use these arrays, so this belongs after
   * their last call.
   */
  public final void release()
  {
    this.scratch = null;
    this.currentSprites = null;
    this.boardPos = null;
    this.tileStates = null;
    this.change = null;
    this.order = null;
    this.engine.unloadImage(GameCanvas.IMG_CHRONO);
    this.engine.unloadImage(GameCanvas.IMG_DIFF_BODYPARTS);
    this.engine.unloadImage(GameCanvas.IMG_DIFF_OBJETSGRIS);
    this.engine.unloadImage(GameCanvas.IMG_DIFF_CHEVEUX);
    this.engine.unloadImage(GameCanvas.IMG_DIFF_POMME);
    this.engine.unloadImage(GameCanvas.IMG_DIFF_BOULE);
    this.engine.unloadImage(GameCanvas.IMG_DIFF_TATOUAGE);
    this.engine.unloadImage(GameCanvas.IMG_OBJETS);
    this.engine.unloadImage(GameCanvas.IMG_TYPO_YELLOW);
    this.images[0] = null;
    this.images[1] = null;
    this.images[2] = null;
    this.images[3] = null;
    this.images[4] = null;
    this.images = null;
  }

  /**
   * Plays sound 32773 with a count of -1, only in phases 1 and 2. It is also called when the pause
   * menu closes, to resume that sound.
   */
  private void startLoopSound() {
    switch (this.state)
    {
    case 1:
    case 2:
      GameUtil.playSound(32773, -1);
      break;
    default:
      break;
    }
  }

  /**
   * Stops the loop, hit, miss and banner sounds if one of them is current. It runs on each answer,
   * on pause and on entering the score screen.
   */
  private static void stopEffects()
  {
    GameUtil.stopIfCurrent(32773);
    GameUtil.stopIfCurrent(32769);
    GameUtil.stopIfCurrent(32770);
    GameUtil.stopIfCurrent(32771);
  }
}
