import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Static fields keep game, font, sprite and audio state shared by the whole program.
 * handleKeyPress dispatches on fontScale as the screen id.
 */
public final class GameUtil extends FullCanvas implements Runnable,
		PlayerListener {

	private static boolean isPlaying;
	private static boolean started;
	private static long startTime;
	private static long stateTimer;
	private static int frameCount;
	private static byte currentLevel;
	private static Image screenImage;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static boolean paused;
	private static boolean repaintPending;
	private static int canvasWidth;
	private static int canvasHeight;
	private static byte phase;
	private static byte previousPhase;
	private static byte maxLevel;
	private static byte levelCount;
	private static String[] texts;
	private static String[] menuTexts;
	private static String message;
	private static byte[][] levelData;
	private static boolean[] enabled;
	private static byte[] data;
	private static byte[][] levelTables;
	private static String[] labels;
	private static byte[] levelIds;
	private static byte[] buffer;
	private static byte difficulty2;
	private static int count;
	private static byte[] fontData;
	private static byte[] fontIndex;
	private static short[] glyphPositions;
	private static byte[] glyphWidths;
	private static int lineHeight;
	private static char[] glyphChars;
	public static int NO_SELECTION = -1;
	private static int charCount;
	private static int glyphCount;
	private static byte[][][] frames;
	private static int[][] framePositions;
	private static short[][] frameRects;
	private static Image[] images;
	private static int activeSlot = 0;
	private static int activePack = -1;
	private static Player player;
	private static InputStream stream;
	private static int playCount;
	private static int loopCount;
	private static int playerIndex;
	private static long[] soundDurations;
	private static int eventCount2 = 0;
	private static int pendingFlags;
	private static GameUtil instance;
	public static Random random;
	private static GameState gameState;
	private static short pendingKey = -1;
	private static EyeTraining midlet;
	public static int fontScale;
	private static int prevScreen;
	private static final int[] mainMenuItems;
	private static final int[] optionsItems;
	private static final int[] resetOptions;
	private static final int[] variants;
	private static final int[] modeItems;
	private static final int[] soundOptions;
	public static final int[] firstCategoryItems;
	public static final int[] secondCategoryItems;
	public static final int[] thirdCategoryItems;
	public static final int[] fourthCategoryItems;
	private static final int[] settingsItems;
	private static final int[] trainingSettingsItems;
	private static final int[] settingsScreens;
	private static final int[] trainingSettingsScreens;
	private static final int[] mainMenuScreens;
	private static final int[] optionsScreens;
	private static final int[] modeScreens;
	private static final int[] freeModeScreens;
	private static final int[] categories;
	public static final int[] firstCategoryGames;
	public static final int[] fourthCategoryGames;
	public static final int[] secondCategoryGames;
	public static final int[] thirdCategoryGames;
	public static String[] helpText;
	private boolean modeMenuActive = false;
	private boolean freeMenuActive = false;
	private int[] exerciseParams = new int[4];
	private static int settingsIndex;
	private int mainMenuIndex = 0;
	private int optionsIndex = 0;
	private int resetOption = 0;
	private int variantIndex = 0;
	private int modeIndex = 0;
	private int categoryIndex = 0;
	private int itemIndex = 0;
	private int soundOption = 0;
	private int exerciseLevel = 0;
	private int comboCount = 0;
	private byte resultMessage;
	private int progressLevel = 0;
	private boolean exitRequested = false;
	private static boolean helpAvailable;
	private int maxRow = 0;

	private GameCanvas view;
	private MenuState controller;

	/**
	 * Handles a key press for the current screen.
	 * 
	 * @param keyCode
	 *            bitmask of the key that was pressed
	 */
	private void handleKeyPress(int keyCode) {
		// fontScale holds the current screen id. Across screens, key bits 32, 4096 and 16384
		// confirm; 4 and 131072 move to the previous entry; 256 and 262144 move to the next; and
		// 8192 goes back.
		switch (fontScale) {
		case 2:
			switch (keyCode) {
			case 32:
			case 4096:
			// Confirm also resets the menu before going to screen 32; back goes there without a
			// reset.
			case 16384:
				fontScale = 32;
				view.resetMenu();
				return;
			case 8192:
				fontScale = 32;
				break;
			default:
				break;
			}
			return;
		case 9:
			switch (keyCode) {
			case 4:
			case 131072:
				// Adding the length before % keeps the index non-negative. For example, with 3
				// entries, index 0 wraps to (0 - 1 + 3) % 3 = 2.
				modeIndex = (modeIndex - 1 + modeItems.length) % modeItems.length;
				return;
			case 32:
			case 4096:
			case 16384:
				fontScale = freeModeScreens[modeIndex];
				// Screen 9 and screen 33 share modeIndex, but map it through different tables and
				// set different active flags.
				freeMenuActive = true;
				return;
			case 256:
			case 262144:
				modeIndex = (modeIndex + 1) % modeItems.length;
				break;
			case 8192:
				fontScale = prevScreen;
				freeMenuActive = false;
				return;
			default:
				break;
			}
			return;
		case 12:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				fontScale = 31;
				// Leaving for the category list turns selection mode off and saves.
				view.setSelectionMode(false);
				GameCanvas.save();
				return;
			case 8192:
				fontScale = prevScreen;
				break;
			default:
				break;
			}
			return;
		case 14:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					backToMenu();
				}
				break;
			default:
				break;
			}
			// The text handler receives every key, including after a confirm has already left this
			// screen. resultMessage is above -1 whenever screens 44 and 45 come here.
			view.handleInput(keyCode, 224 + resultMessage, 2, 7);
			return;
		case 17:
			switch (keyCode) {
			case 4:
			case 131072:
				view.setSelectedIndex((byte) ((view.selectedIndex() - 1 + helpText.length) % helpText.length));
				return;
			case 32:
			case 4096:
			case 16384:
				// The pack is set and loaded before the level is chosen and applied; the selected
				// index serves as both pack and level.
				selectTab();
				setPack(view.selectedIndex());
				loadPack(1);
				setCurrentLevel(view.selectedIndex());
				applyLevel();
				if (view.hasChoices()) {
					view.showChoices();
					fontScale = 55;
				} else {
					fontScale = 32;
				}
				resetSlide();
				return;
			case 256:
			case 262144:
				view.setSelectedIndex((byte) ((view.selectedIndex() + 1) % helpText.length));
				break;
			case 8192:
				// Back leaves only when there are no choices; otherwise it is ignored.
				if (!view.hasChoices()) {
					fontScale = 32;
					return;
				}
				break;
			default:
				break;
			}
			return;
		case 18:
			switch (keyCode) {
			case 4:
			case 131072:
				soundOption = (soundOption - 1 + soundOptions.length) % soundOptions.length;
				return;
			case 32:
			case 4096:
			case 16384:
				// Option 1 turns sound and vibration off. Any other option turns them on, and only
				// that branch saves.
				if (soundOption == 1) {
					setAudio(false, false);
					view.setSoundEnabled(false);
					restart(true);
					view.applySettings();
				} else {
					setAudio(true, true);
					view.setSoundEnabled(true);
					restart(false);
					view.applySettings();
					GameCanvas.save();
				}
				if (view.isCurrentSlot()) {
					fontScale = 21;
					return;
				}
				fontScale = 20;
				return;
			case 256:
			case 262144:
				soundOption = (soundOption + 1) % soundOptions.length;
				break;
			default:
				break;
			}
			return;
		case 20:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					unloadPack(4);
					enterDetailScreen();
				}
				break;
			default:
				break;
			}
			// Confirm acts only once the view reports ready; the text handler below gets every key
			// either way.
			view.handleInput(keyCode, controller.textId, 6, 6);
			return;
		case 21:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					fontScale = 23;
					view.clearInput();
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 197, 6, 6);
			return;
		case 22:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					view.clearInput();
					fontScale = 48;
					view.openPage();
					view.setPending(false);
					view.applySettings();
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 202, 6, 6);
			return;
		case 23:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					// Starts game 20 at sub screen 0 on the running screen 71.
					controller.openSubScreen(20, 0);
					fontScale = 71;
					controller.setSubScreen(0);
					view.clearInput();
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 199, 6, 6);
			return;
		case 24:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					fontScale = 22;
					view.clearInput();
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 201, 2, 7);
			return;
		case 25:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					controller.openSubScreen(20, 0);
					fontScale = 71;
					controller.setSubScreen(1);
					// Both messages are queued only when the result screen is left.
					view.showMessage(GameCanvas.MSG_SUMMARY);
					view.showMessage(GameCanvas.MSG_SCORE);
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, view.resultTextId(), 5, 6);
			return;
		case 26:
			switch (keyCode) {
			case 4:
			case 131072:
				resetOption = (resetOption - 1 + resetOptions.length) % resetOptions.length;
				return;
			case 32:
			case 4096:
			case 16384:
				// Only option 0 performs the reset; confirming any other option does nothing.
				if (resetOption == 0) {
					view.resetProgress();
					restart(false);
					view.applySettings();
					return;
				}
				break;
			case 256:
			case 262144:
				resetOption = (resetOption + 1) % resetOptions.length;
				break;
			case 8192:
				fontScale = prevScreen;
				return;
			default:
				break;
			}
			return;
		case 27:
			switch (keyCode) {
			case 4:
			case 131072:
				// This menu stops at both ends, while the other menus here wrap around.
				mainMenuIndex = Math.max(mainMenuIndex - 1, 0);
				// skip entries that the current progress has not unlocked
				switch (mainMenuItems[mainMenuIndex]) {
				// Moving up, each progress threshold not yet reached steps back one more entry.
				// For example, landing on 41 with progressLevel 0 steps back three more.
				case 39:
					if (progressLevel < 1) {
						mainMenuIndex--;
					}
					break;
				case 40:
					if (progressLevel < 2) {
						mainMenuIndex--;
					}
					if (progressLevel < 1) {
						mainMenuIndex--;
					}
					break;
				case 41:
					if (progressLevel < 3) {
						mainMenuIndex--;
					}
					if (progressLevel < 2) {
						mainMenuIndex--;
					}
					if (progressLevel < 1) {
						mainMenuIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				setBusy(false);
				switch (mainMenuIndex) {
				// Only index 2 starts a level directly, and it reads levelIds[0]. The old phase is
				// kept in previousPhase before phase is overwritten. Resources are released before
				// the new level is loaded.
				case 2:
					previousPhase = phase;
					currentLevel = levelIds[mainMenuIndex - 2];
					releaseResources();
					loadLevel(currentLevel);
					stateTimer = -1500L;
					phase = 2;
					break;
				default:
					prevScreen = 27;
					// The assignment sits inside the test. Screen 29 is never kept: it is replaced
					// at once by running screen 71, with game 20 opened at sub screen 0.
					if ((fontScale = mainMenuScreens[mainMenuIndex]) == 29) {
						view.prepareRun();
						controller.openSubScreen(20, 0);
						fontScale = 71;
						controller.setSubScreen(0);
					}
					break;
				}
				break;
			case 256:
			case 262144:
				mainMenuIndex = Math.min(mainMenuIndex + 1, mainMenuItems.length - 1);
				// skip entries that the current progress has not unlocked
				switch (mainMenuItems[mainMenuIndex]) {
				// Moving down onto a locked entry jumps past it. The jump is 3 from 39, 2 from 40
				// and 1 from 41, each taken only while that entry's progress threshold is unmet.
				case 39:
					if (progressLevel < 1) {
						mainMenuIndex += 3;
					}
					break;
				case 40:
					if (progressLevel < 2) {
						mainMenuIndex += 2;
					}
					break;
				case 41:
					if (progressLevel < 3) {
						mainMenuIndex++;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// These flags are checked after every key on this screen, handled or not. Bit 1
			// reloads the data and marks it loaded; bit 2 only marks it dirty. Either branch
			// clears all flags, so when both bits are set, bit 2 is dropped without effect.
			if ((pendingFlags & 1) == 1) {
				view.reloadData();
				view.dirty = true;
				view.loaded = true;
				pendingFlags = 0;
				return;
			}
			if ((pendingFlags & 2) == 2) {
				view.dirty = true;
				pendingFlags = 0;
				return;
			}
			break;
		case 28:
			switch (keyCode) {
			case 4:
			case 131072:
				if (view.isCurrentSlot()) {
					settingsIndex = (settingsIndex - 1 + trainingSettingsItems.length) % trainingSettingsItems.length;
					return;
				}
				settingsIndex = (settingsIndex - 1 + settingsItems.length) % settingsItems.length;
				return;
			case 32:
			case 4096:
			case 16384:
				// A 0 in either screen table means "reset progress" rather than a screen. Which
				// table applies depends on isCurrentSlot(), the same test used for navigation.
				// settingsIndex is shared by both lists.
				if (view.isCurrentSlot() && trainingSettingsScreens[settingsIndex] == 0
						|| !view.isCurrentSlot() && settingsScreens[settingsIndex] == 0) {
					view.resetProgress();
					restart(false);
					view.applySettings();
					return;
				}
				prevScreen = 28;
				if (view.isCurrentSlot()) {
					fontScale = trainingSettingsScreens[settingsIndex];
					return;
				}
				fontScale = settingsScreens[settingsIndex];
				return;
			case 256:
			case 262144:
				if (view.isCurrentSlot()) {
					settingsIndex = (settingsIndex + 1) % trainingSettingsItems.length;
					return;
				}
				settingsIndex = (settingsIndex + 1) % settingsItems.length;
				break;
			default:
				break;
			}
			return;
		case 30:
			switch (keyCode) {
			case 1:
				if (view.loaded) {
					if (view.isFreePlay()) {
						// nextInt() can return a negative value. Masking with 0x7fffffff clears
						// the sign bit, so the remainder is 0..75 and the value passed is 25..100.
						// Free play passes the current variant; the other branch draws its own
						// variant of 0 or 1.
						view.setExercise(25 + (random.nextInt() & 0x7fffffff) % 76, exerciseLevel - 1, variantIndex);
					} else {
						exerciseParams[0] = 25 + (random.nextInt() & 0x7fffffff) % 76;
						exerciseParams[1] = (random.nextInt() & 0x7fffffff) % 2;
						view.recordExercise(MenuState.current.gameType, (byte) exerciseParams[0], exerciseParams[1]);
						view.setExercise(exerciseParams[0], categoryIndex, exerciseParams[1]);
					}
					view.clearInput();
				}
				break;
			case 32:
			case 4096:
			case 16384:
				// Confirm is ignored while a mode or free menu is active, or while the view is not
				// ready.
				if (!modeMenuActive && !freeMenuActive && view.isReady()) {
					if (view.isFreePlay()) {
						fontScale = 71;
						boolean[][] categoryState = view.unlockState[view.selectedCategory()];
						if (categoryState[MenuState.current.exerciseIndex][1]) {
							controller.setSubScreen(1);
						} else {
							controller.setSubScreen(0);
						}
						view.startExercise();
					} else if (view.unlockState[categoryIndex][itemIndex][1]) {
						fontScale = 38;
					} else {
						fontScale = 71;
						controller.setSubScreen(0);
						view.startExercise();
					}
					view.clearInput();
					view.setAutoPlay(false);
				}
				break;
			case 8192:
				// Back is ignored on the current slot unless the free menu is active. The input
				// handler below still receives the key.
				if (view.isCurrentSlot() && !freeMenuActive) {
					break;
				}
				if (freeMenuActive) {
					fontScale = 9;
				} else if (view.isFreePlay()) {
					fontScale = 35;
					prevScreen = 30;
				} else {
					fontScale = 37;
				}
				view.clearInput();
				break;
			default:
				break;
			}
			view.handleInput(keyCode, controller.textId, 6, 6);
			return;
		case 31:
			switch (keyCode) {
			case 4:
			case 131072:
				categoryIndex = (categoryIndex - 1 + categories.length) % categories.length;
				return;
			case 32:
			case 4096:
			case 16384:
				fontScale = 37;
				itemIndex = 0;
				view.selectCategory(categoryIndex);
				return;
			case 256:
			case 262144:
				categoryIndex = (categoryIndex + 1) % categories.length;
				break;
			case 8192:
				if (modeMenuActive) {
					fontScale = 33;
					return;
				}
				fontScale = 27;
				return;
			default:
				break;
			}
			return;
		case 32:
			switch (keyCode) {
			case 4:
			case 131072:
				optionsIndex = (optionsIndex - 1 + optionsItems.length) % optionsItems.length;
				// Entry 1 is skipped in both directions while help is unavailable. Moving up
				// returns straight after the extra step.
				if (optionsIndex == 1 && !helpAvailable) {
					optionsIndex = (optionsIndex - 1 + optionsItems.length) % optionsItems.length;
					return;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				// Option 2 opens its mapped screen, 0 resets progress and restarts, and 1 opens
				// the help list (screen 17). Any other index does nothing.
				if (optionsIndex == 2) {
					fontScale = optionsScreens[optionsIndex];
					return;
				}
				if (optionsIndex == 0) {
					view.resetProgress();
					restart(true);
					return;
				}
				if (optionsIndex == 1) {
					fontScale = 17;
					return;
				}
				break;
			case 256:
			case 262144:
				optionsIndex = (optionsIndex + 1) % optionsItems.length;
				if (optionsIndex == 1 && !helpAvailable) {
					optionsIndex = (optionsIndex + 1) % optionsItems.length;
				}
				break;
			case 8192:
				fontScale = prevScreen;
				view.applySettings();
				return;
			default:
				break;
			}
			return;
		case 33:
			switch (keyCode) {
			case 4:
			case 131072:
				modeIndex = (modeIndex - 1 + modeItems.length) % modeItems.length;
				return;
			case 32:
			case 4096:
			case 16384:
				fontScale = modeScreens[modeIndex];
				modeMenuActive = true;
				return;
			case 256:
			case 262144:
				modeIndex = (modeIndex + 1) % modeItems.length;
				break;
			case 8192:
				fontScale = prevScreen;
				modeMenuActive = false;
				return;
			default:
				break;
			}
			return;
		case 34:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					fontScale = 37;
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 195, 6, 6);
			return;
		case 35:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				// Confirm enters the detail screen and then saves.
				enterDetailScreen();
				GameCanvas.save();
				return;
			case 8192:
				fontScale = prevScreen;
				break;
			default:
				break;
			}
			return;
		case 36:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				exitRequested = true;
				return;
			case 8192:
				fontScale = prevScreen;
				break;
			default:
				break;
			}
			return;
		case 37:
			switch (keyCode) {
			case 4:
			case 131072:
				switch (categoryIndex) {
				case 0:
					itemIndex = (itemIndex - 1 + firstCategoryItems.length) % firstCategoryItems.length;
					return;
				case 1:
					itemIndex = (itemIndex - 1 + secondCategoryItems.length) % secondCategoryItems.length;
					return;
				case 2:
					itemIndex = (itemIndex - 1 + thirdCategoryItems.length) % thirdCategoryItems.length;
					break;
				case 3:
					itemIndex = (itemIndex - 1 + fourthCategoryItems.length) % fourthCategoryItems.length;
					return;
				default:
					break;
				}
				return;
			case 32:
			case 4096:
			case 16384:
				// A locked item leads to screen 34, unless the mode menu is active, which opens it
				// anyway.
				if (!view.unlockState[categoryIndex][itemIndex][0] && !modeMenuActive) {
					view.clearInput();
					fontScale = 34;
					return;
				}
				fontScale = 30;
				// The game table is chosen by categories[categoryIndex], while the item lists
				// above are chosen by categoryIndex itself.
				switch (categories[categoryIndex]) {
				case 0:
					controller.openSubScreen(firstCategoryGames[itemIndex], itemIndex);
					return;
				case 1:
					controller.openSubScreen(secondCategoryGames[itemIndex], itemIndex);
					return;
				case 2:
					controller.openSubScreen(thirdCategoryGames[itemIndex], itemIndex);
					break;
				case 3:
					controller.openSubScreen(fourthCategoryGames[itemIndex], itemIndex);
					return;
				default:
					break;
				}
				return;
			case 256:
			case 262144:
				switch (categoryIndex) {
				case 0:
					itemIndex = (itemIndex + 1) % firstCategoryItems.length;
					return;
				case 1:
					itemIndex = (itemIndex + 1) % secondCategoryItems.length;
					return;
				case 2:
					itemIndex = (itemIndex + 1) % thirdCategoryItems.length;
					return;
				case 3:
					itemIndex = (itemIndex + 1) % fourthCategoryItems.length;
					return;
				default:
					return;
				}
			case 8192:
				fontScale = 31;
				return;
			default:
				break;
			}
			return;
		case 38:
			switch (keyCode) {
			case 4:
			case 131072:
				variantIndex = (variantIndex - 1 + variants.length) % variants.length;
				return;
			case 32:
			case 4096:
			case 16384:
				fontScale = 71;
				// The chosen variant index is passed as the sub screen number.
				controller.setSubScreen(variantIndex);
				view.startExercise();
				return;
			case 256:
			case 262144:
				variantIndex = (variantIndex + 1) % variants.length;
				break;
			case 8192:
				fontScale = 30;
				return;
			default:
				break;
			}
			return;
		case 44:
			switch (keyCode) {
			case 16:
			case 32768:
				if (view.scrollPos() > 0) {
					// Pages up by 6 rows without going below 0. For example, position 4 becomes 0.
					view.setScrollPos(Math.max(0, view.scrollPos() - 6));
					return;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				prevScreen = 44;
				if (resultMessage > -1) {
					fontScale = 14;
					view.clearInput();
					view.resetCursor();
					return;
				}
				backToMenu();
				return;
			case 64:
			case 65536:
				// Paging is limited by the larger of the two row counts. For example, with maxRow
				// 20 and scrollPos 12: 18 <= 20, so the new position is min(15, 18) = 15.
				maxRow = view.rowCount(controller.gameType, 0);
				if (maxRow < view.rowCount(controller.gameType, 1)) {
					maxRow = view.rowCount(controller.gameType, 1);
				}
				if (view.scrollPos() + 6 <= maxRow) {
					view.setScrollPos(Math.min(maxRow - 5, view.scrollPos() + 6));
				}
				break;
			default:
				break;
			}
			return;
		case 45:
			switch (keyCode) {
			case 16:
			case 32768:
				if (view.scrollPos() > 0) {
					view.setScrollPos(Math.max(0, view.scrollPos() - 6));
					return;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				prevScreen = 45;
				if (resultMessage > -1) {
					fontScale = 14;
					view.clearInput();
					view.resetCursor();
					return;
				}
				backToMenu();
				return;
			case 64:
			case 65536:
				// Same paging as screen 44, bounded by maxScroll() instead: a page of 6 rows, with
				// the last start at maxScroll() - 5.
				if (view.scrollPos() + 6 <= view.maxScroll()) {
					view.setScrollPos(Math.min(view.maxScroll() - 5, view.scrollPos() + 6));
				}
				break;
			default:
				break;
			}
			return;
		case 46:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				openPendingScreen();
				break;
			default:
				break;
			}
			return;
		case 48:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					// lastExercise[0] is the category and [1] the item. Both indices and the
					// view's category are synced before screen 30 is shown.
					switch (GameCanvas.lastExercise[0]) {
					case 0:
						controller.openSubScreen(firstCategoryGames[GameCanvas.lastExercise[1]], GameCanvas.lastExercise[1]);
						break;
					case 1:
						controller.openSubScreen(secondCategoryGames[GameCanvas.lastExercise[1]], GameCanvas.lastExercise[1]);
						break;
					case 2:
						controller.openSubScreen(thirdCategoryGames[GameCanvas.lastExercise[1]], GameCanvas.lastExercise[1]);
						break;
					case 3:
						controller.openSubScreen(fourthCategoryGames[GameCanvas.lastExercise[1]], GameCanvas.lastExercise[1]);
						break;
					default:
						break;
					}
					view.clearInput();
					view.selectCategory(GameCanvas.lastExercise[0]);
					categoryIndex = GameCanvas.lastExercise[0];
					itemIndex = GameCanvas.lastExercise[1];
					fontScale = 30;
				}
				break;
			case 8192:
				if (view.isReady()) {
					enterDetailScreen();
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 194, 6, 6);
			return;
		case 49:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isReady()) {
					enterDetailScreen();
				}
				break;
			default:
				break;
			}
			view.handleInput(keyCode, 192, 6, 6);
			return;
		case 50:
		case 51:
			switch (keyCode) {
			case 8192:
				if (freeMenuActive) {
					fontScale = 9;
				} else {
					fontScale = 33;
				}
				view.clearInput();
				break;
			default:
				break;
			}
			// fontScale is read after the back key may have changed it, so a back press from
			// screen 50 passes text 117, not 115.
			if (fontScale == 50) {
				view.handleInput(keyCode, 115, 6, 10);
				return;
			}
			view.handleInput(keyCode, 117, 6, 10);
			return;
		/* Running exercise: keys go to the active exercise. */
		case 71:
			switch (controller.gameType) {
			case 0: {
				ReactionExercise reaction = controller.reactionExercise;
				// Back stops the exercise in any state except the result state 4. The state switch
				// below still runs for the same key.
				if (keyCode == 8192 && reaction.state != 4) {
					ReactionExercise.stop();
					exitExercise();
				}
				switch (reaction.state) {
				case 2:
					switch (keyCode) {
					case 32:
					case 16384:
						reaction.confirmed = true;
						break;
					default:
						break;
					}
					return;
				case 4:
					reaction.resultPanel.processKey(keyCode, reaction.resultTextId, 3, reaction.resultLines);
					break;
				default:
					break;
				}
				return;
			}
			case 1: {
				GridExercise grid = controller.gridExercise;
				if (keyCode == 8192 && grid.state != 7) {
					GridExercise.stop();
					exitExercise();
					// The aborted flag is set only after the exercise has been stopped and left.
					grid.aborted = true;
				}
				switch (grid.state) {
				case 5:
					// A cell choice is taken only while the grid is not locked. Key bits 2, 4, ...
					// 512 map in doubling order to choices 0..8.
					if (!grid.locked) {
						// number keys pick one of the nine cells
						switch (keyCode) {
						case 2:
							grid.choice = 0;
							grid.choiceMade = true;
							return;
						case 4:
							grid.choice = 1;
							grid.choiceMade = true;
							return;
						case 8:
							grid.choice = 2;
							grid.choiceMade = true;
							return;
						case 16:
							grid.choice = 3;
							grid.choiceMade = true;
							return;
						case 32:
							grid.choice = 4;
							grid.choiceMade = true;
							return;
						case 64:
							grid.choice = 5;
							grid.choiceMade = true;
							return;
						case 128:
							grid.choice = 6;
							grid.choiceMade = true;
							return;
						case 256:
							grid.choice = 7;
							grid.choiceMade = true;
							return;
						case 512:
							grid.choice = 8;
							grid.choiceMade = true;
							break;
						default:
							break;
						}
						return;
					}
					break;
				case 7:
					grid.resultPanel.processKey(keyCode, grid.resultTextId, 0, grid.resultLines);
					break;
				default:
					break;
				}
				return;
			}
			case 2: {
				KeypadExercise keypad = controller.keypadExercise;
				if (keyCode == 8192 && keypad.state != 5) {
					KeypadExercise.stop();
					exitExercise();
				}
				switch (keypad.state) {
				case 2:
					switch (keyCode) {
					// Key bits 1..512 map in doubling order to choices 0..9. The remaining bits
					// map to 10..15 in the order listed.
					case 1:
						keypad.choice = 0;
						keypad.choiceMade = true;
						return;
					case 2:
						keypad.choice = 1;
						keypad.choiceMade = true;
						return;
					case 4:
						keypad.choice = 2;
						keypad.choiceMade = true;
						return;
					case 8:
						keypad.choice = 3;
						keypad.choiceMade = true;
						return;
					case 16:
						keypad.choice = 4;
						keypad.choiceMade = true;
						return;
					case 32:
						keypad.choice = 5;
						keypad.choiceMade = true;
						return;
					case 64:
						keypad.choice = 6;
						keypad.choiceMade = true;
						return;
					case 128:
						keypad.choice = 7;
						keypad.choiceMade = true;
						return;
					case 256:
						keypad.choice = 8;
						keypad.choiceMade = true;
						return;
					case 512:
						keypad.choice = 9;
						keypad.choiceMade = true;
						return;
					case 1024:
						keypad.choice = 15;
						keypad.choiceMade = true;
						break;
					case 2048:
						keypad.choice = 14;
						keypad.choiceMade = true;
						return;
					case 32768:
						keypad.choice = 13;
						keypad.choiceMade = true;
						return;
					case 65536:
						keypad.choice = 10;
						keypad.choiceMade = true;
						return;
					case 131072:
						keypad.choice = 11;
						keypad.choiceMade = true;
						return;
					case 262144:
						keypad.choice = 12;
						keypad.choiceMade = true;
						return;
					default:
						break;
					}
					return;
				case 5:
					keypad.resultPanel.processKey(keyCode, keypad.resultTextId, 2, keypad.resultLines);
					break;
				default:
					break;
				}
				return;
			}
			case 3:
			case 4:
				controller.exercise3.handleKey(keyCode);
				return;
			case 5:
				controller.exercise5.handleKey(keyCode);
				return;
			case 6:
				controller.exercise6.handleKey(keyCode);
				return;
			case 7:
				controller.exercise7.handleKey(keyCode);
				return;
			case 8:
				controller.exercise8.handleKey(keyCode);
				return;
			case 9:
				controller.exercise9.onKeyPressed(keyCode);
				return;
			case 10:
				controller.exercise10.handleKey(keyCode);
				return;
			case 11:
				controller.exercise11.handleKey(keyCode);
				return;
			case 12:
				controller.exercise12.handleKey(keyCode);
				return;
			case 13:
				controller.exercise13.handleKey(keyCode);
				return;
			case 14:
				controller.exercise14.handleKey(keyCode);
				return;
			case 15:
				controller.exercise15.handleKey(keyCode);
				return;
			case 16:
				controller.exercise16.handleKey(keyCode);
				return;
			case 17:
				controller.exercise17.handleKey(keyCode);
				return;
			case 18:
				controller.exercise18.handleKey(keyCode);
				return;
			case 19:
				controller.exercise19.handleKey(keyCode);
				return;
			case 20:
				controller.exercise20.onKeyPressed(keyCode);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Shows the next pending page, if any; otherwise the detail screen.
	 */
	private void openPendingScreen() {
		// Order matters: a pending page (48) wins over a skippable page (49), and only when
		// neither exists does the detail screen open.
		if (view.canGoBack()) {
			fontScale = 48;
			view.openPage();
			return;
		}
		if (view.canSkip()) {
			fontScale = 49;
			view.skipPage();
			return;
		}
		enterDetailScreen();
	}

	/**
	 * Leaves the result screen that was entered from screen 44 or 45.
	 */
	private void backToMenu() {
		view.clearInput();

		if (prevScreen == 44) {
			// comboCount grows only while the view is unlocked and is capped at 4. Once it reaches
			// 4, every later return from screen 44 goes to screen 46 and shows no messages.
			if (!view.isLocked()) {
				comboCount = Math.min(comboCount + 1, 4);
				if (comboCount == 4) {
					fontScale = 46;
					return;
				}
			}
			openPendingScreen();
		} else {
			// Any other previous screen only clears input; no screen change and no messages.
			if (prevScreen != 45) {
				return;
			}
			if (view.isCurrentSlot()) {
				fontScale = 24;
				view.openSlotScreen();
				return;
			}
			if (view.canGoBack()) {
				fontScale = 48;
				view.openPage();
			} else {
				controller.openSubScreen(20, 0);
				fontScale = 71;
				controller.setSubScreen(0);
			}
		}
		// Reached only by paths that did not return early, so screens 46 and 24 are entered
		// without these messages.
		view.showMessage(GameCanvas.MSG_BACK);
		view.showMessage(GameCanvas.MSG_MENU);
	}

}
