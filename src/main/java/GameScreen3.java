/*
 * Runs a rhythm mini-game screen that an outside loop drives through update, paint and handleKey.
 * The state field moves 0 → 1 → 2 → 3 → 0 for each of ten stages, and the last stage goes 2 → 4.
 * State 0 loads images and builds a stage through startStage. State 1 scrolls items left toward a
 * target at the left of the bottom band, and a key press scores when its lane equals the kind of
 * the item inside the target window. States 2 and 3 play a short cheer and then a banner, and
 * state 4 shows the percentage result. handleKey only records the lane, and the next update reads
 * it and then clears it.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen3 {
	private static final int TWO = 2;

	/**
	 * Pixel offsets for the arm and leg sprites: row 0 for action 0, rows 1 and 2 for action 2,
	 * row 3 for action 3.
	 */
	private static final int[][] offsets = { 
		{ 11, 4 }, 
		{ 0, 20 }, 
		{ 4, 4 }, 
		{ 6, 3 } 
		};

	private GameCanvas display;
	private int state = 0, itemCount = 0, pace = 0, variant = 0;
	/**
	 * Rows of pieces: [0] is the pieceRects cell and [1] the transform flag. Rows of items: [0]
	 * kind, [1] centre x, [2] centre y, [3] status (1 queued off the right edge, 0 visible and
	 * scrolling, 2 hit or passed).
	 */
	private int[][] pieces, items;
	/**
	 * [0] is the heroRects cell drawn for action 1, [1] and [2] are the body's x and y, and [3] is
	 * the leg frame, 1 or 2.
	 */
	private int[] player;
	/**
	 * Rows: [0] frame 0..2, [1] x, [2] y, [3] 1 when hidden, [4] due time in ms, [5] frame
	 * direction, [6] base delay.
	 */
	private int[][] stars;
	private int level = 0, stage = 0, scrollSpeed = 120;
	private short[] fieldPos = new short[TWO], fieldSize = new short[TWO];
	private short topOffset, bandHeight = 0;
	private boolean dancing;
	private long stateTime = 0, animTime = 0, timer = 0;
	private int bob = 0, partOffset = 0, step = 0, velocity = 5;
	private int pressedLane = 0, nextIndex = 0, action = 0, counter = 0;

	/**
	 * Columns 0, 2 and 3 give the item count, the divisor of scrollSpeed, and the variant (1
	 * allows item kinds 5-8). Rows 0-9 are the ten stages, and level 1 uses rows 10-19. For row 9,
	 * 30 items move 120 / 20 = 6 px per tick.
	 */
	private int[][] levelTable = {
		{ 5, 0, 30, 0 }, 
		{ 5, 0, 30, 0 }, 
		{ 5, 0, 30, 0 }, 
		{ 10, 0, 30, 0 }, 
		{ 10, 0, 25, 0 }, 
		{ 10, 0, 25, 0 }, 
		{ 15, 2, 25, 0 }, 
		{ 15, 3, 25, 0 }, 
		{ 20, 5, 20, 0 }, 
		{ 30, 10, 20, 0 }, 
		{ 10, 5, 25, 0 }, 
		{ 10, 5, 25, 0 }, 
		{ 10, 5, 25, 0 }, 
		{ 15, 7, 25, 0 }, 
		{ 15, 7, 25, 1 }, 
		{ 15, 7, 25, 1 }, 
		{ 20, 10, 25, 1 }, 
		{ 20, 10, 20, 1 }, 
		{ 25, 12, 20, 1 }, 
		{ 40, 20, 20, 1 } 
		};

	private boolean keyPressed = false, showHit = false, roundDone = false, stumbling = false, entering = true;
	private int score = 0;

	/**
	 * Crowd cells: cell 0 is the still pose, and the animations swap cell 1 with 3 and cell 2 with
	 * 4.
	 */
	private int[][] pieceRects = { 
			{ 0, 0, 43, 40 }, 
			{ 43, 0, 42, 55 }, 
			{ 85, 0, 57, 36 }, 
			{ 43, 55, 42, 55 }, 
			{ 85, 36, 57, 63 } 
			};

	/**
	 * Entries 5-8 repeat the cells of 0-3 but are cut from IMG_DANCE_TOUCHES2. An item's kind
	 * indexes this table and must equal the key lane that hits it.
	 */
	private int[][] itemRects = { 
			{ 0, 0, 29, 29 }, 
			{ 29, 0, 29, 29 }, 
			{ 58, 0, 29, 29 }, 
			{ 87, 0, 29, 29 }, 
			{ 116, 0, 29, 29 }, 
			{ 0, 0, 29, 29 }, 
			{ 29, 0, 29, 29 }, 
			{ 58, 0, 29, 29 }, 
			{ 87, 0, 29, 29 } 
			};

	/**
	 * Frames of the hit burst, indexed by counter while showHit is set.
	 */
	private int[][] markRects = { 
			{ 0, 0, 31, 32 }, 
			{ 31, 0, 43, 42 }, 
			{ 74, 0, 47, 48 }, 
			{ 121, 0, 56, 56 } 
			};

	private int[][] starRects = { 
			{ 0, 0, 23, 23 }, 
			{ 23, 0, 12, 12 }, 
			{ 23, 12, 9, 9 } 
			};

	private int[][] heroRects = { 
			{ 0, 0, 30, 83 }, 
			{ 0, 83, 13, 43 }, 
			{ 13, 83, 17, 43 }, 
			{ 30, 0, 42, 15 }, 
			{ 30, 15, 21, 26 }, 
			{ 51, 15, 18, 30 }, 
			{ 30, 45, 39, 25 }, 
			{ 30, 70, 45, 21 }, 
			{ 30, 91, 30, 22 }, 
			{ 30, 113, 19, 10 } 
			};

	/**
	 * Level 1 selects table rows 10-19, and state 0 builds the first stage on the first update.
	 */
	public GameScreen3(GameCanvas display, int level) {
		this.display = display;
		this.state = 0;
		this.level = level;
		GameUtil.stopSound();
	}

	public final void paint(Graphics graphics) {
		switch (this.state) {
		// The result screen falls through to the shared break, so it draws nothing else.
		case 4:
			display.drawResult(graphics, score);
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			GameCanvas.clipFull(graphics);
			graphics.drawImage(display.getImage(GameCanvas.IMG_DANCE_FLOOR), 120,
					display.getBound(0) + topOffset, 17);
			graphics.setColor(0);
			// Black band along the bottom, bandHeight tall, along which the items travel.
			graphics.fillRect(0, display.getBound(1) - bandHeight, 240, bandHeight);
			for (int i = 0; i < 10; ++i) {
				// Star row 3 is 0 while visible; row 0 picks the starRects cell, so it must stay
				// in 0..2.
				if (stars[3][i] == 0) {
					GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_STAR),
							starRects[stars[0][i]][0], starRects[stars[0][i]][1],
							starRects[stars[0][i]][2], starRects[stars[0][i]][3], 0,
							stars[1][i], stars[2][i], 3);
				}
			}
			GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
					heroRects[player[3]][0], heroRects[player[3]][1],
					heroRects[player[3]][2], heroRects[player[3]][3], 0,
					player[1], player[2] + (heroRects[0][3] >> 1), 24);
			GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
					heroRects[player[3]][0], heroRects[player[3]][1],
					heroRects[player[3]][2], heroRects[player[3]][3], 2,
					player[1], player[2] + (heroRects[0][3] >> 1), 20);
			// bob alternates 0 and 1 with the leg frame, bobbing the body one pixel.
			GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
					heroRects[0][0], heroRects[0][1], heroRects[0][2],
					heroRects[0][3], 0, player[1], player[2] + bob, 3);
			if (action == 0) {
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[4][0], heroRects[4][1], heroRects[4][2],
						heroRects[4][3], 0, player[1] - (heroRects[0][2] >> 1)
								+ offsets[0][0], player[2] + bob + offsets[0][1],
						24);
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[4][0], heroRects[4][1], heroRects[4][2],
						heroRects[4][3], 2, player[1] + (heroRects[0][2] >> 1)
								- offsets[0][0], player[2] + bob + offsets[0][1],
						20);
			} else if (action == 1) {
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[player[0]][0], heroRects[player[0]][1],
						heroRects[player[0]][2], heroRects[player[0]][3], 0,
						player[1], player[2] + bob, 17);
			} else if (action == 2) {
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[5][0], heroRects[5][1], heroRects[5][2],
						heroRects[5][3], 0, player[1] + partOffset, player[2]
								+ offsets[1][1] + bob, 40);
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[7][0], heroRects[7][1], heroRects[7][2],
						heroRects[7][3], 0, player[1] - offsets[2][0], player[2]
								+ bob + offsets[2][1], 17);
			} else {
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[8][0], heroRects[8][1], heroRects[8][2],
						heroRects[8][3], 0, player[1] - (heroRects[0][2] >> 1)
								+ offsets[3][0], player[2] + bob + offsets[3][1]
								+ partOffset, 24);
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_CORPS),
						heroRects[8][0], heroRects[8][1], heroRects[8][2],
						heroRects[8][3], 2, player[1] + (heroRects[0][2] >> 1)
								- offsets[3][0], player[2] + bob + offsets[3][1]
								+ partOffset, 20);
			}
			// The five crowd widths are summed so that the row can be centred. Cells 0, 1, 0, 0, 2
			// give 43+42+43+43+57 = 228, so drawing starts at (240 - 228) >> 1 = 6.
			int space = 0;
			for (int i = 0; i < 5; ++i) {
				space += pieceRects[pieces[0][i]][2];
			}
			space = fieldSize[0] - space >> 1;
			for (int k = 0; k < 5; ++k) {
				// pieces[1] is 1 for the first two pieces, drawing them with transform 2 instead
				// of 0.
				switch (pieces[1][k]) {
				case 0: {
					GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_PUBLIQUE),
							pieceRects[this.pieces[0][k]][0],
							pieceRects[this.pieces[0][k]][1],
							pieceRects[this.pieces[0][k]][2],
							pieceRects[this.pieces[0][k]][3], 0, fieldPos[0]
									+ space, fieldPos[1] + fieldSize[1] - 38, 36);
					break;
				}
				case 1: {
					GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_PUBLIQUE),
							pieceRects[this.pieces[0][k]][0],
							pieceRects[this.pieces[0][k]][1],
							pieceRects[this.pieces[0][k]][2],
							pieceRects[this.pieces[0][k]][3], 2, fieldPos[0]
									+ space, fieldPos[1] + fieldSize[1] - 38, 36);
					break;
				}
				}
				space += pieceRects[this.pieces[0][k]][2];
			}
			for (int i = 0; i < itemCount; ++i) {
				if (items[3][i] == 0) {
					// Kinds 5-8 are cut from the second sheet.
					if (items[0][i] < 5) {
						GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_TOUCHES),
								itemRects[items[0][i]][0], itemRects[items[0][i]][1],
								itemRects[items[0][i]][2], itemRects[items[0][i]][3], 0,
								items[1][i], items[2][i], 3);
					} else {
						GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_TOUCHES2),
								itemRects[items[0][i]][0], itemRects[items[0][i]][1],
								itemRects[items[0][i]][2], itemRects[items[0][i]][3], 0,
								items[1][i], items[2][i], 3);
					}
				}
			}
			if (showHit) {
				// The burst and the target share one centre: the VALID image's width from the
				// field's left, halfway down the band, at the same y as the items.
				GameCanvas.drawSprite(graphics, display.getImage(GameCanvas.IMG_DANCE_EXPLOSE),
						markRects[counter][0], markRects[counter][1],
						markRects[counter][2], markRects[counter][3], 0,
						fieldPos[0] + display.getImageWidth(GameCanvas.IMG_DANCE_VALID), display.getBound(1) - bandHeight / 2, 3);
			}
			graphics.drawImage(display.getImage(GameCanvas.IMG_DANCE_VALID),
					fieldPos[0] + display.getImageWidth(GameCanvas.IMG_DANCE_VALID), display.getBound(1) - bandHeight / 2, 3);
			GameCanvas.clipFull(graphics);
			if (this.state == 3) {
				GameCanvas.clipFull(graphics);
				display.drawBanner(graphics, stage + 1);
			}
			display.drawSoftKeys(graphics, false, true, -1, 4, true);
			// The header reads the stage number out of 10.
			display.drawHeader(graphics, String.valueOf(stage + 1) + "/" + 10, 157,
					false);
		}
	}

	public final void update(long delta) {
		// Runs on first entry and after a pause, which sets entering again; the music loop does
		// not start on screen 28 or in the result state.
		if (entering && GameUtil.currentScreen != 28) {
			switch (state) {
			case 4:
				break;
			default:
				GameUtil.playSound(32772, (-1));
				break;
			}
			entering = false;
		}
		switch (state) {
		case 0: {
			// State 0 runs at the start of every stage, so layout, items and stars are rebuilt
			// each time.
			display.loadImage(GameCanvas.IMG_DANCE_FLOOR);
			display.loadImage(GameCanvas.IMG_DANCE_VALID);
			display.loadImage(GameCanvas.IMG_DANCE_STAR);
			display.loadImage(GameCanvas.IMG_DANCE_EXPLOSE);
			display.loadImage(GameCanvas.IMG_DANCE_CORPS);
			display.loadImage(GameCanvas.IMG_DANCE_PUBLIQUE);
			display.loadImage(GameCanvas.IMG_DANCE_TOUCHES);
			display.loadImage(GameCanvas.IMG_DANCE_TOUCHES2);
			display.initBounds();
			fieldSize[0] = 240;
			// The field is 240 wide and at most 241 tall, centred in the play area below bound 0.
			fieldSize[1] = (short) Math.min(241, display.getAreaHeight());
			fieldPos[0] = (short) ((240 - fieldSize[0]) / TWO);
			fieldPos[1] = (short) ((display.getAreaHeight() - fieldSize[1])
					/ TWO + display.getBound(0));
			// This goes negative on play areas shorter than 350 and raises the background: a
			// height of 241 gives -54.
			topOffset = (short) ((display.getAreaHeight() - 350) / TWO);
			// The band fills the space below the floor image, but it is never shorter than the
			// target image.
			bandHeight = (short) Math.max(display.getBound(1)
					- (display.getBound(0) + this.topOffset + display.getImageHeight(GameCanvas.IMG_DANCE_FLOOR)), display.getImageHeight(GameCanvas.IMG_DANCE_VALID));
			// Level 1 reads the second half of levelTable.
			if (level == 1) {
				startStage(stage + 10);
			} else {
				startStage(stage);
			}
			this.state = 1;
			break;
		}
		case 1: {
			this.stateTime += delta;
			this.animTime += delta;
			this.timer += delta;
			// counter runs 0..3 while the burst shows; it reaches 4 and hides the burst in the
			// same tick, so paint never indexes markRects[4].
			if (showHit) {
				++counter;
				if (counter > 3) {
					showHit = false;
				}
			}
			// An item whose right edge has moved left of the target's width can no longer be hit,
			// so the expected item moves on without any penalty.
			if (nextIndex < itemCount) {
				if (items[1][nextIndex] + (itemRects[0][2] >> 1) < display
						.getImageWidth(GameCanvas.IMG_DANCE_VALID)) {
					++nextIndex;
				}
				if (keyPressed && nextIndex < itemCount) {
					// The hit window is the target's centre plus or minus half its width. If VALID
					// is 40 wide, the window spans x 20..60, and an item with half-width 14
					// overlaps it while its centre lies between 6 and 74.
					if (items[1][nextIndex] - (itemRects[0][2] >> 1) < fieldPos[0]
							+ display.getImageWidth(GameCanvas.IMG_DANCE_VALID) + (display.getImageWidth(GameCanvas.IMG_DANCE_VALID) >> 1)
							&& items[1][nextIndex] + (itemRects[0][2] >> 1) > fieldPos[0]
									+ display.getImageWidth(GameCanvas.IMG_DANCE_VALID)
									- (display.getImageWidth(GameCanvas.IMG_DANCE_VALID) >> 1)) {
						// A matching lane hides the item (status 2 stops its scrolling), starts
						// the burst, scores and starts dancing. A wrong lane starts a stumble
						// instead. A press with no item in the window has no effect.
						if (items[0][nextIndex] == pressedLane) {
							items[3][nextIndex] = 2;
							showHit = true;
							counter = 0;
							++score;
							++nextIndex;
							dancing = true;
						} else {
							stumbling = true;
							action = 3;
							timer = 0;
							partOffset = 1;
						}
					}
				}
			}
			// A hidden star shows again once the stage clock passes its due time.
			for (int i = 0; i < 10; ++i) {
				if (stateTime > stars[4][i] && stars[3][i] == 1) {
					stars[3][i] = 0;
				}
			}
			for (int i = 0; i < 10; ++i) {
				// Visible stars step through frames 2, 1, 0, 1, 2, with row 5 as the direction.
				// They then hide with the due time pushed back by three times the base delay: base
				// 2000, due at 2000, becomes due at 8000.
				if (stars[3][i] == 0) {
					if (stars[5][i] == 0) {
						--stars[0][i];
					} else {
						++stars[0][i];
					}
					if (stars[0][i] == 0) {
						stars[5][i] = 1;
					} else if (stars[0][i] == 2) {
						stars[4][i] += 3 * stars[6][i];
						stars[3][i] = 1;
						stars[5][i] = 0;
					}
				}
			}
			// handle auto movement
			if (timer > 1e3
					&& stumbling == false) {
				if (dancing) {
					if (1 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 100 <= 40) {
						action = 0;
					} else if (1 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 100 <= 70) {
						action = 1;
					} else {
						action = 2;
						partOffset = 0;
						step = -8;
					}
				} else {
					action = 0;
					timer += 1e3;
				}

				if (action == 1) {
					player[0] = 3;
				}
				// The walking direction flips with every pick.
				if (velocity == 5) {
					velocity = -5;
				} else {
					velocity = 5;
				}
				timer -= 1e3;
			} else if (timer > 300 && stumbling == true) {
				if (partOffset == 1) {
					step = -1;
				} else if (partOffset == -1) {
					step = 1;
				}
				partOffset += step;
				if (timer > 540) {
					stumbling = false;
					timer -= 540;
				}
			}
			// handle auto animation
			if (action == 0) {
				if (dancing) {
					switch (player[3]) {
					case 1:
						player[3] = 2;
						bob = 1;
						break;
					case 2:
						player[3] = 1;
						bob = 0;
						break;
					}
				} else if (timer > 500) {
					switch (player[3]) {
					case 1:
						player[3] = 2;
						bob = 1;
						break;
					case 2:
						player[3] = 1;
						bob = 0;
						break;
					}
					timer -= 500;
				}
			}

			switch (action) {
				case 0: {
					if (dancing) {
						// The body bounces between the field edges, inset by its own width, at 5
						// px per tick.
						if (player[1] < fieldPos[0] + heroRects[0][2]) {
							velocity = 5;
						} else if (player[1] > fieldPos[0] + fieldSize[0] - heroRects[0][2]){
							velocity = -5;
						}
						player[1] += velocity;
					}
					break;
				}
				case 1: {
					// Action 1 toggles the arm cell between 3 and 6 on each tick.
					if (player[0] == 6) {
						player[0] = 3;
					} else {
						player[0] = 6;
					}
					break;
				}
				case 2: {
					// Action 2 moves partOffset through 0, -8, -16, -8, 0.
					if (partOffset == 0) {
						step = -8;
					} else if (partOffset == -16) {
						step = 8;
					}
					partOffset += step;
					break;
				}
				case 3: {
					player[0] = 8;
					break;
				}
			}
				

			// Every 200 ms the crowd swaps cells 1 with 3 and 2 with 4, while still pieces in cell
			// 0 stay still.
			if (animTime > 200) {
				for (int k = 0; k < 5; k++) {
					switch (pieces[0][k]) {
					case 1: {
						pieces[0][k] = 3;
						break;
					}
					case 2: {
						pieces[0][k] = 4;
						break;
					}
					case 3: {
						pieces[0][k] = 1;
						break;
					}
					case 4: {
						pieces[0][k] = 2;
						break;
					}
					}
				}
				animTime -= 200;
			}
			// The stage ends only when every item has status 2 and no burst is showing. Queued
			// items become visible once their left edge enters the field. Each unfinished item
			// moves scrollSpeed / pace px per tick with integer division, so a pace of 25 gives 4
			// px and a pace of 30 also gives 4 px.
			roundDone = true;
			for (int i = 0; i < itemCount; ++i) {
				if (items[3][i] == 1) {
					if (items[1][i] - (itemRects[0][2] >> 1) < fieldPos[0]
							+ fieldSize[0]) {
						items[3][i] = 0;
					}
					roundDone = false;
				}
				if (items[3][i] != 2) {
					items[1][i] -= this.scrollSpeed / this.pace;
					roundDone = false;
				}
				// Items that leave on the left are retired as misses, with no score change.
				if (items[1][i] + (itemRects[0][2] >> 1) < fieldPos[0]) {
					items[3][i] = 2;
				}
				if (showHit) {
					roundDone = false;
				}
			}
			if (roundDone) {
				dancing = false;
				action = 0;
				stateTime = 0;
				this.state = 2;
			}
			// Each press is consumed by one tick only.
			keyPressed = false;
			break;
		}
		case 2:
		case 3: {
			stateTime += delta;
			animTime += delta;
			timer += delta;
			for (int i = 0; i < 10; ++i) {
				// stateTime restarts at 0 for the end states, and due times are cut to a tenth
				// here, so stars return sooner: 2000 becomes 200.
				if (stateTime > stars[4][i] / 10 && stars[3][i] == 1) {
					stars[3][i] = 0;
				}
			}
			for (int i = 0; i < 10; ++i) {
				if (stars[3][i] == 0) {
					if (stars[5][i] == 0) {
						--stars[0][i];
					} else {
						++stars[0][i];
					}
					if (stars[0][i] == 0) {
						stars[5][i] = 1;
					} else if (stars[0][i] == 2) {
						stars[4][i] += stars[6][i] * 3;
						stars[3][i] = 1;
						stars[5][i] = 0;
					}
				}
			}
			if (timer >= 500) {
				switch (player[3]) {
				case 1:
					player[3] = 2;
					bob = 1;
					break;
				case 2:
					player[3] = 1;
					bob = 0;
					break;
				}
				timer -= 500;
			}
			// In the end states the crowd cheers: still pieces jump to cell 1 or 2 at random, and
			// the swaps run every 130 ms.
			if (animTime >= 130) {
				for (int k = 0; k < 5; k++) {
					switch (pieces[0][k]) {
					case 0: {
						pieces[0][k] = 1 + (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2;
						break;
					}
					case 1: {
						pieces[0][k] = 3;
						break;
					}
					case 2: {
						pieces[0][k] = 4;
						break;
					}
					case 3: {
						pieces[0][k] = 1;
						break;
					}
					case 4: {
						pieces[0][k] = 2;
						break;
					}
					}
				}
				animTime -= 130;
			}
			if (state == 2) {
				// After 2 s the next stage goes through the banner. After stage 10 the hits become
				// a percentage of the ten rows' item counts. Those counts total 125 for rows 0-9
				// and 180 for rows 10-19, so 100 hits on level 0 record 80.
				if (stateTime >= 2e3) {
					++stage;
					if (stage < 10) {
						state = 3;
						break;
					}
					int sum = 0;
					for (int i = 0; i < 10; ++i) {
						if (level == 1) {
							sum += levelTable[i + 10][0];
						} else {
							sum += levelTable[i][0];
						}
					}
					score = score * 100 / sum;
					display.record(5, (byte) score, level);
					GameUtil.stopIfCurrent(32772);
					GameCanvas.playMenuMusic();
					this.state = 4;
				}
			} else if (state == 3 && display.advanceBanner(delta)) {
				this.state = 0;
			}
			break;
		}
		case 4: {
			display.advanceCoach(delta);
			break;
		}
		}
	}

	public final void handleKey(int keyCode) {
		// Pause works in every state except the result state, and setting entering makes the music
		// restart on the next update.
		if (keyCode == 8192 && state != 4) {
			GameUtil.stopIfCurrent(32772);
			GameUtil.showPauseMenu();
			entering = true;
		}
		switch (state) {
		case 1: {
			// Nine key codes map to lanes 0-8. Lanes 5-8 can only match items from variant-1 rows.
			// Other codes leave keyPressed unchanged.
			switch (keyCode) {
			case 4:
				pressedLane = 0;
				keyPressed = true;
				break;
			case 16:
				pressedLane = 1;
				keyPressed = true;
				break;
			case 32:
				pressedLane = 2;
				keyPressed = true;
				break;
			case 64:
				pressedLane = 3;
				keyPressed = true;
				break;
			case 256:
				pressedLane = 4;
				keyPressed = true;
				break;
			case 512:
				pressedLane = 5;
				keyPressed = true;
				break;
			case 2:
				pressedLane = 6;
				keyPressed = true;
				break;
			case 8:
				pressedLane = 7;
				keyPressed = true;
				break;
			case 128:
				pressedLane = 8;
				keyPressed = true;
				break;
			}
			break;
		}
		case 4: {
			display.onKeyPress(keyCode, score, 3, level);
			break;
		}
		}
	}

	/**
	 * Here the row parameter is the table row (the stage, plus 10 for level 1), not the level field.
	 */
	private void startStage(int row) {
		int i;
		dancing = false;
		itemCount = levelTable[row][0];
		pace = levelTable[row][2];
		variant = levelTable[row][3];
		if (pieces != null) {
			pieces = null;
		}
		// The first two pieces use the flipped transform. The middle piece starts in still cell 0,
		// and the others start in a random cell 0..2.
		pieces = new int[2][5];
		for (int k = 0; k < 5; ++k) {
			if (k < 2) {
				pieces[1][k] = 1;
			} else {
				pieces[1][k] = 0;
			}
			if (k == 2) {
				pieces[0][k] = 0;
			} else {
				pieces[0][k] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 3;
			}
		}
		if (items != null) {
			items = null;
		}
		items = new int[4][itemCount];
		// Items queue to the right of the field, the first centred one item width past the edge,
		// with each gap 1 or 2 item widths. With a 240 field this gives 269, then 298 or 327.
		int accumWidth = this.fieldPos[0] + this.fieldSize[0] + this.itemRects[0][2];
		for (i = 0; i < this.itemCount; i++) {
			items[1][i] = accumWidth;
			items[2][i] = display.getBound(1) - bandHeight / 2;
			if (variant == 1) {
				items[0][i] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 9;
			} else {
				items[0][i] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 5;
			}
			items[3][i] = 1;
			accumWidth += itemRects[0][2] * (1 + ((GameUtil.random.nextInt() & Integer.MAX_VALUE) % 2));
		}
		// The player carries over between stages and is rebuilt only for row 0 or on the first
		// call.
		if (row == 0 || this.player == null) {
			if (this.player != null) {
				this.player = null;
			}
			this.player = new int[4];
			this.player[1] = fieldPos[0] + (fieldSize[0] >> 1);
			this.player[2] = fieldPos[1] + (fieldSize[1] >> 1) - (heroRects[0][3] >> 1) - 9;
			this.player[3] = 1;
			this.player[0] = 4;
		}
		if (this.stars != null) {
			this.stars = null;
		}
		// Stars scatter over the field width and the top third of the background. They start
		// hidden at frame 2 and first appear between 1500 and 3000 ms in.
		this.stars = new int[7][10];
		for (int k = 0; k < 10; ++k) {
			// Stars scatter over the field width and the top third of the background. They start
			// hidden at frame 2 and first appear 1500-3000 ms in.
			this.stars[1][k] = this.fieldPos[0] + ((GameUtil.random.nextInt() & Integer.MAX_VALUE) % 241);
			this.stars[2][k] = this.fieldPos[1] + ((GameUtil.random.nextInt() & Integer.MAX_VALUE) % (display.getImageHeight(GameCanvas.IMG_DANCE_FLOOR) / 3 + 1)) + 10;
			this.stars[0][k] = 2;
			this.stars[4][k] = (GameUtil.random.nextInt() & Integer.MAX_VALUE) % 1501 + 1500;
			this.stars[6][k] = this.stars[4][k];
			this.stars[3][k] = 1;
			this.stars[5][k] = 0;
		}
		// The clocks restart, so the stars' due times count from the start of the stage.
		this.stateTime = 0;
		this.animTime = 0;
		this.timer = 0;
		this.nextIndex = 0;
		this.showHit = false;
		this.stumbling = false;
	}

	/**
	 * Clears every array and unloads the eight images, after which paint and update can no longer
	 * run on this screen.
	 */
	public final void release() {
		pieces = null;
		items = null;
		player = null;
		stars = null;
		levelTable = null;
		fieldPos = null;
		fieldSize = null;
		pieceRects = null;
		itemRects = null;
		markRects = null;
		starRects = null;
		heroRects = null;
		display.unloadImage(GameCanvas.IMG_DANCE_FLOOR);
		display.unloadImage(GameCanvas.IMG_DANCE_VALID);
		display.unloadImage(GameCanvas.IMG_DANCE_STAR);
		display.unloadImage(GameCanvas.IMG_DANCE_EXPLOSE);
		display.unloadImage(GameCanvas.IMG_DANCE_CORPS);
		display.unloadImage(GameCanvas.IMG_DANCE_PUBLIQUE);
		display.unloadImage(GameCanvas.IMG_DANCE_TOUCHES);
		display.unloadImage(GameCanvas.IMG_DANCE_TOUCHES2);
	}
}
