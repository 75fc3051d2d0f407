/*
 * Runs a basketball shooting minigame on a 240-px-wide canvas as a state machine: update(delta)
 * advances it, render(g) draws it and handleKey(key) feeds it input. The states are 0 load and
 * layout, 1 player slides in, 2 aim cursor sweeps, 3 power bar swings, 4 ball flies and bounces, 5
 * round result mark, 6 next-round banner and 7 final result. The constructor, update and handleKey
 * request a state through pendingState. update switches to it on its next call and runs that
 * state's entry work, and render draws nothing while a switch is pending. The scratch array is
 * temporary storage shared by the draw and update steps, and the needsHud, needsStatus and
 * needsRedraw flags ask render to repaint the header, the soft keys or the digit counter.
 * release() drops the buffers and asks the canvas to unload the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoundScreen {
   /**
    * Assigned to heightSpeed when a shot is judged on target. It is a small upward value, so the
    * per-tick drop of 10 in update soon turns it into a fall through the net.
    */
   private static final short CLEAR_TARGET_YVAL = 3;
   private static final short[] hitScores = new short[]{4, 3, 2, 1};
   /**
    * Only the second entry is read. Star y offsets are spriteRects[2][3] plus a random value up to
    * 135 − 23, so they fall in 23..135 below the panel top.
    */
   private static final short[] yRange = new short[]{55, 135};
   /**
    * Star sprite source rects (x, y, w, h) in IMG_DANCE_STAR2, from smallest to largest. A star's
    * index counts down each tick, so a star spawned at index 2 is drawn 23×23, then 12×12, then
    * 8×9, and then its slot frees.
    */
   private static final short[][] spriteRects = new short[][]{{24, 12, 8, 9}, {23, 0, 12, 12}, {0, 0, 23, 23}};
   /**
    * Source x and y of the counter backdrop in the decor image, then the counter image width 32,
    * the half width 16 that is copied twice, and the height 15. Entry [1] also serves as the
    * counter's y offset on screen.
    */
   private static final short[] digitBox = new short[]{159, 2, 32, 16, 15};
   /**
    * Player body sprite width and height in IMG_BASKET_JOUEUR, then how far left of pivotX its
    * left edge sits. The height 111 also keeps the sprite clipped at the screen bottom and sets
    * the off-screen start and end positions.
    */
   private static final short[] playerBox = new short[]{76, 111, 55};
   /**
    * State 4 steps frameIndex up through these rows while the shot is out and back down once
    * swingStopped is set. Rows 1 and 2 are equal, so the pose holds for a tick on the way.
    */
   private static final short[][] swingFrames = new short[][]{
         {149, 0, 28, 63, 13, -38}, {76, 0, 46, 93, -13, -32},

         {76, 0, 46, 93, -13, -32}, {122, 0, 27, 93, -1, -33}
   };
   /**
    * Ball diameters per size index. The ball shrinks as flightTicks grows. ballSpriteX holds each
    * size's x in IMG_BASKET_BALLS, the running sum of the earlier widths (0, 37, 37 + 31).
    */
   private static final short[] ballSizes = new short[]{37, 31, 27};
   private static final short[] ballSpriteX = new short[]{0, 37, 68};
   /**
    * Offsets from originPos of up to four spare balls shown beside the player. drawLives mirrors
    * the x offsets when the player stands left of center.
    */
   private static final short[][] stackOffsets = new short[][]{
         {33, 160}, {44, 164}, {64, 159}, {85, 163}
   };
   private static final short[][] digitSegments = new short[][]{
         {0, 2, 3, 4, 5, 6}, {5, 6}, {0, 1, 2, 4, 5}, {0, 1, 2, 5, 6}, {1, 3, 5, 6},
         {0, 1, 2, 3, 6}, {0, 1, 2, 3, 4, 6}, {0, 5, 6}, {0, 1, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 5, 6}
   };
   /**
    * Segments 0–2 share one 9×2 horizontal source bar and are placed at y 0, 6 and 13. Segments
    * 3–6 use 2-px-wide vertical pieces at x 17 or 28.
    */
   private static final short[][] segmentRects = new short[][]{
         {0, 0, 9, 2, 19, 0}, {0, 0, 9, 2, 19, 6}, {0, 0, 9, 2, 19, 13},
         {10, 0, 2, 5, 17, 2}, {10, 5, 2, 6, 17, 7}, {10, 0, 2, 5, 28, 2},

         {10, 5, 2, 6, 28, 7}
   };
   /**
    * Top of the power scale. Power runs 0..MAX_POWER, and 50 is the center of the target window.
    */
   private static final short MAX_POWER = 100;
   /**
    * Half-width in px of the cursor sweep. setupRound also uses it as the spread of pivotX around
    * 120. Picked by roundConfig column 0.
    */
   private static final short[] swingRanges = new short[]{30, 60, 90};
   /**
    * Cursor speed factor, picked by roundConfig column 1. Each tick the cursor moves swingRange ×
    * swingStep / 100 px, e.g. 30 × 10 / 100 = 3 px, or 90 × 15 / 100 = 13 px.
    */
   private static final short[] speedSteps = new short[]{10, 12, 15};
   /**
    * x of the power bar and its gap above groundY. drawPowerBar anchors the bar bottom-left there
    * (anchor 36).
    */
   private static final short[] indicatorPos = new short[]{8, 9};
   /**
    * Two sets of gauge pieces from IMG_BASKET_JAUGE, one per bar image. Row 0 is the bar size,
    * 12×225. Rows 1 and 3 are 17-px fill tiles for outside and inside the target window, and rows
    * 2 and 4 are the 13-px caps that bound the window.
    */
   private static final short[][][] barSprites = new short[][][]{
         {{0, 0, 12, 225}, {0, 0, 10, 17}, {0, 18, 10, 13}, {0, 32, 10, 17},
               {0, 50, 10, 13}}, {{0, 0, 12, 225},
         {0, 63, 10, 17}, {0, 81, 10, 13}, {0, 95, 10, 17}, {0, 113, 10, 13}}
   };
   /**
    * Power acceleration, picked by roundConfig column 3. It is added to the power step each rising
    * tick and taken off each falling tick.
    */
   private static final short[] accelSteps = new short[]{1, 2, 3};
   /**
    * Allowed distance of power from 50 for an on-target shot, picked by roundConfig column 2. It
    * also sets the window drawn on the bar.
    */
   private static final short[] powerWindows = new short[]{25, 20, 15};
   /**
    * Also sets the floor line in state 4: the floor lies 124 − threshold × 3 / 2 px below the
    * launch height for the current size index.
    */
   private static final short[] sizeThresholds = new short[]{3, 6, 11};

   // per round: swing range index, swing step index, power window index, power step index, baskets, miss limit
   private static final byte[][] roundConfig = new byte[][]{
         {0, 0, 0, 0, 1, 4}, {0, 0, 0, 0, 2, 4}, {0, 0, 1, 1, 2, 3}, {1, 1, 1, 1, 3, 3},
         {1, 1, 2, 1, 4, 2}, {1, 0, 0, 0, 2, 3}, {1, 0, 1, 0, 2, 3}, {2, 1, 2, 1, 3, 2},
         {2, 1, 2, 2, 3, 2}, {2, 2, 2, 2, 4, 2}
   };
   /**
    * Canvas that supplies images, screen bounds, header, banner, result screen and score
    * recording.
    */
   private GameCanvas screen;
   /**
    * Current state 0..7. It is −1 until the first update applies pendingState.
    */
   private int state = -1;
   /**
    * Requested next state, or −1 when none. update applies it at its start, and render skips
    * drawing while it is set.
    */
   private int pendingState = -1;
   /**
    * Holds coordinates and loop counters within one method. Values do not carry from one method to
    * another, so any step may reuse any slot.
    */
   private int[] scratch = new int[4];
   /**
    * 0 or 1. Level 1 starts at roundIndex 5, so roundIndex − level × 5 is the 0-based round within
    * the level.
    */
   private int level = 0;
   private int roundIndex = 0;
   /**
    * Row of roundConfig. setupRound sets it to the first roundIndex (0 or 5), and it then rises by
    * one only after a bonus round, so a failed round replays the same settings under the next
    * round number.
    */
   private int difficulty = -1;
   /**
    * True when the round ended by making all its baskets. It selects the mark drawn in state 5 and
    * raises difficulty in state 6.
    */
   private boolean bonusRound = false;
   /**
    * Cycled by advanceTimer: with a 1000 ms period in state 3 it blinks the cursor, and with a 500
    * ms period after a basket it blinks the counter.
    */
   private long stateTimer = 0L;
   /**
    * Delay of state 5 in ms. render also uses countdown / 100, 10..0, to slide the result mark by
    * up to 10 px.
    */
   private long countdown = 0L;
   /**
    * Intro clock of state 1, capped at 2100 ms. drawBackground blinks the counter on its first 500
    * ms of each second.
    */
   private long elapsed;
   /**
    * Top-left of the play panel. With panelSize[0] = 240 the x is 0, and the y centers a panel of
    * at most 241 px in the canvas area.
    */
   private short[] originPos = new short[2];
   private short[] panelSize = new short[2];
   private short groundY;
   /**
    * Bottom edge of the player body sprite. The ball rests 102 px above it.
    */
   private short playerY;
   private boolean needsHud = false;
   private boolean needsStatus = false;
   private boolean needsRedraw = false;
   /**
    * Raw sum of hitScores. State 7 rescales it before recording.
    */
   private int score = 0;
   private boolean ballInFlight;
   private short swingRange;
   private short swingStep;
   private short powerLimit;
   private short powerStep;
   private byte missCount;
   private byte basketsLeft;
   /**
    * Current bar value 0..MAX_POWER while state 3 runs.
    */
   private short power;
   /**
    * Power used for the throw, and so the initial heightSpeed. It is snapped to 50 on an on-target
    * shot.
    */
   private short releasePower;
   /**
    * Pixel half-height of the target window on the 225-px bar, 225 × powerLimit / 100, e.g. 25
    * gives 56.
    */
   private short halfPowerWidth;
   /**
    * Cursor offset from the player, range −swingRange..swingRange. The cursor is drawn at pivotX −
    * swingX.
    */
   private short swingX;
   /**
    * True while swingX decreases, which moves the cursor right.
    */
   private boolean swingDirection;
   private boolean targetHit;
   private boolean basketMade;
   private boolean ballLost;
   /**
    * Set when the ball enters or hits the rim area. drawNet draws the net 1 px lower once and
    * clears it.
    */
   private boolean shakeNet = false;
   /**
    * Set for the tick that ends the round, to keep the next shot from being scheduled.
    */
   private boolean roundOver;
   /**
    * Amount added to or taken from power on the next tick. It grows by powerStep while rising and
    * shrinks while falling.
    */
   private short powerStepCur;
   private boolean powerRising;
   private short frameIndex;
   private boolean swingStopped;
   /**
    * Player x for the round. setupRound picks it at random in 120 ± swingRange.
    */
   private short pivotX;
   /**
    * Height of the floor strip below the decor, 275 − (panel top + decor height). It is drawn only
    * when positive.
    */
   private short floorStripHeight = 0;
   /**
    * Offscreen 32×15 image holding the basket counter. It is rebuilt only when needsRedraw is set.
    */
   private Image counterImage;
   private Graphics counterGraphics;
   /**
    * Power bar images built at each state 1 entry. [0] is drawn whole, and a bottom slice of [1]
    * is laid over it to show the power.
    */
   private Image[] barImages = new Image[2];
   private Graphics barGraphics;
   /**
    * Ten star rows of x, y and sprite index relative to originPos. An index of −1 marks a free
    * slot.
    */
   private int[][] stars;
   private short ballSizeIndex;
   private short flightTicks;
   /**
    * Ball x and y are stored ×100 for sub-pixel steps. ballY is the ground-plane position, and the
    * sprite is raised from it by ballHeight.
    */
   private int ballX;
   private int ballY;
   private int ballVx;
   private int ballVy;
   /**
    * Change of ballHeight per tick in state 4. It drops by 10 each airborne tick as gravity.
    */
   private int heightSpeed;
   /**
    * Height above the launch level. It is drawn as ballHeight / 10 × 5 px, so 200 gives a 100 px
    * lift, and it goes negative as the ball falls toward the floor.
    */
   private int ballHeight;

   public RoundScreen(GameCanvas screen, int level) {
      this.screen = screen;
      // Requests state 0, so the first update loads images and lays out the screen.
      this.pendingState = 0;
      this.level = level;
      GameUtil.stopSound();
   }

   public final void render(Graphics g) {
      if (this.pendingState == -1) {
         // dirty is set by handleKey after the pause menu. Resetting the clip and repainting the
         // header restores the whole screen.
         if (this.screen.dirty) {
            GameCanvas.clipFull(g);
            this.drawHud(g);
            this.screen.dirty = false;
         }

         if (this.needsHud) {
            this.drawHud(g);
            this.needsHud = false;
         }

         if (this.needsStatus) {
            this.drawStatusBar(g);
            this.needsStatus = false;
         }

         // Each state repaints back to front: background, spare balls, ball, optional net, player,
         // then the state's overlays and the header.
         switch (this.state) {
            case 1:
               this.drawBackground(g);
               this.drawLives(g);
               this.drawBallShadow(g);
               this.drawPlayer(g);
               this.drawHud(g);
               break;
            case 2:
               this.drawBackground(g);
               this.drawLives(g);
               this.drawBallShadow(g);
               if (this.basketMade) {
                  this.drawNet(g);
               }

               this.drawPlayer(g);
               this.drawCursor(g);
               this.drawHud(g);
               break;
            case 3:
               this.drawBackground(g);
               this.drawLives(g);
               this.drawBallShadow(g);
               if (this.basketMade) {
                  this.drawNet(g);
               }

               this.drawPlayer(g);
               // stateTimer cycles over 1000 ms here, so the cursor shows for the first half of
               // each second.
               if (this.stateTimer < 500L) {
                  this.drawCursor(g);
               }

               this.drawPowerBar(g);
               this.drawHud(g);
               break;
            case 4:
               this.drawBackground(g);
               this.drawLives(g);
               this.drawBallShadow(g);
               // A lost ball is drawn before the backboard, so the board covers it. Otherwise
               // drawBackground draws the board first and the ball passes in front.
               if (this.ballLost) {
                  this.drawBackboard(g);
               }

               if (this.basketMade) {
                  this.drawNet(g);
               }

               this.drawPlayer(g);
               // The bar stays up until tick 11, when the shot is judged.
               if (this.flightTicks < 11) {
                  this.drawPowerBar(g);
               }

               this.drawHud(g);
               break;
            case 5:
               this.drawBackground(g);
               this.drawLives(g);
               this.drawBallShadow(g);
               this.drawNet(g);
               this.drawPlayer(g);
               // Bonus: the mark rises from 60 to 50 px below the panel top as countdown runs
               // down. Otherwise the mark, drawn with transform argument 0 instead of 1, sinks
               // from 50 to 60 px.
               if (this.bonusRound) {
                  GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_WRONG), 0, 0, this.screen.getImageWidth(GameCanvas.IMG_WRONG), this.screen.getImageHeight(GameCanvas.IMG_WRONG), 1, 120, (int) (this.originPos[1] + 50 + this.countdown / 100L), 17);
               } else {
                  GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_WRONG), 0, 0, this.screen.getImageWidth(GameCanvas.IMG_WRONG), this.screen.getImageHeight(GameCanvas.IMG_WRONG), 0, 120, (int) (this.originPos[1] + 50 + 10 - this.countdown / 100L), 17);
               }

               this.drawHud(g);
               break;
            case 6:
               this.drawBackground(g);
               this.drawLives(g);
               this.drawBallShadow(g);
               this.drawNet(g);
               this.drawPlayer(g);
               GameCanvas.clipFull(g);
               // Passes the one-based number the header will show once roundIndex advances.
               this.screen.drawBanner(g, this.roundIndex - this.level * 5 + 2);
               this.drawHud(g);
               break;
            case 7:
               this.screen.drawResult(g, this.score);
         }
      }
   }

   private void drawHud(Graphics g) {
      // Header text is the round within the level over 5, e.g. roundIndex 7 at level 1 gives
      // "3/5".
      this.screen.drawHeader(g, new StringBuffer().append(String.valueOf(this.roundIndex - this.level * 5 + 1)).append("/").append(5).toString(), 165, false);
      this.drawStatusBar(g);
   }

   private void drawStatusBar(Graphics g) {
      this.screen.drawSoftKeys(g, false, true, -1, 4, true);
   }

   private void drawLives(Graphics g) {
      int i;
      if (this.pivotX >= this.originPos[0] + this.panelSize[0] / 2) {
         // The stack count is the miss limit minus misses minus one. The limit is at most 4, so at
         // most the 3 of the 4 stackOffsets entries are used. The stack is mirrored to the other
         // side when pivotX is in the left half.
         for (i = 0; i < roundConfig[this.difficulty][5] - this.missCount - 1; ++i) {
            g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKETBALL), this.originPos[0] + stackOffsets[i][0],
                  this.originPos[1] + stackOffsets[i][1], 3);
         }

      } else {
         // Mirrored copy: each x offset is measured from the panel's right edge instead of its
         // left.
         for (i = 0; i < roundConfig[this.difficulty][5] - this.missCount - 1; ++i) {
            g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKETBALL), this.originPos[0] + this.panelSize[0] - stackOffsets[i][0],
                  this.originPos[1] + stackOffsets[i][1], 3);
         }

      }
   }

   /**
    * Each digit lights the listed segments, 0..6, of a seven-segment layout. segmentRects holds
    * the source rect for each segment plus its x and y in the counter image.
    */
   private void drawDigit(Graphics g, int digit, int xOffset) {
      // Segment x positions are reduced by xOffset. The units digit at offset 0 spans x 17..30,
      // and the tens digit at offset 15 spans x 2..15.
      for (int i = 0; i < digitSegments[digit].length; ++i) {
         GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_BASKET_CADRAN), segmentRects[digitSegments[digit][i]][0],
               segmentRects[digitSegments[digit][i]][1], segmentRects[digitSegments[digit][i]][2], segmentRects[digitSegments[digit][i]][3],
               0, segmentRects[digitSegments[digit][i]][4] - xOffset, segmentRects[digitSegments[digit][i]][5], 20);
      }

   }

   private void drawCursor(Graphics g) {
      this.scratch[0] = this.pivotX - this.swingX;
      // Same y the ball aims at in state 4, so a shot lands on the cursor.
      this.scratch[1] = this.originPos[1] + 69;
      g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKET_FLECHE), this.scratch[0], this.scratch[1], 3);
   }

   private void drawNet(Graphics g) {
      if (this.shakeNet) {
         g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKET_FILET), 120, this.originPos[1] + 74 + 1, 17);
         this.shakeNet = false;
      } else {
         g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKET_FILET), 120, this.originPos[1] + 74, 17);
      }

   }

   private void drawPowerBar(Graphics g) {
      // Filled height in px is 225 × power / 100, e.g. power 40 gives 90. The slice taken from
      // barImages[1] starts at y 225 − 90 = 135, so it grows upward from the bar bottom.
      this.scratch[0] = barSprites[0][0][3] * this.power / 100;
      g.drawImage(this.barImages[0], indicatorPos[0], this.groundY - indicatorPos[1], 36);
      GameCanvas.drawSprite(g, this.barImages[1], 0, barSprites[0][0][3] - this.scratch[0], barSprites[0][0][2], this.scratch[0], 0,
            indicatorPos[0], this.groundY - indicatorPos[1], 36);
   }

   private void drawBackground(Graphics g) {
      GameCanvas.clipFull(g);
      g.setColor(0);
      // Paints black the band between the top bound and the panel top.
      g.fillRect(0, this.screen.getBound(0), 240, this.originPos[1] - this.screen.getBound(0));
      if (this.floorStripHeight > 0) {
         g.setColor(16437133);
         g.fillRect(0, this.screen.getBound(1) - this.floorStripHeight, 240, this.floorStripHeight);
      }

      // The decor is one half image. It is drawn anchored top-right at x 120, then mirrored
      // (transform 2) anchored top-left there, giving a symmetric court.
      g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKET_DECOR), 120, this.originPos[1], 24);
      GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_BASKET_DECOR), 0, 0, this.screen.getImageWidth(GameCanvas.IMG_BASKET_DECOR),
            this.screen.getImageHeight(GameCanvas.IMG_BASKET_DECOR), 2, 120, this.originPos[1], 20);
      // In state 1 the counter blinks with elapsed. In other states it shows unless the blink
      // below hides it.
      if (this.state != 1 || this.state == 1 && this.elapsed % 1000L < 500L) {
         // After a basket, stateTimer cycles over 500 ms, so the counter shows for its first 250
         // ms.
         if (!this.basketMade || this.stateTimer < 250L) {
            if (this.needsRedraw) {
               if (this.state != 1) {
                  // The counter shows the baskets made. In state 1 it shows the round's total baskets
                  // instead.
                  this.scratch[1] = roundConfig[this.difficulty][4] - this.basketsLeft;
               } else {
                  this.scratch[1] = roundConfig[this.difficulty][4];
               }

               // The backdrop is 16 px wide, copied once as is and once mirrored beside it to fill
               // the 32-px counter.
               this.counterGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_DECOR), digitBox[0], digitBox[1], digitBox[3], digitBox[4], 0, 0, 0, 20);
               this.counterGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_DECOR), digitBox[0], digitBox[1], digitBox[3], digitBox[4], 2, digitBox[3], 0, 20);
               // Units digit first at offset 0, then tens at offset 15, so 12 shows as 1 then 2.
               // Values above 99 lose the hundreds.
               this.drawDigit(this.counterGraphics, this.scratch[1] % 10, 0);
               this.drawDigit(this.counterGraphics, this.scratch[1] / 10, 15);
               this.needsRedraw = false;
            }

            g.drawImage(this.counterImage, 120, digitBox[1] + this.originPos[1], 17);
         }
      }

      // Stars are clipped to the canvas area, so ones near an edge are cut off.
      g.setClip(0, this.screen.getBound(0), 240, this.screen.getAreaHeight());

      for (this.scratch[0] = 0; this.scratch[0] < 10; ++this.scratch[0]) {
         if (this.stars[this.scratch[0]][2] != -1) {
            GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_DANCE_STAR2), spriteRects[this.stars[this.scratch[0]][2]][0], spriteRects[this.stars[this.scratch[0]][2]][1], spriteRects[this.stars[this.scratch[0]][2]][2], spriteRects[this.stars[this.scratch[0]][2]][3], 0, this.originPos[0] + this.stars[this.scratch[0]][0], this.originPos[1] + this.stars[this.scratch[0]][1], 3);
         }
      }

      g.setClip(0, this.screen.getBound(0), 240, this.screen.getAreaHeight());
      if (!this.ballLost) {
         this.drawBackboard(g);
      }

   }

   private void drawBackboard(Graphics g) {
      g.drawImage(this.screen.getImage(GameCanvas.IMG_BASKET_PANNEAU), 120, this.originPos[1] + 24, 17);
      if (!this.basketMade) {
         this.drawNet(g);
      }

   }

   private void drawPlayer(Graphics g) {
      // Visible body height is the screen bottom minus the sprite top, capped at 111. With playerY
      // = groundY + 222 that gives −111, so nothing is drawn during the intro start.
      this.scratch[0] = Math.min(this.screen.getBound(1) - (this.playerY - playerBox[1]), playerBox[1]);
      if (this.scratch[0] > 0) {
         GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_BASKET_JOUEUR), 0, 0, playerBox[0], this.scratch[0], 0, this.pivotX - playerBox[2], this.playerY - playerBox[1], 20);
      }

      // Each swing frame row holds a source x, y, w and h plus an x and y offset from the pivot
      // and playerY. The frame bottom is playerY + dy - h.
      this.scratch[0] = Math.min(this.screen.getBound(1) - (this.playerY + swingFrames[this.frameIndex][5] - swingFrames[this.frameIndex][3]), swingFrames[this.frameIndex][3]);
      if (this.scratch[0] > 0) {
         GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_BASKET_JOUEUR), swingFrames[this.frameIndex][0], swingFrames[this.frameIndex][1], swingFrames[this.frameIndex][2], this.scratch[0], 0, this.pivotX + swingFrames[this.frameIndex][4], this.playerY + swingFrames[this.frameIndex][5] - swingFrames[this.frameIndex][3], 20);
      }

   }

   private void drawBallShadow(Graphics g) {
      // Shadow and ball share this left x. The shadow sits 124 px below the ground-plane y as a
      // flat ellipse half as tall as the ball, drawn only while its bottom is above groundY.
      this.scratch[0] = this.ballX / 100 - ballSizes[this.ballSizeIndex] / 2;
      this.scratch[1] = this.ballY / 100 - ballSizes[this.ballSizeIndex] / 2 + 124;
      if (this.scratch[1] + ballSizes[this.ballSizeIndex] < this.groundY) {
         g.setColor(10112811);
         g.fillArc(this.scratch[0], this.scratch[1], ballSizes[this.ballSizeIndex], ballSizes[this.ballSizeIndex] / 2, 0, 360);
      }

      // The sprite is raised by ballHeight / 10 × 5 px. The division truncates, so the lift moves
      // in steps of 5 px.
      this.scratch[1] = this.ballY / 100 - this.ballHeight / 10 * 5 - ballSizes[this.ballSizeIndex] / 2;
      GameCanvas.drawSprite(g, this.screen.getImage(GameCanvas.IMG_BASKET_BALLS), ballSpriteX[this.ballSizeIndex], 0, ballSizes[this.ballSizeIndex], ballSizes[this.ballSizeIndex], 0, this.scratch[0], this.scratch[1], 20);
   }

   public final void update(long delta) {
      // a requested state is entered at the start of the next update
      if (this.pendingState != -1) {
         this.state = this.pendingState;
         this.pendingState = -1;
         switch (this.state) {
            case 0:
               // Level 1 plays rounds 5..9 and level 0 plays rounds 0..4.
               if (this.level == 1) {
                  this.roundIndex = 5;
               } else {
                  this.roundIndex = 0;
               }

               this.screen.loadImage(GameCanvas.IMG_BASKET_DECOR);
               this.screen.loadImage(GameCanvas.IMG_BASKET_JOUEUR);
               this.screen.loadImage(GameCanvas.IMG_BASKET_JAUGE);
               this.screen.loadImage(GameCanvas.IMG_BASKET_PANNEAU);
               this.screen.loadImage(GameCanvas.IMG_BASKET_BALLS);
               this.screen.loadImage(GameCanvas.IMG_BASKETBALL);
               this.screen.loadImage(GameCanvas.IMG_DANCE_STAR2);
               this.screen.loadImage(GameCanvas.IMG_BASKET_FILET);
               this.screen.loadImage(GameCanvas.IMG_BASKET_FLECHE);
               this.screen.loadImage(GameCanvas.IMG_WRONG);
               this.screen.initBounds();
               this.panelSize[0] = 240;
               // The panel is 240 px wide and at most 241 px tall, centered vertically in the
               // canvas area below its top bound.
               this.panelSize[1] = (short) Math.min(241, this.screen.getAreaHeight());
               this.originPos[0] = (short) ((240 - this.panelSize[0]) / 2);
               this.originPos[1] = (short) ((this.screen.getAreaHeight() - this.panelSize[1]) / 2 + this.screen.getBound(0));
               this.floorStripHeight = (short) (275 - (this.originPos[1] + this.screen.getImageHeight(GameCanvas.IMG_BASKET_DECOR)));
               this.groundY = this.screen.getBound(1);
               // The player starts 222 px below the ground and slides up in state 1.
               this.playerY = (short) (this.groundY + (playerBox[1] << 1));
               // Stars and the offscreen images are made before setupRound and the state 1 entry,
               // which use them.
               this.stars = new int[10][3];
               this.counterImage = Image.createImage(digitBox[2], digitBox[4]);
               this.counterGraphics = this.counterImage.getGraphics();
               this.barImages[0] = Image.createImage(barSprites[0][0][2], barSprites[0][0][3]);
               this.barImages[1] = Image.createImage(barSprites[0][0][2], barSprites[0][0][3]);
               this.setupRound();
               // score is cleared only here, so it sums across all five rounds of the level.
               this.score = 0;
               this.needsHud = true;
               this.needsRedraw = true;
               this.pendingState = 1;
               break;
            case 1:
               this.needsHud = true;
               this.resetShot();
               // The window half-height follows the current round's powerLimit, so the bar is
               // rebuilt each round.
               this.halfPowerWidth = (short) (barSprites[0][0][3] * this.powerLimit / 100);

               for (this.scratch[3] = 0; this.scratch[3] < 2; ++this.scratch[3]) {
                  // Each bar is laid out top-down: outside tiles from y 1 down to the first cap,
                  // inside tiles to the second cap, then outside tiles to the bottom border. With
                  // window 56, the first cap starts at 112 − 56 − 6 = 50.
                  this.scratch[0] = barSprites[0][0][3] / 2 - this.halfPowerWidth - barSprites[this.scratch[3]][2][3] / 2;
                  this.barGraphics = this.barImages[this.scratch[3]].getGraphics();
                  this.barGraphics.setColor(7370885);
                  this.barGraphics.drawRect(0, 0, barSprites[0][0][2] - 1, barSprites[0][0][3] - 1);

                  for (this.scratch[1] = 1; this.scratch[1] < this.scratch[0]; this.scratch[1] += barSprites[this.scratch[3]][1][3]) {
                     // The last tile of each run is cut short with Math.min so it never reaches
                     // past the run's end.
                     this.barGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_JAUGE), barSprites[this.scratch[3]][1][0], barSprites[this.scratch[3]][1][1], barSprites[this.scratch[3]][1][2], Math.min(barSprites[this.scratch[3]][1][3], this.scratch[0] - this.scratch[1]), 0, 1, this.scratch[1], 20);
                  }

                  this.scratch[1] = this.scratch[0];
                  this.barGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_JAUGE), barSprites[this.scratch[3]][2][0], barSprites[this.scratch[3]][2][1], barSprites[this.scratch[3]][2][2], barSprites[this.scratch[3]][2][3], 0, 1, this.scratch[1], 20);
                  // The second cap starts at 50 + 112 + 6 = 168 in the example, putting the window
                  // about 56 px either side of the bar middle at 112.
                  this.scratch[0] += (this.halfPowerWidth << 1) + barSprites[this.scratch[3]][4][3] / 2;

                  for (this.scratch[1] += barSprites[this.scratch[3]][2][3]; this.scratch[1] < this.scratch[0]; this.scratch[1] += barSprites[this.scratch[3]][3][3]) {
                     this.barGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_JAUGE), barSprites[this.scratch[3]][3][0], barSprites[this.scratch[3]][3][1], barSprites[this.scratch[3]][3][2], Math.min(barSprites[this.scratch[3]][3][3], this.scratch[0] - this.scratch[1]), 0, 1, this.scratch[1], 20);
                  }

                  this.scratch[1] = this.scratch[0];
                  this.barGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_JAUGE), barSprites[this.scratch[3]][4][0], barSprites[this.scratch[3]][4][1], barSprites[this.scratch[3]][4][2], barSprites[this.scratch[3]][4][3], 0, 1, this.scratch[1], 20);
                  this.scratch[0] = barSprites[this.scratch[3]][0][3] - 1;

                  for (this.scratch[1] += barSprites[this.scratch[3]][4][3]; this.scratch[1] < this.scratch[0]; this.scratch[1] += barSprites[this.scratch[3]][1][3]) {
                     this.barGraphics.drawRegion(this.screen.getImage(GameCanvas.IMG_BASKET_JAUGE), barSprites[this.scratch[3]][1][0], barSprites[this.scratch[3]][1][1], barSprites[this.scratch[3]][1][2], Math.min(barSprites[this.scratch[3]][1][3], this.scratch[0] - this.scratch[1]), 0, 1, this.scratch[1], 20);
                  }
               }

               this.elapsed = 0L;
               break;
            case 2:
               this.needsHud = true;
               this.needsRedraw = true;
               this.resetShot();
               this.frameIndex = 0;
               // The cursor starts at a random multiple of swingStep in −swingRange..swingRange.
               // Range 30 and step 10 give 7 choices: −30, −20 … 30.
               this.swingDirection = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0;
               this.swingX = (short) (((GameUtil.random.nextInt() & Integer.MAX_VALUE) % ((this.swingRange << 1) / this.swingStep + 1)) * this.swingStep - this.swingRange);
               break;
            case 3:
               // power restarts at 0 rising with step 1 each time the player starts charging.
               this.power = 0;
               this.powerStepCur = 1;
               this.powerRising = true;
               break;
            case 4:
               // On target means power within 50 ± powerLimit and the cursor within 10 px of x
               // 120. For powerLimit 25 that is power 25..75, and then the shot is snapped to
               // power 50 aimed at x 120.
               if (this.power >= 50 - this.powerLimit && this.power <= 50 + this.powerLimit && this.pivotX - this.swingX >= 110 && this.pivotX - this.swingX <= 130) {
                  this.releasePower = 50;
                  this.swingX = (short) (this.pivotX - 120);
                  this.targetHit = true;
               } else {
                  this.releasePower = this.power;
               }

               this.ballInFlight = true;
               this.heightSpeed = this.releasePower;
               // Positions are fixed point ×100. Dividing the gap by 11 makes the ball land on the
               // cursor after exactly 11 steps, which is why flightTicks 11 is the moment the shot
               // is judged.
               this.ballVx = ((this.pivotX - this.swingX) * 100 - this.ballX) / 11;
               this.ballVy = ((this.originPos[1] + 69) * 100 - this.ballY) / 11;
               break;
            case 5:
               this.ballLost = false;
               this.countdown = 1000L;
               this.stateTimer = 0L;
               break;
            case 6:
               this.needsStatus = true;
               GameUtil.playSound(32771, 1);
               break;
            case 7:
               stopAllSounds();
               GameCanvas.playMenuMusic();
               if (this.level == 0) {
                  // The scale makes a perfect level 100: level 0 offers 1+2+2+3+4 = 12 baskets, 48
                  // raw points, and 48 × 300 / 144 = 100. Level 1 offers 14 baskets, 56 × 100 / 56
                  // = 100.
                  this.score = this.score * 300 / 144;
               } else {
                  this.score = this.score * 100 / 56;
               }

               // The score is cast to a byte for recording.
               this.screen.record(8, (byte) this.score, this.level);
         }
      }

      // While a basket is shown, every free slot respawns each tick for a burst of stars.
      // Otherwise only slot 0 spawns, with a 1 in 11 chance per tick.
      if (this.basketMade) {
         for (this.scratch[0] = 0; this.scratch[0] < 10; ++this.scratch[0]) {
            if (this.stars[this.scratch[0]][2] == -1) {
               // Star rows hold x, y and a sprite index, with -1 meaning free. x lands in a
               // band on the left, or the same band mirrored from the right edge, keeping clear of
               // the indicator. The index counts down each tick until the slot frees again.
               this.stars[this.scratch[0]][0] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0 ? spriteRects[2][2] + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % ((this.panelSize[0] - this.screen.getImageWidth(GameCanvas.IMG_BASKET_PANNEAU) / 2) / 2 - spriteRects[2][2] + 1) : 240 - (spriteRects[2][2] + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % ((this.panelSize[0] - this.screen.getImageWidth(GameCanvas.IMG_BASKET_PANNEAU) / 2) / 2 - spriteRects[2][2] + 1));
               this.stars[this.scratch[0]][1] = spriteRects[2][3] + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (yRange[1] - spriteRects[2][3] + 1);
               this.stars[this.scratch[0]][2] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (spriteRects.length);
            } else if (this.stars[this.scratch[0]][2] > -1) {
               --this.stars[this.scratch[0]][2];
            }
         }
      } else if (this.stars[0][2] == -1 && (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 11 == 0) {
         this.stars[0][0] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2 == 0 ? spriteRects[2][2] + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % ((this.panelSize[0] - this.screen.getImageWidth(GameCanvas.IMG_BASKET_PANNEAU) / 2) / 2 - spriteRects[2][2] + 1) : 240 - (spriteRects[2][2] + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % ((this.panelSize[0] - this.screen.getImageWidth(GameCanvas.IMG_BASKET_PANNEAU) / 2) / 2 - spriteRects[2][2] + 1));
         this.stars[0][1] = spriteRects[2][3] + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (yRange[1] - spriteRects[2][3] + 1);
         this.stars[0][2] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (spriteRects.length);
      } else if (this.stars[0][2] > -1) {
         --this.stars[0][2];
      }

      switch (this.state) {
         case 1:
            this.needsRedraw = true;
            // elapsed is capped at 2100 ms. After that the player slides up 16 px per tick to
            // groundY, with the ball following, before swinging begins.
            this.elapsed = Math.min(this.elapsed + delta, 2100L);
            if (this.elapsed == 2100L) {
               if (this.playerY > this.groundY) {
                  this.playerY = (short) Math.max(this.groundY, this.playerY - 16);
                  this.ballY = (short) ((this.playerY - 102) * 100);
                  return;
               }

               this.pendingState = 2;
               this.needsRedraw = true;
            }
            break;
         case 2:
            if (this.swingDirection) {
               // Moves by swingRange × swingStep / 100 px per tick. The turn-around return skips
               // the edge check for that tick.
               this.swingX = (short) (this.swingX - this.swingRange * this.swingStep / 100);
               if (this.swingX <= -this.swingRange) {
                  this.swingX = (short) (-this.swingRange);
                  this.swingDirection = !this.swingDirection;
                  return;
               }

               // Also turns back, undoing the step, when the cursor would come within 7 px of the
               // panel edge, because pivotX near an edge can put part of the sweep off the panel.
               if (this.pivotX - this.swingX + 7 >= this.originPos[0] + this.panelSize[0]) {
                  this.swingX = (short) (this.swingX + this.swingRange * this.swingStep / 100);
                  this.swingDirection = !this.swingDirection;
               }
            } else {
               this.swingX = (short) (this.swingX + this.swingRange * this.swingStep / 100);
               if (this.swingX >= this.swingRange) {
                  this.swingX = this.swingRange;
                  this.swingDirection = !this.swingDirection;
                  return;
               }

               if (this.pivotX - this.swingX - 7 <= this.originPos[0]) {
                  this.swingX = (short) (this.swingX - this.swingRange * this.swingStep / 100);
                  this.swingDirection = !this.swingDirection;
               }
            }
            break;
         case 3:
            this.advanceTimer(delta, 1000L);
            if (this.powerRising) {
               // Power grows by 1, 1 + p, 1 + 2p … per tick and clamps at 100. When falling, the
               // step last used shrinks by p each tick until power clamps at 0, then rising
               // restarts at 1.
               this.power = (short) (this.power + this.powerStepCur);
               if (this.power >= MAX_POWER) {
                  this.power = MAX_POWER;
                  this.powerRising = false;
                  return;
               }

               this.powerStepCur = (short) (this.powerStepCur + this.powerStep);
            } else {
               this.power = (short) (this.power - this.powerStepCur);
               if (this.power <= 0) {
                  this.power = 0;
                  this.powerStepCur = 1;
                  this.powerRising = true;
                  return;
               }

               this.powerStepCur = (short) (this.powerStepCur - this.powerStep);
            }
            break;
         case 4:
            if (!this.swingStopped) {
               // The arm frame advances once per tick to the last row, then steps back after the
               // shot is judged.
               if (this.frameIndex < swingFrames.length - 1) {
                  ++this.frameIndex;
               }
            } else if (this.frameIndex > 0) {
               --this.frameIndex;
            }

            if (this.ballInFlight) {
               // Ball size index follows flightTicks: up to 3 it is size 0, up to 6 size 1, up to
               // 11 size 2. After 11 no threshold matches and the last index stays.
               for (this.scratch[0] = 0; this.scratch[0] < sizeThresholds.length; ++this.scratch[0]) {
                  if (this.flightTicks <= sizeThresholds[this.scratch[0]]) {
                     this.ballSizeIndex = (short) this.scratch[0];
                     break;
                  }
               }

               this.ballHeight += this.heightSpeed;
               this.ballX += this.ballVx;
               this.ballY += this.ballVy;
               ++this.flightTicks;
               if (this.flightTicks >= 11) {
                  // Drawn ball y used to test the backboard area.
                  this.scratch[1] = this.ballY / 100 - this.ballHeight / 10 * 5;
                  if (this.flightTicks == 11) {
                     this.swingStopped = true;
                     if (this.targetHit) {
                        GameUtil.stopIfCurrent(8202);
                        GameUtil.playSound(8202, 1);
                        this.ballVy = 0;
                        this.ballVx = 0;
                        this.heightSpeed = CLEAR_TARGET_YVAL;
                        this.basketMade = true;
                        this.needsRedraw = true;
                        this.shakeNet = true;
                        --this.basketsLeft;
                     } else if (Math.abs(this.ballX / 100 - 120) < this.screen.getImageWidth(GameCanvas.IMG_BASKET_PANNEAU) / 2 && this.scratch[1] >= this.originPos[1] + 24 && this.scratch[1] <= this.originPos[1] + 24 + this.screen.getImageHeight(GameCanvas.IMG_BASKET_PANNEAU) + this.screen.getImageHeight(GameCanvas.IMG_BASKET_BALLS) / 2) {
                        this.ballVy = 0;
                        this.heightSpeed = -this.heightSpeed / 2;
                        this.ballVx = this.ballX / 100 >= 120 ? 200 : -200;
                        this.shakeNet = true;
                        GameUtil.play(8206);
                     } else {
                        this.ballLost = true;
                     }
                  }
               }

               if (this.ballLost) {
                  // A lost ball's negative y speed shrinks by 320 per tick and stops at 0, so its
                  // drift up the screen ends within a tick or two.
                  this.ballVy = Math.min(this.ballVy + 5 * 16 * 4, 0);
               }

               // Floor offset for the current size, e.g. size index 2 gives 124 − 11 × 3 / 2 = 108
               // px below launch height. The test below counts a landing only while falling.
               this.scratch[2] = 124 - sizeThresholds[this.ballSizeIndex] * 3 / 2;
               if (-(this.ballHeight / 10 * 5) >= this.scratch[2] && this.heightSpeed < 0) {
                  if (!this.basketMade) {
                     GameUtil.playSound(8206, 1);
                  }

                  // The height is snapped back onto the floor before bouncing. Each bounce
                  // reverses the vertical speed, halves it and takes off 10 more, so the ball
                  // settles once |heightSpeed| ≤ 5.
                  this.ballHeight = -(this.scratch[2] / 5 * 10);
                  // Each bounce also halves the sideways speed.
                  this.ballVx /= 2;
                  this.heightSpeed = -(this.heightSpeed / 2) - 10;
                  if (Math.abs(this.heightSpeed) <= 5) {
                     this.roundOver = false;
                     if (this.basketMade) {
                        // hitScores is indexed by missCount, so a shot scores 4 before any failed
                        // shot and 1 after three. missCount stays below the limit of at most 4, so
                        // the index stays in range.
                        this.score += hitScores[this.missCount];
                        if (this.basketsLeft == 0) {
                           this.bonusRound = true;
                           this.roundOver = true;
                           this.pendingState = 5;
                        }
                     } else {
                        ++this.missCount;
                        // Reaching the round's miss limit ends the round without the bonus. Running
                        // out of baskets to make ends it with the bonus.
                        if (this.missCount == roundConfig[this.difficulty][5]) {
                           this.bonusRound = false;
                           this.roundOver = true;
                           this.pendingState = 5;
                        }
                     }

                     if (!this.roundOver) {
                        this.pendingState = 2;
                     }

                     this.ballInFlight = false;
                  }
               } else {
                  this.heightSpeed -= 10;
               }
            }

            if (this.basketMade) {
               // Drives the counter blink shown after a basket.
               this.advanceTimer(delta, 500L);
            }
            break;
         case 5:
            // delta may take countdown below 0, and the next tick moves on.
            if (this.countdown > 0L) {
               this.countdown -= delta;
               return;
            }

            // Round indexes 4 and 9 are the last of levels 0 and 1, so the game goes to results
            // instead of the banner.
            if (this.roundIndex + 1 == 5 || this.roundIndex + 1 == 10) {
               this.pendingState = 7;
               return;
            }

            this.pendingState = 6;
            break;
         case 6:
            // The player slides down 16 px per tick toward 320 + 111 while the round number shows.
            // The next round starts when the canvas timer fires.
            if (this.playerY < 320 + playerBox[1]) {
               this.playerY = (short) Math.min(320 + playerBox[1], this.playerY + 16);
            }

            if (this.screen.advanceBanner(delta)) {
               if (this.bonusRound) {
                  // Only a bonus round moves to the next settings row.
                  ++this.difficulty;
               }

               ++this.roundIndex;
               // setupRound runs while the player is below the screen, so the new pivotX takes
               // effect unseen.
               this.setupRound();
               this.pendingState = 1;
               this.needsHud = true;
               this.needsRedraw = true;
               return;
            }
            break;
         case 7:
            // Results screen timing is handled by the canvas.
            this.screen.advanceCoach(delta);
      }

   }

   private void advanceTimer(long delta, long period) {
      this.stateTimer += delta;
      // Keeps stateTimer cycling within one period for deltas shorter than the period, e.g. 950 +
      // 100 over 1000 gives 50.
      if (this.stateTimer > period) {
         this.stateTimer -= period;
      }

   }

   /**
    * Puts the ball back at the player, 102 px above playerY, and frees all star slots. It runs on
    * entering states 1 and 2, so every shot starts from rest.
    */
   private void resetShot() {
      this.ballInFlight = false;
      this.targetHit = false;
      this.basketMade = false;
      this.ballLost = false;
      this.swingStopped = false;
      this.ballSizeIndex = 0;
      this.heightSpeed = 0;
      this.flightTicks = 0;
      this.ballHeight = 0;
      this.ballX = this.pivotX * 100;
      this.ballY = (short) ((this.playerY - 102) * 100);

      for (this.scratch[0] = 0; this.scratch[0] < 10; ++this.scratch[0]) {
         this.stars[this.scratch[0]][2] = -1;
      }

   }

   public final void handleKey(int key) {
      // Opens the pause menu in any state but results and marks the canvas dirty so render
      // repaints it fully.
      if (key == 8192 && this.state != 7) {
         stopAllSounds();
         GameUtil.showPauseMenu();
         this.screen.dirty = true;
      } else {
         switch (this.state) {
            case 2:
               switch (key) {
                  case 32:
                  case 16384:
                     // A fire key in state 2 locks the aim and starts the power bar, and in state
                     // 3 it throws. The change takes effect at the next update.
                     this.pendingState = 3;
                     return;
                  default:
                     return;
               }
            case 3:
               switch (key) {
                  case 32:
                  case 16384:
                     this.pendingState = 4;
                     return;
                  default:
                     return;
               }
            case 7:
               // Results input is passed to the canvas with the score and level.
               this.screen.onKeyPress(key, this.score, 3, this.level);
         }
      }

   }

   private void setupRound() {
      if (this.difficulty == -1) {
         // Only the first call ties difficulty to roundIndex. Later rounds keep the value state 6
         // left.
         this.difficulty = this.roundIndex;
      }

      this.swingRange = swingRanges[roundConfig[this.difficulty][0]];
      this.swingStep = speedSteps[roundConfig[this.difficulty][1]];
      this.powerStep = accelSteps[roundConfig[this.difficulty][3]];
      this.powerLimit = powerWindows[roundConfig[this.difficulty][2]];
      this.basketsLeft = roundConfig[this.difficulty][4];
      this.missCount = 0;
      // pivotX is 120 plus a random offset in −swingRange..swingRange, e.g. range 30 gives 61
      // positions from 90 to 150.
      this.pivotX = (short) (120 + (-this.swingRange + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % (this.swingRange - -this.swingRange + 1)));
   }

   public final void release() {
      // Drops this screen's buffers and asks the canvas to unload its images.
      this.scratch = null;
      this.originPos = null;
      this.panelSize = null;
      this.barImages = null;
      this.stars = null;
      this.screen.unloadImage(GameCanvas.IMG_BASKET_DECOR);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_JOUEUR);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_JAUGE);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_PANNEAU);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_BALLS);
      this.screen.unloadImage(GameCanvas.IMG_BASKETBALL);
      this.screen.unloadImage(GameCanvas.IMG_DANCE_STAR2);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_FILET);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_FLECHE);
      this.screen.unloadImage(GameCanvas.IMG_WRONG);
      this.screen.unloadImage(GameCanvas.IMG_BASKET_CADRAN);
   }

   /**
    * Stops the three sounds this screen plays: 8206 for a bounce, 8202 for a basket and 32771 for
    * the banner.
    */
   private static void stopAllSounds() {
      GameUtil.stopIfCurrent(8206);
      GameUtil.stopIfCurrent(8202);
      GameUtil.stopIfCurrent(32771);
   }
}
