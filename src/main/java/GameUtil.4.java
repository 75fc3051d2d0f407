import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameUtil extends FullCanvas implements Runnable, PlayerListener {

	private static boolean isPlaying;

	private static boolean paused;

	private static long startTime;

	private static long lastTime;

	private static long frameTime;

	private static int keyState;

	private static byte maxLevel;

	private static Image backgroundImage;

	private static boolean canAdvance;

	private static boolean finished;

	private static boolean dirty;

	private static int level2;

	private static int bonus;

	private static int counter;

	private static byte phase;

	private static byte difficulty;

	private static int currentIndex;

	private static byte extraStringCount;

	private static byte difficulty2;

	private static String[] imageNames;

	private static String[] hintLabels;

	private static String currentText;

	private static byte[][] encodedTexts;

	private static boolean[] enabled;

	private static byte[] data;

	private static byte[][] altImageData;

	private static String[] altNames;

	private static byte[] answerBytes;

	private static byte[] buffer;

	private static boolean[] flipX;

	private static byte[] bonusPages;

	private static byte[] bonusDurations;

	private static boolean[] bonusVisible;

	private static byte currentTrack;

	private static int count;

	private static short[] frameDurations;

	private static byte[] buffer2;

	private static byte[] data2;

	private static byte[] glyphAux3;

	private static int charCount;

	private static char[] charBuffer;

	public static int NO_SELECTION = -1;

	private static int glyphCount;

	private static int counter2;

	private static byte[][][] mapLayers;

	private static int[][] coords;

	private static short[][] frameTable;

	private static Image[] images;

	private static int activeSlot = 0;

	private static byte mode = 0;

	private static int[] pendingOptions = null;

	private static int activePack = -1;

	private static Player player;

	private static InputStream stream;

	private static int playCount;

	private static int loopCount;

	private static int[] keyMasks = null;

	private static boolean autoAdvance = true;

	private static long[] timestamps;

	private static int[] durations;

	private static int eventCount = 0;

	private static byte keyInputMode;

	private static int[] pendingEvents;

	private static int eventCount2 = 0;

	private static GameUtil instance;

	private static long currentTime;

	private static long accumulatedTime = 0L;

	private static int stateFlags = 1;

	public static Random random;

	private static int screenWidth = 240;

	private static int screenHeight = 320;

	private static TickThread gameState;

	private static short pendingKey = -1;

	private static boolean isInitialized;

	public static int fontScale;

	private static int[] keyBitMasks;

	public static final int[] itemsOne;

	public static final int[] itemsFour;

	public static final int[] itemsTwo;

	public static final int[] itemsThree;

	private static int[][] frameTiming;

	private static boolean initialized;

	private boolean splashShown = false;

	private int[] choices = new int[4];

	private int[] scratch = new int[4];

	private int hitsLeft = 0;

	private int categoryIndex = 0;

	private int itemIndex = 0;

	private int choiceIndex = 0;

	private byte chosenIndex;

	private byte chosenSlot;

	private static int command;

	private long idleTicks = 0L;

	private long frameDelta = 0L;

	private boolean isAnswered = false;

	private static boolean hasExtraPage;

	private boolean active = false;

	private GameCanvas view;

	private MenuState controller;

	public final void run() {
		// Bit 0 keeps the loop alive. With bits 0 and 1 both set, the loop only repaints every 100
		// ms.
		while ((stateFlags & 1) == 1) {
			try {
				if (isPlaying) {
					exitApp();
					return;
				}
				if ((stateFlags & 3) == 3) {
					Thread.sleep(100L);
					repaint();
					continue;
				}
			} catch (Exception localException1) {
			}
			try {
				Thread.sleep(50L);
			} catch (Exception localException3) {
			}
			// keep at least 65 ms between ticks and cap the catch-up time at 2 s
			currentTime = System.currentTimeMillis();
			// On the first pass there is no previous tick, so the start time is seeded here. This
			// makes the first delta 0 rather than the whole clock value.
			if (accumulatedTime == 0L)
				accumulatedTime = currentTime;
			long timeDelta = currentTime - accumulatedTime;
			// The sleep tops the tick up to 65 ms. Example: 40 ms elapsed leads to a 25 ms sleep,
			// and the time is then re-read.
			if (timeDelta < 65L) {
				try {
					Thread.sleep(65L - timeDelta);
				} catch (Exception localException5) {
				}
				currentTime = System.currentTimeMillis();
				timeDelta = currentTime - accumulatedTime;
			}
			if (timeDelta > 2000L) {
				timeDelta = 2000L;
			}
			if (keyMasks != null) {
				// Due entries are copied into pendingEvents. At most six are copied per tick,
				// because pendingEvents is filled up to index 5.
				for (int i = 0; (i < eventCount) && (eventCount2 < 6); i++) {
					if (timestamps[i] <= currentTime) {
						pendingEvents[(eventCount2++)] = durations[i];
						if (keyInputMode == 1 || timestamps[i] == 0L) {
							// This sets the timestamp to currentTime + 1, so a fired entry cannot
							// fire again in the same millisecond. In mode 1 (or for a zero
							// timestamp) the entry stays armed and repeats on later ticks.
							// Example: timestamp 1000 at time 1040 becomes 1041.
							timestamps[i] += currentTime - timestamps[i] + 1L;
						}
					}
				}
				// In mode 0 the whole queue is dropped after one pass. This includes entries not
				// yet due and entries skipped because six events were already collected.
				if (keyInputMode == 0)
					eventCount = 0;
			}
			if (mode != 0) {
				// wait for the confirm key, then restore the saved key masks
				if (mode == 1) {
					// The current masks must be saved before setKeyMasks replaces them. Mode 2
					// restores them as soon as event 4128 arrives, and it can do so in this same
					// tick.
					pendingOptions = keyMasks;
					int[] mask = new int[1];
					mask[0] = 4128;
					setKeyMasks(mask);
					mode = 2;
				}
				if (mode == 2) {
					int i;
					for (i = 0; i < eventCount2; i++) {
						if (pendingEvents[i] == 4128) {
							setKeyMasks(pendingOptions);
							mode = 0;
							pendingOptions = null;
						}
					}
				}
			} else if ((stateFlags & 3) != 3) {
				long deltaTime = timeDelta;

				// Any canvas size other than 240x320 sets isInitialized and pauses the game.
				if ((getWidth() == screenWidth) && (getHeight() == screenHeight)) {
					isInitialized = false;
				} else {
					isInitialized = true;

					pauseGame();
				}
				// Game timers never advance more than 65 ms per tick, however late the tick is.
				// The 2000 ms clamp above therefore never reaches the games.
				frameDelta = Math.min(deltaTime, 65L);

				try {
					// fontScale selects the current screen state. States change only by assigning
					// it, and the new state runs on the next tick.
					switch (fontScale) {
						case 0:
							try {
								// The first tick in state 0 only starts the splash. Initialisation
								// runs on the following tick.
								if (!splashShown) {
									loadSplash(2000L);
									splashShown = true;
									break;
								}
								initBuffers(false);
								setFont(0, -1, 1);
								view = new GameCanvas();
								view.initialize();

								setSequenceEnabled(false);
								controller = new MenuState(view);
								setFont(0, -1, 1);
								// This start-up sequence is repeated in state 13, and both copies
								// are guarded by initialized. Keep the two in the same order.
								if (!initialized) {
									initCaches();
									loadIndex();

									int index = view.getSlot();

									setPack(index);

									loadPack(1);

									index = view.getSlot();
									setCurrentLevel(index);

									initTabs();
									loadGameData();

									advanceStep();

									setKeyMasks(keyBitMasks);
									setKeyInput(0);
									initScreens();

									controller.select(25, 0);

									loadPack(4);
									selectTab();

									initialized = true;
								}
								resetSlide();
								fontScale = 15;
							} catch (Exception localException6) {
								// A failed initialisation drops back to state 0 so it is retried
								// next tick. The splash is not shown again.
								fontScale = 0;
							}
							break;
						case 2:
						case 9:
						case 12:
						case 17:
						case 18:
						case 19:
						case 26:
						case 31:
						case 32:
						case 33:
						case 35:
						case 36:
						case 37:
						case 38:
						case 44:
						case 45:
						case 50:
						case 51:
							flushEvents();
							// These states wait for an answer and then start the closing sequence
							// in state 60.
							if (isAnswered) {
								stopIfCurrent(32768);
								loadGameData();
								phase = 0;
								finished = true;
								fontScale = 60;
							}
							break;
						case 11:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:
						case 30:
						case 34:
						case 46:
							flushEvents();
							view.update(frameDelta);
							break;
						case 13: {
							if (!initialized) {
								initCaches();
								loadIndex();
								int index = view.getSlot();
								setPack(index);
								loadPack(1);
								index = view.getSlot();
								setCurrentLevel(index);
								initTabs();
								loadGameData();

								advanceStep();

								setKeyMasks(keyBitMasks);
								setKeyInput(0);
								initScreens();

								controller.select(25, 0);

								loadPack(4);
								resetSlide();
								selectTab();

								initialized = true;
							}

							layoutScreen(false);
							if ((view.hasSavedState()) && (hasExtraPage)) {
								fontScale = 17;
							} else {
								view.resetState();
								fontScale = 55;
							}
							// stop the tick thread and wait until it has acknowledged
							TickThread thread = gameState;
							if (thread.running) {
								thread.finished = true;
								thread.running = false;
								while (thread.finished) {
									try {
										Thread.sleep(250L);
									} catch (InterruptedException localInterruptedException) {
									}
								}
							}

							GameCanvas.loader.load(GameCanvas.menuResource);
							// Events collected before the screen change are discarded.
							eventCount2 = 0;
							tick();
							break;
						}
						case 14:
							flushEvents();
							view.update(frameDelta);

							view.elapsedTime += frameDelta;
							break;
						case 15:
							if (loadSplash(frameDelta)) {
								idleTicks = 0L;
								fontScale = 16;
							}
							break;
						case 16:
							// The title appears after 2000 ms in this state.
							idleTicks += frameDelta;
							if (idleTicks > 2000L) {
								layoutScreen(false);
								if ((view.hasSavedState()) && (hasExtraPage)) {
									fontScale = 17;
								} else {
									view.resetState();
									fontScale = 55;
								}
								view.showScreen(GameCanvas.titleScreen);
							}
							break;
						case 27:
							if (active) {
								long tickDelta = frameDelta;

								if ((phase == 2) && (maxLevel < extraStringCount)) {
									// The cast binds to the updated frameTime before the division.
									// Every full 30 ms lowers level2 by one, and the remainder
									// carries over. Example: frameTime 70 gives 2 steps with 10
									// left.
									int steps = (int) (frameTime += tickDelta) / 30;
									long remainder = frameTime % 30L;
									if (steps >= 1) {
										level2 -= steps;
										frameTime = remainder;
										if (bonus + level2 < 0) {
											level2 = 2;

											// A negative frameTime holds the countdown back. About
											// 1530 ms must pass before steps reaches 1 again.
											frameTime = -1500L;
										}
									}
								}
								// While active, any phase other than 0 ends the tick's work here.
								if (phase != 0) {
									break;
								}
							}
							idleTicks += frameDelta;
							if (!autoAdvance) {
								setSequenceEnabled(true);
							}
							if (view.isFlagged()) {
								view.setFlagged(false);
							}
							flushEvents();
							view.update(frameDelta);
							break;
						case 28:
							flushEvents();
							if (activePack >= 0) {
								// 400 is Player.STARTED. A running player is stopped; otherwise
								// loopCount is cleared.
								if ((player != null) && (player.getState() == 400)) {
									stopPlayer();
								} else {
									loopCount = 0;
								}
							}
							break;
						case 42:
							fontScale = 44;
							computeScrollLayout(false);
							break;
						case 43:
							fontScale = 45;
							computeScrollLayout(true);
							break;
						case 47:
							// One choice is revealed per idle tick, up to four. After the fourth,
							// the dialog closes and the state moves to 25.
							if (view.isIdle()) {
								boolean flag = false;
								if (choiceIndex < 4) {
									view.revealChoice(choiceIndex);
									MenuState menu = controller;
									int item = choices[choiceIndex];
									// find the item's position within its category
									int itemSlot;
									// scratch[0] is the list being searched and scratch[1] the
									// position. The lists are searched in order, so the first
									// match wins. itemSlot stays -1 when no list holds the item.
									scratch[0] = 0;
									search: while (true) {
										if (scratch[0] >= 4) {
											itemSlot = -1;
											break;
										}
										switch (scratch[0]) {
											case 0:
												for (scratch[1] = 0; scratch[1] < itemsOne.length; scratch[1]++) {
													if (itemsOne[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											case 1:
												for (scratch[1] = 0; scratch[1] < itemsTwo.length; scratch[1]++) {
													if (itemsTwo[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											case 2:
												for (scratch[1] = 0; scratch[1] < itemsThree.length; scratch[1]++) {
													if (itemsThree[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											case 3:
												for (scratch[1] = 0; scratch[1] < itemsFour.length; scratch[1]++) {
													if (itemsFour[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											default:
												break;
										}
										scratch[0]++;
									}
									menu.select(item, itemSlot);
									view.setWaiting(false);
									choiceIndex += 1;
									flag = true;
								}
								if (flag) {
									fontScale = 30;
								} else {
									view.setFlagged(false);
									view.closeDialog();

									fontScale = 25;
								}
							}
							view.updateLayout();
							break;
						case 48:
						case 49:
							flushEvents();
							view.update(frameDelta);
							break;
						case 55: {
							long phaseDelta = frameDelta;
							// The entry at currentIndex is stepped until finished. Key input is
							// then restored and the state moves to 18.
							if (!finished) {
								updatePhase(answerBytes[currentIndex],
										flipX[currentIndex], phaseDelta);
							}
							if (finished) {
								setKeyMasks(keyBitMasks);
								setKeyInput(0);
								fontScale = 18;
							}
							break;
						}
						case 60: {
							long phaseDelta = frameDelta;
							if (!finished) {
								updatePhase(bonusPages[currentIndex],
										bonusVisible[currentIndex], phaseDelta);
							}
							if (!finished) {
								break;
							}
							// References are dropped before exiting.
							bonusVisible = null;
							bonusDurations = null;
							bonusPages = null;
							flipX = null;
							buffer = null;
							answerBytes = null;
							altNames = null;
							data = null;
							encodedTexts = null;
							hintLabels = null;
							imageNames = null;
							backgroundImage = null;
							currentText = null;

							exitApp();
							break;
						}
						case 71: {
							if ((controller.activeGame == 20)
									&& (view.isFlagged())) {
								view.setWaiting(true);
								int length = 0;
								chosenSlot = -1;
								chosenIndex = -1;
								if (frameTiming.length != 0) {
									scratch[1] = 0;
									scratch[0] = 0;
									while (scratch[0] < frameTiming.length) {
										chosenIndex = indexOf(
												frameTiming[scratch[0]][1],
												frameTiming[scratch[0]][0]);
										if (view.isAvailable(frameTiming[scratch[0]][1],
												chosenIndex)) {
											scratch[1]++;
										}
										scratch[0]++;
									}
									// This retry loop ends only because at least one entry was
									// counted as available. It relies on isAvailable returning the
									// same answer on each call.
									if (scratch[1] != 0) {
										do {
											// Masking clears the sign bit, so the modulo yields
											// 0..n-1. "length - 1 + 1" is just the length.
											scratch[0] = 0
													+ ((random
													.nextInt() & 0x7FFFFFFF) % (frameTiming.length
													- 1 + 1));
											chosenSlot = (byte) frameTiming[scratch[0]][1];
											chosenIndex = indexOf(chosenSlot,
													frameTiming[scratch[0]][0]);
										} while (!view.isAvailable(chosenSlot, chosenIndex));
									}
								}
								// The randomly chosen entry supplies only its own category. Every
								// other category draws random indices until isAvailable accepts
								// one, which needs at least one available item there.
								for (int j = 0; j < 4; j++) {
									if ((frameTiming.length > 0) && (chosenSlot != -1) && (chosenSlot == j)) {
										switch (j) {
											case 0:
												choices[j] = itemsOne[chosenIndex];
												break;
											case 1:
												choices[j] = itemsTwo[chosenIndex];
												break;
											case 2:
												choices[j] = itemsThree[chosenIndex];
												break;
											case 3:
												choices[j] = itemsFour[chosenIndex];
												break;
											default:
												break;
										}
									} else {
										int k;

										do {
											switch (j) {
												case 0:
													length = itemsOne.length;
													break;
												case 1:
													length = itemsTwo.length;
													break;
												case 2:
													length = itemsThree.length;
													break;
												case 3:
													length = itemsFour.length;
													break;
												default:
													break;
											}
											k = 0
													+ ((random
													.nextInt() & 0x7FFFFFFF) % (length - 1 + 1));
										} while (!view.isAvailable(j, k));
										switch (j) {
											case 0:
												choices[j] = itemsOne[k];
												break;
											case 1:
												choices[j] = itemsTwo[k];
												break;
											case 2:
												choices[j] = itemsThree[k];
												break;
											case 3:
												choices[j] = itemsFour[k];
												break;
											default:
												break;
										}
									}
								}
								view.prepareChoices();
								choiceIndex = 0;
								fontScale = 47;
								view.updateLayout();
							}
							flushEvents();
							long deltaTime2 = frameDelta;
							switch (controller.activeGame) {
								case 0: {
									StageScreen menu = controller.bounceGame;
									switch (menu.state) {
										case 0:
											// Difficulty 1 starts setup ten levels higher here,
											// and four higher in the spot game.
											if (menu.difficulty == 1) {
												menu.setup(menu.level + 10);
											} else {
												menu.setup(menu.level);
											}
											menu.canvas.loadResource(GameCanvas.backgroundImageId);
											menu.canvas.loadResource(GameCanvas.brickImageId);
											menu.canvas.loadResource(GameCanvas.brickAltImageId);
											menu.canvas.loadResource(GameCanvas.ballImageId);
											menu.canvas.loadResource(GameCanvas.frameImageId);
											menu.canvas.finishLoading();
											menu.canvas.loadResource(GameCanvas.paddleImageId);
											menu.state = 1;
											break;
										case 1:
											menu.state = 2;
											break;
										case 2:
											menu.elapsed += deltaTime2;
											if (menu.bounceCooldown > 0L) {
												menu.bounceCooldown = Math.max(menu.bounceCooldown
														- deltaTime2, 0L);
											}
											// A round is cleared only when every target and extra
											// is in state 1. State 0 can be hit, states 3 and 4
											// play a 400 ms fade through frames 0 to 3, and state
											// 2 marks a hidden extra.
											menu.cleared = true;
											int j;
											for (j = 0; j < menu.targetCount; j++) {
												if (menu.targets[2][j] != 1) {
													menu.cleared = false;
												}
											}
											for (j = 0; j < menu.extraCount; j++) {
												if (menu.extras[2][j] != 1) {
													menu.cleared = false;
												}
											}
											if (menu.cleared) {
												menu.round++;
												menu.roundHits = 0;
												if (menu.round < 10) {
													if (menu.scoredThisRound) {
														menu.level += 1;
													}
													menu.scoredThisRound = false;
													playSound(32771, 1);
													menu.state = 3;
												} else {
													// Example: 26 hits give 26 * 400 / 104 = 100.
													menu.score = (menu.score * 400 / 104);

													menu.canvas.submitScore(0,
															(byte) menu.score,
															menu.difficulty);
													StageScreen.release();
													GameCanvas.saveRecords();

													menu.state = 4;
												}
											} else {
												for (j = 0; j < menu.targetCount; j++)
													if ((menu.targets[2][j] == 3)
															|| (menu.targets[2][j] == 4)) {
														menu.targets[3][j] += deltaTime2;
														if (menu.targets[3][j] < 100) {
															menu.targets[4][j] = 0;
														} else if (menu.targets[3][j] < 200) {
															menu.targets[4][j] = 1;
														} else if (menu.targets[3][j] < 300) {
															menu.targets[4][j] = 2;
														} else if (menu.targets[3][j] < 400) {
															menu.targets[4][j] = 3;
														} else {
															menu.targets[2][j] = 1;
														}
													}
												for (j = 0; j < menu.extraCount; j++)
													if ((menu.extras[2][j] == 3)
															|| (menu.extras[2][j] == 4)) {
														menu.extras[3][j] += deltaTime2;
														if (menu.extras[3][j] < 100) {
															menu.extras[4][j] = 0;
														} else if (menu.extras[3][j] < 200) {
															menu.extras[4][j] = 1;
														} else if (menu.extras[3][j] < 300) {
															menu.extras[4][j] = 2;
														} else if (menu.extras[3][j] < 400) {
															menu.extras[4][j] = 3;
														} else {
															menu.extras[2][j] = 1;
														}
													}
												menu.hitThisFrame = false;
												if (menu.checkHits) {
													for (j = 0; j < menu.targetCount; j++)
														if ((menu.targets[2][j] == 0)
																&& (menu.collides(
																menu.posX,
																menu.posY,
																menu.targets[0][j],
																menu.targets[1][j],
																GameCanvas.ballImageId,
																menu.targetSize))) {
															stopIfCurrent(8205);
															playSound(8205, 1);
															menu.bounceCooldown = 500L;
															menu.score += 1;
															menu.roundHits += 1;
															menu.targets[2][j] = 3;

															menu.hitThisFrame = true;
															menu.scoredThisRound = true;
														}
													for (j = 0; j < menu.extraCount; j++)
														if ((menu.extras[2][j] == 0)
																&& (menu.collides(
																menu.posX,
																menu.posY,
																menu.extras[0][j],
																menu.extras[1][j],
																GameCanvas.ballImageId,
																menu.extraSize))) {
															stopIfCurrent(8205);
															playSound(8205, 1);
															menu.bounceCooldown = 500L;
															menu.score += 1;
															menu.roundHits += 1;
															menu.extras[2][j] = 3;

															menu.hitThisFrame = true;
															menu.scoredThisRound = true;
														}
												}
												if (menu.elapsed > 5000L) {
													for (j = 0; j < menu.extraCount; j++) {
														if ((menu.extras[2][j] == 2)
																&& (1 + ((random
																.nextInt() & 0x7FFFFFFF) % 100) > 75)) {
															menu.extras[2][j] = 0;
														}
													}
												}
												// A hit check that finds nothing starts every live
												// target and extra fading out.
												if ((!menu.hitThisFrame) && (menu.checkHits)) {
													for (j = 0; j < menu.targetCount; j++) {
														if (menu.targets[2][j] == 0) {
															menu.targets[2][j] = 4;
														}
													}
													for (j = 0; j < menu.extraCount; j++) {
														if ((menu.extras[2][j] == 0)
																|| (menu.extras[2][j] == 2)) {
															menu.extras[2][j] = 4;
														}
													}
												}
												// Movement is per tick, not per millisecond.
												// Example: speedX 50 moves 50 * 240 / 1000 = 12 px,
												// and speedY 50 moves 16 px.
												menu.posX += menu.dirX
														* (menu.speedX * 240 / 1000);

												menu.posY += menu.dirY
														* (menu.speedY * 320 / 1000);

												// bounce off the side walls
												if (menu.posX <= menu.canvas.getImageWidth(GameCanvas.ballImageId) >> 1) {
													menu.dirX = (-menu.dirX);
													menu.posX = (menu.canvas.getImageWidth(
															GameCanvas.ballImageId) >> 1);
													menu.speedX += 2;
													// The wall sound is suppressed for 500 ms after a
													// target hit.
													if (menu.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												} else if (menu.posX
														+ (menu.canvas.getImageWidth(GameCanvas.ballImageId) >> 1) >= 240) {
													menu.dirX = (-menu.dirX);
													menu.posX = (240 - (menu.canvas.getImageWidth(GameCanvas.ballImageId) >> 1));
													menu.speedX += 2;
													if (menu.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												}
												// bounce off the top and bottom of the play area
												if (menu.posY
														- (menu.canvas.getImageHeight(GameCanvas.ballImageId) >> 1) <= 34) {
													menu.dirY = (-menu.dirY);
													menu.posY = (34 + (menu.canvas.getImageHeight(
															GameCanvas.ballImageId) >> 1));
													menu.speedY += 2;
													if (menu.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												} else if (menu.posY
														+ (menu.canvas.getImageHeight(GameCanvas.ballImageId) >> 1) >= 275) {
													menu.dirY = (-menu.dirY);
													menu.posY = (275 - (menu.canvas.getImageHeight(
															GameCanvas.ballImageId) >> 1));
													menu.speedY += 2;
													if (menu.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												}
												// Each bounce adds 2 to the speed. The cap is 50 on
												// difficulty 0 and 70 otherwise.
												if (menu.difficulty == 0) {
													if (menu.speedX > 50) {
														menu.speedX = 50;
													}
													if (menu.speedY > 50) {
														menu.speedY = 50;
													}
												} else {
													if (menu.speedX > 70) {
														menu.speedX = 70;
													}
													if (menu.speedY > 70) {
														menu.speedY = 70;
													}
												}
												// Hits are tested only on ticks where checkHits was
												// set.
												menu.checkHits = false;
											}
											break;
										case 3:
											if (menu.canvas.playTransition(deltaTime2)) {
												menu.state = 0;
											}
											break;
										case 4:
											menu.canvas.update(deltaTime2);
											break;
										default:
											break;
									}
									break;
								}
								case 1: {
									CardScreen menu = controller.cardGame;
									// A queued state is applied at the start of the next tick, so
									// enterState runs before that state's body.
									if (menu.nextState != -1) {
										menu.state = menu.nextState;
										menu.nextState = -1;
										menu.enterState();
									}
									if ((menu.needsReset)
											&& (fontScale != 28)) {
										menu.reset();
										menu.needsReset = false;
									}
									switch (menu.state) {
										case 0:
											if (menu.difficulty == 1) {
												menu.setup(menu.level + 10);
											} else {
												menu.setup(menu.level);
											}
											menu.canvas.loadResource(GameCanvas.cardImageId);
											menu.canvas.loadResource(GameCanvas.backgroundImageId);
											menu.canvas.loadResource(GameCanvas.panelImageId);
											menu.canvas.loadResource(GameCanvas.frameImageId);
											menu.canvas.finishLoading();
											menu.nextState = 1;
											break;
										case 1:
										case 3:
											if (menu.canvas.playTransition(deltaTime2)) {
												menu.state += 1;
												menu.enterState();
											}
											break;
										case 2:
											menu.timer += deltaTime2;
											menu.canvas.update(deltaTime2);
											if (menu.timer > 3000L) {
												// Subtracting instead of zeroing keeps the overshoot
												// for the next interval.
												menu.timer -= 3000L;
												menu.nextState = 3;
												CardScreen.clearSelection();
											}
											break;
										case 4:
											menu.timer += deltaTime2;
											if (menu.timer > menu.revealDelay) {
												menu.timer -= menu.revealDelay;
												menu.nextState = 5;
											}
											break;
										case 5:
											menu.timer += deltaTime2;
											if (menu.answered) {
												CardScreen.clearSelection();
												if (menu.selection[0][0] == menu.correctIndex) {
													menu.score += 10;
													menu.answeredRight = true;
													menu.showCorrect = true;
													menu.timer = 0L;
													playSound(32769, 1);
												} else {
													playSound(32770, 1);
												}
												menu.nextState = 6;
												menu.revealing = true;
											}
											menu.answered = false;
											break;
										case 6:
											menu.timer += deltaTime2;
											// The round advances only once the picked card's field
											// 3 becomes 1. That happens in the final branch, after
											// the reveal, fade and blink steps.
											if (menu.cards[menu.selection[0][0]][3] == 1) {
												menu.round += 1;
												if (menu.round < 10) {
													if (menu.answeredRight) {
														menu.level += 1;
													}
													menu.answeredRight = false;
													menu.nextState = 8;

													playSound(32771, 1);
												} else {
													menu.canvas.submitScore(1,
															(byte) menu.score,
															menu.difficulty);
													CardScreen.clearSelection();
													GameCanvas.saveRecords();
													menu.nextState = 7;
												}
											}
											if (menu.revealing) {
												if (menu.flipStep < menu.flipSteps) {
													menu.flipStep += 1;
													menu.timer = 0L;
												} else if (menu.timer > 1000L) {
													for (int j = 0; j < menu.cards.length; j++) {
														menu.cards[j][3] = 2;
													}
													menu.cards[menu.correctIndex][3] = 0;
													menu.cards[menu.selection[0][0]][3] = 0;

													menu.revealing = false;
													menu.fading = true;
													menu.timer -= 1000L;
												}
											} else if (menu.fading) {
												for (int j = 0; j < menu.cards.length; j++) {
													if (menu.cards[j][3] == 2) {
														if (menu.timer < 100L) {
															menu.cards[j][2] = 1;
														} else if (menu.timer < 200L) {
															menu.cards[j][2] = 2;
														} else if (menu.timer < 300L) {
															menu.cards[j][2] = 3;
														} else {
															menu.cards[j][3] = 1;
														}
													}
												}
												if (menu.timer > 500L) {
													if (menu.selection[0][0] != menu.correctIndex) {
														menu.cards[menu.selection[0][0]][3] = 0;
														menu.blinking = true;
													}
													menu.fading = false;
													menu.timer -= 500L;
												}
											} else if (menu.blinking) {
												if (menu.timer > 500L) {
													if (menu.cards[menu.selection[0][0]][3] == 0) {
														menu.cards[menu.selection[0][0]][3] = 3;
													} else {
														menu.cards[menu.selection[0][0]][3] = 0;
													}
													menu.blinkCount += 1;
													menu.timer -= 500L;
												}
												// Six toggles at 500 ms make the wrong pick blink
												// for 3 s.
												if (menu.blinkCount == 6) {
													menu.blinking = false;
												}
											} else {
												menu.cards[menu.correctIndex][3] = 1;
												menu.cards[menu.selection[0][0]][3] = 1;
											}
											break;
										case 7:
											menu.canvas.update(deltaTime2);
											break;
										case 8:
											if (menu.canvas.playTransition(deltaTime2)) {
												menu.state = 0;
												menu.enterState();
											}
											break;
										default:
											break;
									}

									break;
								}
								case 2: {
									SpotScreen menu = controller.spotGame;
									switch (menu.state) {
										case 0:
											menu.canvas.loadResource(GameCanvas.markerImageId);
											menu.canvas.finishLoading();
											menu.halfSize = (menu.canvas.getImageWidth(GameCanvas.markerImageId) >> 1);
											if (menu.difficulty == 1) {
												menu.setup(menu.level + 4);
											} else {
												menu.setup(menu.level);
											}
											menu.state = 1;
											break;
										case 1:
											// The first round skips the transition.
											if ((menu.canvas.playTransition(deltaTime2))
													|| (menu.round == 0)) {
												menu.spots[3][menu.spotIndex] = 0;
												menu.state = 2;
											}
											break;
										case 2:
											menu.correct = false;
											if (menu.answered) {
												if (menu.spots[2][menu.spotIndex] == menu.selected) {
													playSound(32769, 1);
													menu.state = 4;
													menu.score += 1;
													menu.found += 1;
													menu.selected = -1;
													menu.correct = true;

													menu.canvas.markRegion(
															menu.spots[0][menu.spotIndex]
															- menu.halfSize,
															menu.spots[1][menu.spotIndex]
															- menu.halfSize,
															menu.halfSize << 1,
															menu.halfSize << 1, true);
												} else {
													menu.state = 4;
													playSound(32770, 1);
												}
												menu.timer = 0L;
											}
											menu.answered = false;
											break;
										case 3:
											if (menu.canvas.playAnimation(1, deltaTime2)) {
												menu.advancing = false;
												menu.canvas.resetAnimation();
												menu.state = 2;
											}
											break;
										case 4:
											menu.timer += deltaTime2;
											if (menu.found == menu.total) {
												menu.allFound = true;
											}
											if (menu.timer >= 2000L) {
												menu.allFound = false;
												if ((menu.correct)
														&& (menu.found != menu.total)) {
													menu.advancing = true;
												} else {
													menu.round += 1;
													// Four rounds are played. Finding every spot in a
													// round adds 10 points and, except in the last
													// round, raises the level.
													if (menu.round < 4) {
														if (menu.found == menu.total) {
															menu.score += 10;
															menu.level += 1;
														}
														menu.state = 0;

														playSound(32771, 1);
													} else {
														if (menu.found == menu.total) {
															menu.score += 10;
														}
														// Example: 45 points become 45 * 100 / 90 = 50.
														menu.score = (menu.score * 100 / 90);

														menu.canvas.submitScore(2,
																(byte) menu.score,
																menu.difficulty);
														SpotScreen.release();
														GameCanvas.saveRecords();
														menu.state = 5;
													}
												}
												// advancing stays set across ticks until the
												// animation reports completion. Only then does the
												// next spot open.
												if ((menu.advancing)
														&& (menu.canvas.playAnimation(0,
														deltaTime2))) {
													menu.canvas.resetAnimation();
													menu.spotIndex += 1;
													menu.spots[3][menu.spotIndex] = 0;

													menu.state = 3;
												}
											}
											break;
										case 5:
											menu.canvas.update(deltaTime2);
											break;
										default:
											break;
									}

									break;
								}
								case 3:
								case 4:
									controller.sortGame.update(deltaTime2);
									break;
								case 5:
									controller.matchGame.update(deltaTime2);
									break;
								case 6:
									controller.quizGame.update(deltaTime2);
									break;
								case 7:
									controller.mazeGame.update(deltaTime2);
									break;
								case 8:
									controller.puzzleGame.update(deltaTime2);
									break;
								case 9:
									controller.memoryGame.update(deltaTime2);
									break;
								case 10:
									controller.countGame.update(deltaTime2);
									break;
								case 11:
									controller.colorGame.update(deltaTime2);
									break;
								case 12:
									controller.shapeGame.update(deltaTime2);
									break;
								case 13:
									controller.orderGame.update(deltaTime2);
									break;
								case 14:
									controller.pairGame.update(deltaTime2);
									break;
								case 15:
									controller.findGame.update(deltaTime2);
									break;
								case 16:
									controller.timeGame.update(deltaTime2);
									break;
								case 17:
									controller.dropGame.update(deltaTime2);
									break;
								case 18:
									controller.catchGame.update(deltaTime2);
									break;
								case 19:
									controller.pathGame.update(deltaTime2);
									break;
								case 20:
									controller.shopGame.update(deltaTime2);
									break;
								default:
									break;
							}
							view.refresh();
							break;
						}
						default:
							break;
					}

				} catch (Exception localException9) {
				}
			}
			// The next delta is measured from this tick's start time, so this tick's own
			// processing time counts toward the next tick.
			accumulatedTime = currentTime;
			eventCount2 = 0;
			// Bit 3 of stateFlags is a request handled between ticks. This loop blocks until
			// another thread sets bits 0 and 1. It then resets the command and font and clears bit
			// 3 (&= -9 clears 0x8 only).
			if ((stateFlags & 0x8) == 8) {
				while ((stateFlags & 3) != 3) {
					try {
						Thread.sleep(1L);
					} catch (Exception localException10) {
					}
				}
				command = NO_SELECTION;
				setFont(0, -1, 1);
				stateFlags &= -9;
			}
			// serviceRepaints makes painting finish before the next tick starts.
			if ((stateFlags & 0x1) == 1) {
				repaint();
				serviceRepaints();
			}
		}
	}
}
