import javax.microedition.lcdui.Graphics;

/**
 * Holds the sprites of one board and draws them for the current state. The sprite data lives in
 * one int[4][spriteCount] array whose rows are picked with the OFFSET_* constants.
 */
public final class SpriteBoard {
  static final int STATE_READY = 0;

  static final int STATE_WAITING = 1;

  static final int STATE_FIND = 2;

  static final int STATE_OPENING = 3;

  static final int STATE_FEEDBACK = 4;

  static final int STATE_RESULT = 5;

  GameCanvas view;

  int state = STATE_READY;

  private static final int STATUS_SHOWN = 0;

  private static final int STATUS_HIDDEN = 1;

  int spriteCount = 0;

  private int kind = 0;

  private int layout = 0;

  private int imageIndex = 0;

  private static final int KIND_FULL = 0;

  private static final int KIND_DIGITS = 1;

  private static final int KIND_HIGH = 2;

  // sprite count, kind range and image layout per level
  int[][] levelParams = { { 10, KIND_FULL, 0 }, { 10, KIND_DIGITS, 0 }, { 15, KIND_HIGH, 0 }, { 15, KIND_FULL, 0 }, { 10, KIND_FULL, 4 }, { 10, KIND_DIGITS, 2 }, { 15, KIND_HIGH, 2 }, { 15, KIND_FULL, 1 } };

  /**
   * Each row is {x, y, width, height} of one frame in the sprite strip. The row index is the
   * sprite kind, 0..15. KIND_DIGITS only uses rows 0..9 and KIND_HIGH only uses rows 10..15.
   */
  int[][] frameRects = { { 0, 0, 10, 16 }, { 10, 0, 6, 16 }, { 16, 0, 9, 16 }, { 25, 0, 9, 16 }, { 34, 0, 10, 16 }, { 44, 0, 9, 16 }, { 53, 0, 9, 16 }, { 62, 0, 10, 16 }, { 72, 0, 10, 16 }, { 82, 0, 10, 16 }, { 92, 0, 15, 19 }, { 107, 0, 20, 15 }, { 127, 0, 18, 15 }, { 145, 0, 15, 19 }, { 160, 0, 16, 15 }, { 176, 0, 26, 16 } };

  private static final int FRAME_X = 0;

  private static final int FRAME_Y = 1;

  private static final int FRAME_WIDTH = 2;

  private static final int FRAME_HEIGHT = 3;

  private static final int OFFSET_X = 0;

  private static final int OFFSET_Y = 1;

  private static final int OFFSET_KIND = 2;

  private static final int OFFSET_HIDDEN = 3;

  boolean keyChosen = false;

  int[][] sprites;

  int mode = 0;

  int round = 0;

  private static final int ROUNDS_PER_SERIES = 4;

  int levelRow = 0;

  long timer = 0;

  boolean answerCorrect = false;

  boolean spawnFlag;

  int selected = 0;

  int halfSize;

  boolean barsRunning = false;

  int result = 0;

  int foundCount = 0;

  int choice = -1;

  static void releaseSounds() {
    GameUtil.stopIfCurrent(32769);
    GameUtil.stopIfCurrent(32770);
    GameUtil.stopIfCurrent(32771);
  }

  public SpriteBoard(GameCanvas v, int md) {
    view = v;
    state = STATE_READY;
    mode = md;
    GameUtil.stopSound();
  }

  public final void paint(Graphics g) {
    switch (state) {
      case STATE_WAITING: {
        GameCanvas.clipFull(g);
        view.drawFloor(g);
        if (round > 0) {
          view.drawBanner(g, round + 1);
        }
        GameCanvas.clipFull(g);
        view.drawSoftKeys(g, false, true, -1, 4, true);
        view.drawHeader(g, String.valueOf(round + 1) + "/" + ROUNDS_PER_SERIES, 153, false);
        break;
      }

      case STATE_FIND:
      case STATE_FEEDBACK: {
        GameCanvas.clipFull(g);
        view.drawFloor(g);
        for (int i = 0; i < spriteCount; i++) {
          if (sprites[OFFSET_HIDDEN][i] == STATUS_SHOWN) {
            // in the feedback state after a wrong answer the selected sprite blinks
            if (state == STATE_FIND || answerCorrect || (state == STATE_FEEDBACK && ((timer % 1000 > 500) && i == selected || i != selected)) || barsRunning) {
              g.drawImage(view.getImage(GameCanvas.IMG_BIGWHITEBOX), sprites[OFFSET_X][i], sprites[OFFSET_Y][i], Graphics.VCENTER | Graphics.HCENTER);
              GameCanvas.drawSprite(g, view.getImage(imageIndex), frameRects[sprites[OFFSET_KIND][i]][FRAME_X], frameRects[sprites[OFFSET_KIND][i]][FRAME_Y], frameRects[sprites[OFFSET_KIND][i]][FRAME_WIDTH], frameRects[sprites[OFFSET_KIND][i]][FRAME_HEIGHT], 0, sprites[OFFSET_X][i], sprites[OFFSET_Y][i], Graphics.VCENTER | Graphics.HCENTER);
            }
          }
        }
        if (spawnFlag) {
          // Masking with 0x7fffffff clears the sign bit, so each % result is non-negative. That
          // gives x in 0..240, y between getBound(0) and getBound(1) inclusive, and an effect type
          // of 0..3.
          view.spawnParticle((GameUtil.random.nextInt() & 0x7fffffff) % 241, view.getBound(0) + (GameUtil.random.nextInt() & 0x7fffffff) % (view.getBound(1) - view.getBound(0) + 1), (byte) ((GameUtil.random.nextInt() & 0x7fffffff) % 4));
        }
        GameCanvas.clipFull(g);
        view.drawSoftKeys(g, false, true, -1, 4, true);
        view.drawHeader(g, String.valueOf(round + 1) + "/" + ROUNDS_PER_SERIES, 153, false);
        if (barsRunning) {
          view.drawTransitionBars(g);
        }
        break;
      }
      case STATE_OPENING: {
        GameCanvas.clipFull(g);
        view.drawFloor(g);
        for (int i = 0; i < spriteCount; i++) {
          if (sprites[OFFSET_HIDDEN][i] == STATUS_SHOWN) {
            g.drawImage(view.getImage(GameCanvas.IMG_BIGWHITEBOX), sprites[OFFSET_X][i], sprites[OFFSET_Y][i], Graphics.VCENTER | Graphics.HCENTER);
            GameCanvas.drawSprite(g, view.getImage(imageIndex), frameRects[sprites[OFFSET_KIND][i]][FRAME_X], frameRects[sprites[OFFSET_KIND][i]][FRAME_Y], frameRects[sprites[OFFSET_KIND][i]][FRAME_WIDTH], frameRects[sprites[OFFSET_KIND][i]][FRAME_HEIGHT], 0, sprites[OFFSET_X][i], sprites[OFFSET_Y][i], Graphics.VCENTER | Graphics.HCENTER);
          }
        }
        GameCanvas.clipFull(g);
        view.drawSoftKeys(g, false, true, -1, 4, true);
        view.drawHeader(g, String.valueOf(round + 1) + "/" + ROUNDS_PER_SERIES, 153, false);
        if (barsRunning) {
          view.drawTransitionBars(g);
        }
        break;
      }
      case STATE_RESULT: {
        view.drawResult(g, result);
        break;
      }
    }
  }

