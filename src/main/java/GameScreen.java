/*
 * A timed reaction minigame in which a target tile is shown first, then tiles from a set of ten
 * flash one at a time at random spots, and the player presses a key when the target appears.
 * Writing nextPhase requests a phase change. The next update call applies it, runs that phase's
 * entry setup and then advances the phase's timer; paint draws nothing while a change is still
 * pending. handleKey compares the shown tile with target and moves to judging, after which update
 * goes to the next-level banner or, after the fifth level, to the world result. startStage reads
 * one stageTable row to set the tile range, matching rule, shuffling and speed, and painting and
 * stage setup share the scratch array for temporaries.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
  /**
   * Levels are numbered globally: world 1 uses levels 0..4 and world 2 uses 5..9, so level - world
   * * LEVEL_COUNT is the level within the world.
   */
  private static final int WORLD_1 = 0;

  private static final int WORLD_2 = 1;

  private static final int PHASE_READY = 0;

  private static final int PHASE_COUNTDOWN = 1;

  private static final int PHASE_WATCH = 2;

  private static final int PHASE_PLAYING = 4;

  private static final int PHASE_JUDGE = 5;

  private static final int PHASE_NEXT_LEVEL = 6;

  private static final int PHASE_WORLD_CLEAR = 7;

  private static final int LEVEL_COUNT = 5;

  private static final int WARNING_ROW = 3;

  /**
   * Time per flashed tile, indexed by durationIndex and in the same units as the dt passed to
   * update.
   */
  private static final int[] tileTimes = { 900, 750 };

  /**
   * Each row is {x, y, width, height} in the bar image: row 0 is the 5x27 end cap and row 1 is the
   * 11x27 middle piece that paintBar repeats.
   */
  private static final int[][] buttonRects = { { 0, 0, 5, 27 }, { 6, 0, 11, 27 } };

  /**
   * Inclusive low and high tile offsets for each mode; startStage picks the target inside the
   * range of the stage's mode.
   */
  private static final byte[][] colorRanges = { { 0, 2 }, { 3, 5 }, { 6, 7 }, { 8, 9 }, { 10, 17 } };

  private static final short[] tileBase = { 271, 289 };

  /**
   * BTN_X + BTN_W / 2 = 75 + 45 = 120 = TILE_CENTER, and SIGN_X is half of BTN_W, so pos[X] -
   * SIGN_X is the left edge of a bar centred on pos[X].
   */
  private static final int BTN_X = 75;

  private static final int BTN_W = 90;

  private static final int TILE_CENTER = 120;

  private static final int SIGN_X = 45;

  private static final int POINTS_PER_HIT = 8;

  private static final short EARLY_BONUS_MAX = 2;

  // color range, tile set, match type, shuffle flag and duration index per stage
  private static final byte[][] stageTable = { { 4, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0 }, { 2, 0, 0, 1, 0 }, { 1, 0, 1, 0, 0 }, { 0, 0, 1, 1, 0 }, { 4, 1, 0, 0, 1 }, { 3, 1, 0, 0, 1 }, { 2, 1, 0, 1, 1 }, { 1, 1, 1, 0, 1 }, { 0, 1, 1, 1, 1 } };

  /**
   * With this match type the filler tiles avoid the whole colour range of the mode; any other
   * value only keeps them off the target offset itself.
   */
  private static final byte MATCH_SKIP_RANGE = 0;

  private static final byte SHUFFLE_ON = 1;

  private GameCanvas view;

  /**
   * -1 in phase or nextPhase means none; nextPhase is applied by the next update call.
   */
  private int phase = -1;

  private int nextPhase = -1;

  /**
   * Shared scratch slots. The SCRATCH_* slots have no fixed meaning, so read
   * each use locally.
   */
  private int[] scratch = new int[4];

  private static final int SCRATCH_A = 0;

  private static final int SCRATCH_B = 1;

  private static final int SCRATCH_C = 2;

  private static final int SCRATCH_D = 3;

  private int world = WORLD_1;

  private int level = 0;

  /**
   * Set to the starting level by the first startStage, then raised only after a hit, so after a
   * miss the next level reuses the same stageTable row.
   */
  private int stageIndex = -1;

  private boolean pauseFlag = false;

  private long elapsed = 0;

  private boolean hit;

  private boolean flashPending;

  private short earlyBonus;

  private short target;

  /**
   * -1 until the first tile flashes in PLAYING; handleKey ignores presses until then.
   */
  private short index;

  /**
   * Ten encoded tile ids, of which exactly one equals target once startStage has finished.
   */
  private short[] tiles = new short[10];

  private short[] pos = new short[2];

  private long tileDuration;

  private byte mode;

  private byte tileSet;

  private byte matchType;

  private byte shuffleFlag;

  private byte durationIndex;

  private static final int X = 0;

  private static final int Y = 1;

  private boolean redraw = false;

  private boolean redrawPending = false;

  private boolean softKeyBarPending = false;

  private int score = 0;

  /**
   * Queuing PHASE_READY makes the first update load resources and pick the first stage.
   */
  public GameScreen(GameCanvas v, int w) {
    view = v;
    nextPhase = PHASE_READY;
    world = w;
    GameUtil.stopSound();
  }

  public final void paint(Graphics g) {
    if (nextPhase != -1) {
      return;
    }
    // A set view.dirty forces a full repaint of the HUD and a floor redraw on the next PLAYING
    // frame.
    if (view.dirty) {
      GameCanvas.clipFull(g);
      paintHud(g);
      redraw = true;
      view.dirty = false;
    }
    if (redrawPending) {
      paintHud(g);
      redrawPending = false;
    }
    if (softKeyBarPending) {
      paintSoftKeyBar(g);
      softKeyBarPending = false;
    }
    switch (phase) {
      case PHASE_COUNTDOWN: {
        view.drawFloor(g);
        if (!view.isBannerSlidingIn()) {
          paintContent(g);
        }
        paintBanner(g, true);
        paintCounter(g);
        break;
      }
      case PHASE_WATCH: {
        view.drawFloor(g);
        paintContent(g);
        paintCounter(g);
        // Ring row: at elapsed 0 it is min(15, 14) - 2 = 12, and at 2999 it is 0 - 2 = -2; it
        // falls to WARNING_ROW once elapsed passes 1800, and from then it shows only in the first
        // 250 of each 500.
        scratch[SCRATCH_A] = (int) (Math.min((3000L - elapsed) * 15 / 3000L, 14) - 2);
        // blink the ring once it drops to the warning range
        if ((scratch[SCRATCH_A] > WARNING_ROW) || (scratch[SCRATCH_A] <= WARNING_ROW && (elapsed % 500 < 250))) {
          view.drawChrono(g, scratch[SCRATCH_A], view.getBound(0) + 10);
        }
        break;
      }
      // Phase 3 follows WATCH and passes to PLAYING when advanceBanner reports done; unlike
      // COUNTDOWN it draws the content only while the banner is sliding in.
      case 3: {
        view.drawFloor(g);
        if (view.isBannerSlidingIn()) {
          paintContent(g);
        }
        paintBanner(g, false);
        paintCounter(g);
        break;
      }
      case PHASE_PLAYING: {
        // The floor is redrawn only when a new tile appears, which erases the previous tile once
        // per tile.
        if (redraw) {
          view.drawFloor(g);
          redraw = false;
        }
        paintContent(g);
        break;
      }
      case PHASE_JUDGE: {
        view.drawFloor(g);
        paintContent(g);
        break;
      }
      case PHASE_NEXT_LEVEL: {
        view.drawFloor(g);
        // level is still the finished level here, so this is one more than the counter: level 6 in
        // world 2 shows counter 2 and banner 3.
        view.drawBanner(g, level - world * LEVEL_COUNT + 2);
        paintCounter(g);
        break;
      }
      case PHASE_WORLD_CLEAR: {
        view.drawResult(g, score);
      }
      case PHASE_READY:
      default: {
        break;
      }
    }
  }

  private void paintHud(Graphics g) {
    paintSoftKeyBar(g);
    paintCounter(g);
  }

  private void paintSoftKeyBar(Graphics g) {
    view.drawSoftKeys(g, false, true, -1, 4, true);
  }

  private void paintCounter(Graphics g) {
    view.drawHeader(g, String.valueOf(level - world * LEVEL_COUNT + 1) + "/" + LEVEL_COUNT, 180, false);
  }

  private void paintBanner(Graphics g, boolean ready) {
    if (ready) {
      view.drawTextBanner(g, 134);
    } else {
      view.drawTextBanner(g, 136);
    }
  }

  private void paintContent(Graphics g) {
    GameUtil.selectFont(4);
    switch (phase) {
      case PHASE_COUNTDOWN:
      case PHASE_WATCH:
      case 3:
        // (320 - 27) / 2 = 146 is the bar top, and the tile is drawn at 146 + 13 = 159, the bar's
        // middle.
        scratch[SCRATCH_B] = (320 - buttonRects[0][3]) / 2;
        paintBar(g, BTN_X, scratch[SCRATCH_B], GameCanvas.IMG_CASE);
        GameUtil.drawEncoded(g, target, TILE_CENTER, scratch[SCRATCH_B] + buttonRects[0][3] / 2, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case PHASE_PLAYING: {
        if (index != -1) {
          paintBar(g, pos[X] - SIGN_X, pos[Y] - buttonRects[0][3] / 2, GameCanvas.IMG_CASE);
          GameUtil.drawEncoded(g, tiles[index], pos[X], pos[Y], Graphics.VCENTER | Graphics.HCENTER);
        }
        break;
      }
      case PHASE_JUDGE:
      case PHASE_NEXT_LEVEL: {
        if (hit) {
          paintBar(g, pos[X] - SIGN_X, pos[Y] - buttonRects[0][3] / 2, GameCanvas.IMG_CASE2);
          GameUtil.drawEncoded(g, target, pos[X], pos[Y], Graphics.VCENTER | Graphics.HCENTER);
          if (flashPending) {
            // Cleared right after use so that particles spawn once per hit, not on every repaint.
            view.spawnParticles(pos[X] - SIGN_X, pos[Y] - buttonRects[0][3] / 2, BTN_W, buttonRects[0][3], true);
            flashPending = false;
          }
        } else {
          paintBar(g, pos[X] - SIGN_X, pos[Y] - buttonRects[0][3] / 2, GameCanvas.IMG_CASEROUGE);
          GameUtil.drawEncoded(g, tiles[index], pos[X], pos[Y], Graphics.VCENTER | Graphics.HCENTER);
          // on a miss the correct tile blinks in the middle of the field
          if (elapsed % 1000 < 500) {
            GameCanvas.clipFull(g);
            // The blinking copy is centred vertically in the play area, in the same column as the
            // bar before play.
            paintBar(g, BTN_X, view.getBound(0) + view.getAreaHeight() / 2 - buttonRects[0][3] / 2, GameCanvas.IMG_CASE2);
            GameUtil.drawEncoded(g, target, TILE_CENTER, view.getBound(0) + view.getAreaHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
          }
        }
        break;
      }
      case PHASE_READY:
      default: {
        break;
      }
    }
    GameCanvas.clipFull(g);
  }

  // draws a bar of fixed width: left cap, repeated middle, mirrored right cap
  private void paintBar(Graphics g, int x, int y, int part) {
    int end = x + BTN_W;
    // For x = 75: end is 165 and the right cap starts at 160. Middle pieces go at 80, 91, ...,
    // 157, and the last one is cut to a width of 160 - 157 = 3.
    scratch[SCRATCH_C] = end - buttonRects[0][2];
    GameCanvas.drawSprite(g, view.getImage(part), buttonRects[0][X], buttonRects[0][Y], buttonRects[0][2], buttonRects[0][3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    x += buttonRects[0][2];
    while (x < scratch[SCRATCH_C]) {
      if (x + buttonRects[1][2] > scratch[SCRATCH_C]) {
        GameCanvas.drawSprite(g, view.getImage(part), buttonRects[1][X], buttonRects[1][Y], scratch[SCRATCH_C] - x, buttonRects[1][3], 0, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        GameCanvas.drawSprite(g, view.getImage(part), buttonRects[1][X], buttonRects[1][Y], buttonRects[1][2], buttonRects[1][3], 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      x += buttonRects[1][2];
    }
    end = scratch[SCRATCH_C];
    GameCanvas.drawSprite(g, view.getImage(part), buttonRects[0][X], buttonRects[0][Y], buttonRects[0][2], buttonRects[0][3], 2, end, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void update(long dt) {
    if (nextPhase != -1) {
      phase = nextPhase;
      nextPhase = -1;
      switch (phase) {
        case PHASE_READY: {
          if (world == WORLD_2) {
            startStage(LEVEL_COUNT);
          } else {
            startStage(0);
          }
          score = 0;
          view.loadImage(GameCanvas.IMG_CHRONO);
          view.loadImage(GameCanvas.IMG_CASE);
          view.loadImage(GameCanvas.IMG_CASE2);
          view.loadImage(GameCanvas.IMG_CASEROUGE);
          GameUtil.loadPack(3);
          view.initBounds();
          // READY queues COUNTDOWN right away, so it lasts a single update.
          nextPhase = PHASE_COUNTDOWN;
          break;
        }
        case PHASE_COUNTDOWN:
        case 3: {
          redrawPending = true;
          elapsed = 0;
          cancelSounds();
          break;
        }
        case PHASE_WATCH: {
          redrawPending = true;
          elapsed = 0;
          startLoopSound();
          break;
        }
        case PHASE_PLAYING: {
          redraw = true;
          redrawPending = true;
          earlyBonus = EARLY_BONUS_MAX;
          elapsed = 0;
          index = -1;
          break;
        }
        case PHASE_JUDGE: {
          redrawPending = true;
          elapsed = 0;
          break;
        }
        case PHASE_NEXT_LEVEL: {
          GameUtil.playSound(32771, 1);
          softKeyBarPending = true;
          elapsed = 0;
          break;
        }
        case PHASE_WORLD_CLEAR: {
          // Each world holds at most five hits worth at most 10 each, so the doubled score is at
          // most 100 and fits the byte cast.
          score <<= 1;
          view.record(15, (byte) score, world);
          cancelSounds();
          GameCanvas.playMenuMusic();
          break;
        }
      }
    }
    // Once the pause menu screen is gone the loop sound restarts, but startLoopSound plays it only
    // in WATCH.
    if (pauseFlag && GameUtil.currentScreen != 28) {
      startLoopSound();
      pauseFlag = false;
    }
    switch (phase) {
      case PHASE_COUNTDOWN:
      case 3: {
        if (view.advanceBanner(dt)) {
          nextPhase = phase + 1;
        }
        break;
      }
      case PHASE_WATCH: {
        elapsed += dt;
        if (elapsed >= 3000L) {
          nextPhase = 3;
        }
        break;
      }
      case PHASE_PLAYING: {
        elapsed += dt;
        if (elapsed >= tileDuration) {
          redraw = true;
          elapsed -= tileDuration;
          index++;
          // X lies in 45..195, so the 90-wide bar spans 0..150 on the left and 90..240 on the
          // right; Y keeps the 27-high bar inside the area below getBound(0).
          pos[X] = (short) (SIGN_X + (GameUtil.random.nextInt() & 0x7fffffff) % 151);
          pos[Y] = (short) (view.getBound(0) + buttonRects[0][3] / 2 + (GameUtil.random.nextInt() & 0x7fffffff) % (view.getAreaHeight() - (buttonRects[0][3] / 2) - (buttonRects[0][3] / 2) + 1));
          // after each round of ten tiles speed up and lower the bonus
          if (index >= 10) {
            // Starting at 900 the passes give 800, 700, 600, 500 and then stay at the 450 floor;
            // starting at 750 they give 650, 550, 450 and then 375.
            tileDuration = Math.max(tileDuration - 100, tileTimes[durationIndex] / 2);
            // Each hit scores POINTS_PER_HIT + earlyBonus, which is 10, then 9, then 8 after each pass
            // of ten tiles.
            earlyBonus = (short) Math.max(earlyBonus - 1, 0);
            index = 0;
            if (shuffleFlag == SHUFFLE_ON) {
              shuffleTiles();
            }
          }
        }
        break;
      }
      case PHASE_JUDGE: {
        elapsed += dt;
        if (elapsed >= 2100L) {
          // Level 4 ends world 1 and level 9 ends world 2.
          if (level + 1 == LEVEL_COUNT || level + 1 == (WORLD_2 + 1) * LEVEL_COUNT) {
            nextPhase = PHASE_WORLD_CLEAR;
          } else {
            nextPhase = PHASE_NEXT_LEVEL;
          }
        }
        break;
      }
      case PHASE_NEXT_LEVEL: {
        if (view.advanceBanner(dt)) {
          if (hit) {
            stageIndex++;
          }
          // level advances whether or not the level was won, so each world always plays five
          // levels.
          startStage(++level);
          nextPhase = PHASE_COUNTDOWN;
        }
        break;
      }
      case PHASE_WORLD_CLEAR: {
        view.advanceCoach(dt);
        break;
      }
    }
  }

  public final void handleKey(int code) {
    // Key 8192 opens the pause menu in every phase except the result; dirty forces a full repaint
    // when play returns.
    if (code == 8192 && phase != PHASE_WORLD_CLEAR) {
      cancelSounds();
      GameUtil.showPauseMenu();
      view.dirty = true;
      pauseFlag = true;
    }
    switch (phase) {
      case PHASE_PLAYING: {
        switch (code) {
          case 32:
          case 16384: {
            // A single press ends the level either way, and presses before the first tile are
            // ignored.
            if (index > -1) {
              cancelSounds();
              if (tiles[index] == target) {
                GameUtil.playSound(32769, 1);
                hit = true;
                // In the first pass of ten tiles a hit earns 8 + 2 = 10.
                score += POINTS_PER_HIT + earlyBonus;
                flashPending = true;
                nextPhase = PHASE_JUDGE;
              } else {
                GameUtil.play(32770);
                hit = false;
                nextPhase = PHASE_JUDGE;
              }
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      case PHASE_WORLD_CLEAR: {
        view.onKeyPress(code, score, 0, world);
        break;
      }
      default:
        break;
    }
  }

  private void shuffleTiles() {
    // Swaps each slot with a random slot in 0..9. It overwrites scratch slots A to C, so callers
    // must not hold values there across the call.
    for (scratch[SCRATCH_A] = 0; scratch[SCRATCH_A] < 10; scratch[SCRATCH_A]++) {
      scratch[SCRATCH_B] = (GameUtil.random.nextInt() & 0x7fffffff) % 10;
      scratch[SCRATCH_C] = tiles[scratch[SCRATCH_A]];
      tiles[scratch[SCRATCH_A]] = tiles[scratch[SCRATCH_B]];
      tiles[scratch[SCRATCH_B]] = (short) scratch[SCRATCH_C];
    }
  }

  private void startStage(int s) {
    level = s;
    if (stageIndex == -1) {
      stageIndex = level;
    }
    mode = stageTable[stageIndex][0];
    tileSet = stageTable[stageIndex][1];
    matchType = stageTable[stageIndex][2];
    shuffleFlag = stageTable[stageIndex][3];
    durationIndex = stageTable[stageIndex][4];
    tileDuration = tileTimes[durationIndex];
    // Offset chosen in the inclusive range of the mode, for example 10..17 for mode 4.
    target = (short) (colorRanges[mode][X] + (GameUtil.random.nextInt() & 0x7fffffff) % ((colorRanges[mode][1] - colorRanges[mode][0]) + 1));
    scratch[SCRATCH_C] = (GameUtil.random.nextInt() & 0x7fffffff) % 18;
    scratch[SCRATCH_B] = 0;
    // fill ten tiles that do not match the target, then put the target on a random slot
    for (scratch[SCRATCH_A] = 0; scratch[SCRATCH_A] < 10;) {
      // Candidates step through 18 distinct offsets from a random start. A range holds at most 8
      // offsets (10..17), so at least 10 pass and the loop ends with distinct fillers.
      scratch[SCRATCH_D] = (scratch[SCRATCH_C] + scratch[SCRATCH_B]) % 18;
      if ((matchType == MATCH_SKIP_RANGE ? scratch[SCRATCH_D] < colorRanges[mode][X] || scratch[SCRATCH_D] > colorRanges[mode][1] : scratch[SCRATCH_D] != target)) {
        tiles[scratch[SCRATCH_A]] = (short) (tileBase[tileSet] + scratch[SCRATCH_D]);
        scratch[SCRATCH_A]++;
      }
      scratch[SCRATCH_B]++;
    }
    // Encoding happens only after the filler comparisons, which need the raw offset.
    target = (short) (tileBase[tileSet] + target);
    shuffleTiles();
    // The fillers never equal the target, so this slot holds the only target among the ten.
    tiles[(GameUtil.random.nextInt() & 0x7fffffff) % 10] = target;
  }

  public final void stop() {
    // After stop, scratch, tiles and pos are null, so stop must be the last call on this screen.
    scratch = null;
    tiles = null;
    pos = null;
    view.unloadImage(GameCanvas.IMG_CHRONO);
    view.unloadImage(GameCanvas.IMG_CASE);
    view.unloadImage(GameCanvas.IMG_CASE2);
    view.unloadImage(GameCanvas.IMG_CASEROUGE);
    GameUtil.unloadPack(3);
  }

  private void startLoopSound() {
    switch (phase) {
      case PHASE_WATCH: {
        GameUtil.playSound(32773, -1);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Stops the watch loop, hit, miss and next-level sounds if one of them is playing.
   */
  private static void cancelSounds() {
    GameUtil.stopIfCurrent(32773);
    GameUtil.stopIfCurrent(32769);
    GameUtil.stopIfCurrent(32770);
    GameUtil.stopIfCurrent(32771);
  }
}