  /**
   * The argument must be a valid row of levelParams, 0..7. The whole sprite array is rebuilt, so
   * any state from the previous level is dropped.
   */
  final void initLevel(int i) {
    spriteCount = levelParams[i][0];
    kind = levelParams[i][1];
    layout = levelParams[i][2];

    if (sprites != null) {
      sprites = null;
    }
    sprites = new int[4][spriteCount];
    for (int n = 0; n < spriteCount; n++) {
      switch (kind) {
        case KIND_FULL: {
          // For example, 37 % 16 = 5, which picks frame row 5.
          sprites[OFFSET_KIND][n] = (GameUtil.random.nextInt() & 0x7fffffff) % 16;
          break;
        }

        case KIND_DIGITS: {
          sprites[OFFSET_KIND][n] = (GameUtil.random.nextInt() & 0x7fffffff) % 10;
          break;
        }

        case KIND_HIGH: {
          sprites[OFFSET_KIND][n] = (GameUtil.random.nextInt() & 0x7fffffff) % 6 + 10;
          break;
        }
      }

      // Only layouts 0, 1, 2 and 4 are matched. Any other value leaves imageIndex at its previous
      // value.
      switch (layout) {
        case 0: {
          imageIndex = GameCanvas.IMG_TYPO0;
          break;
        }
        case 1: {
          imageIndex = GameCanvas.IMG_TYPO;
          break;
        }
        case 2: {
          imageIndex = GameCanvas.IMG_TYPO2;
          break;
        }
        case 4: {
          imageIndex = GameCanvas.IMG_TYPO4;
          break;
        }
      }
      // pick positions until no sprite of the same kind overlaps
      boolean fits;
      do {
        fits = true;
        // The x range is 5 + w/2 up to 5 + w/2 + 230 - w, where w is the width of the symbol box.
        // For w = 40 that is 25..215, so the box keeps a 5 pixel margin inside the 240 pixel width.
        sprites[OFFSET_X][n] = 5 + (view.getImageWidth(GameCanvas.IMG_BIGWHITEBOX) >> 1) + (GameUtil.random.nextInt() & 0x7fffffff) % ((240 - view.getImageWidth(GameCanvas.IMG_BIGWHITEBOX) - 5 - 5) + 1);
        // y uses the same margins with the box height, shifted 34 down so sprites sit below the
        // top panel. The random span comes from 241 here rather than 240.
        sprites[OFFSET_Y][n] = 5 + (view.getImageHeight(GameCanvas.IMG_BIGWHITEBOX) >> 1) + 34 + (GameUtil.random.nextInt() & 0x7fffffff) % ((241 - view.getImageHeight(GameCanvas.IMG_BIGWHITEBOX) - 5 - 5) + 1);
        for (int j = 0; j < n; ++j) {
          // Two sprites clash only when they share a kind and their squares of side 2 * halfSize
          // overlap. Sprites of different kinds may overlap freely. The retry loop has no cap, so
          // the area must leave room for every sprite of one kind.
          if ((sprites[OFFSET_KIND][n] == sprites[OFFSET_KIND][j]) && (sprites[OFFSET_X][n] + halfSize > sprites[OFFSET_X][j] - halfSize) && (sprites[OFFSET_X][n] - halfSize < sprites[OFFSET_X][j] + halfSize) && (sprites[OFFSET_Y][n] + halfSize > sprites[OFFSET_Y][j] - halfSize) && (sprites[OFFSET_Y][n] - halfSize < sprites[OFFSET_Y][j] + halfSize)) {
            fits = false;
            break;
          }
        }
      } while (!fits);
      // Every sprite starts hidden. paint draws only sprites with STATUS_SHOWN, so nothing shows
      // until some other code changes the status.
      sprites[OFFSET_HIDDEN][n] = STATUS_HIDDEN;
    }
    // Reset the per-level counters last, after all sprites are placed.
    selected = 0;
    foundCount = 0;
    timer = 0;

    barsRunning = false;
  }
}
