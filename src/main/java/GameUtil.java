/*
 * Runs the whole game from one full-screen canvas. run() is a tick loop that spaces ticks at least
 * 65 ms apart, turns held keys into queued bit-mask events, hands the first event to
 * handleKeyPress, advances the screen named by currentScreen and then repaints; paint() draws that
 * same screen plus any page overlay. Text goes through a bitmap font engine with seven font slots,
 * language packs read from resources as byte-encoded strings, and small caches of expanded text
 * and line breaks that depend on the current font. Sounds play through javax.microedition.media
 * players, progress is kept in record 1 of a record store, and a page sequence read from the gmg2
 * resource runs in phases before the menus and after exit is confirmed. Nearly all state is static
 * and shared by keyPressed, the tick loop and paint, and screen 0 or 13 must run the loading steps
 * (fonts, caches, index, packs, game data) before any other screen uses text.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends FullCanvas
  implements Runnable, PlayerListener {
    /**
     * Set once a link has been handed to the platform in phase 4. The tick loop checks it at the
     * top of each pass and then exits the application.
     */
    private static boolean linkOpened;
    /**
     * True once the current page's title has scrolled fully off, or needs no scrolling.
     * updatePhase advances to the next page only after this.
     */
    private static boolean scrollDone;
    /**
     * Countdown in ms for the page on show. It is 3000 for a main page and 2000 for an extra page,
     * and updatePhase lowers it by each tick's delta.
     */
    private static long pageTime;
    /**
     * The pageTime value at which the title last moved. lastTime minus pageTime gives the time not
     * yet turned into scroll steps.
     */
    private static long lastTime;
    /**
     * Accumulator for the title scroll of the phase 2 page on screen 27. It starts at -1500 so
     * that scrolling waits 1.5 s, and it is also reset to -1500 after each pass.
     */
    private static long frameTime;
    /**
     * Backdrop colour, read from the first palette entry of the page image and filled behind the
     * image.
     */
    private static int pageColor;
    /**
     * Page shown in phase 2. The menu's entry at index 2 sets it from introPages[0].
     */
    private static byte menuPage;

    /**
     * Image of the current page. drawPageBackground draws nothing while it is null.
     */
    private static Image backgroundImage;

    /**
     * Set by resetPhase. The next updatePhase then loads the page image, restarts the page timers
     * and restores savedPhase.
     */
    private static boolean pageReload;

    /**
     * Becomes true only after paintPhase has drawn an intro or bonus page, so a key cannot advance
     * past a page that was never shown.
     */
    private static boolean canAdvance;

    /**
     * Set when the intro or bonus sequence has run past its last page. Screen 55 then moves to
     * screen 18 and screen 60 exits.
     */
    private static boolean finished;

    /**
     * Whether the last page drawn had a footer bar. Phase 2 forces it true because it always draws
     * the footer.
     */
    private static boolean footerShown;

    /**
     * x of the title text while it scrolls. It starts at 2 and falls one pixel per scroll step.
     */
    private static int titleScrollX;

    /**
     * Width in pixels of the current main page's title. At 240 or more the title scrolls instead
     * of being centred.
     */
    private static int titleWidth;

    /**
     * Column of the current language within each page's block of texts, taken from indexMap.
     */
    private static int textColumn;

    /**
     * 0 shows no page, 1 intro pages, 2 the menu page, 3 bonus pages and 4 the link prompt.
     * paintPhase and keyPressed both switch on it.
     */
    private static byte phase;

    /**
     * The phase to return to once phase 0 has loaded the next page, or the phase that was active
     * before the link prompt.
     */
    private static byte savedPhase;

    /**
     * Position in introPages or bonusPages of the page on show.
     */
    private static int currentIndex;

    private static byte imageCount;

    /**
     * Number of texts per main page, one per language column. encodedTexts and altTexts are laid
     * out in blocks of this size.
     */
    private static byte columns;

    /**
     * Pages below this index have a title and a link entry. Pages from here up to mainPageCount +
     * extraStringCount have only an image.
     */
    private static byte mainPageCount;

    private static byte extraStringCount;

    /**
     * Length of the intro sequence as read, used as its end by updatePhase and keyPressed.
     * loadGameData sets it back to 0 after reading.
     */
    private static byte endIndex;

    private static String[] imageNames;

    /**
     * Link target per main page. The empty string means the page has no link and no link label.
     */
    private static String[] pageLinks;

    /**
     * Link target shown by the phase 4 prompt and passed to platformRequest when it is confirmed.
     */
    private static String linkUrl;

    /**
     * Encoded title of page p in column c, stored at p * columns + c.
     */
    private static byte[][] encodedTexts;

    /**
     * The three optional alternate-text entries in gmg2. Once one is disabled, every later one is
     * disabled as well.
     */
    private static boolean[] enabled;

    /**
     * A byte read only for an alternate entry whose name is empty.
     */
    private static byte[] data;

    /**
     * Alternate text of entry e in column c, stored at e * columns + c. refreshAltTexts copies the
     * current column into packTexts 343 to 345.
     */
    private static byte[][] altTexts;

    private static String[] altNames;

    /**
     * Page index, advance step and auto-advance flag for each intro position. keyPressed adds the
     * step to currentIndex, and step 0 blocks manual advance.
     */
    private static byte[] introPages;

    private static byte[] introSteps;

    private static boolean[] introAutoAdvance;

    /**
     * The same three lists for the bonus sequence. loadGameData leaves them empty.
     */
    private static byte[] bonusPages;

    private static byte[] bonusSteps;

    private static boolean[] bonusAutoAdvance;

    /**
     * Intro length as read from gmg2, kept after endIndex is cleared. loadLanguages uses it to
     * decide whether labels exist.
     */
    private static byte introLength;

    /**
     * Height of the footer bar, twice the font ascent capped at 32.
     */
    private static int barHeight;

    /**
     * Height of the title bar, three times the font ascent capped at 48.
     */
    private static int titleBarHeight;

    /**
     * Top of the footer bar, so that the bar ends at the bottom edge of the 320-pixel screen.
     */
    private static int footerY;

    /**
     * Flag read from gmg2. When it is set, the advance key on the phase 2 page opens a link prompt
     * for text 238.
     */
    private static boolean hasLink;

    /**
     * Per-glyph metrics of the current font, indexed by the glyph index that charIndex gives a
     * character: width, height and baseline offset. Entries past glyphCount belong to composite
     * glyphs.
     */
    private static byte[] glyphWidth;

    private static byte[] glyphHeight;

    private static byte[] glyphBaseline;

    /**
     * Top-left corner of each simple glyph within fontImage, stored as signed bytes and read back
     * as 0..255.
     */
    private static byte[] glyphSheetX;

    private static byte[] glyphSheetY;

    /**
     * -1 for a simple glyph. Otherwise it is the first of the two consecutive entries in
     * partGlyph, partX and partY that make up a composite glyph.
     */
    private static short[] glyphParts;

    /**
     * Glyph index of each composite part. Two entries per composite.
     */
    private static byte[] partGlyph;

    private static byte[] partX;

    private static byte[] partY;

    /**
     * Sprite sheet of the current font. drawGlyph clips to one glyph's cell and draws the whole
     * sheet shifted under it.
     */
    private static Image fontImage;

    /**
     * Offset added to a text's top y to reach the glyph baseline, and subtracted for BASELINE
     * anchoring.
     */
    private static int baseline;

    private static int lineGap;

    // Extra horizontal spacing added after each glyph.
    private static int glyphSpacing;
    /**
     * Per label slot: the encoded bytes, the drawn width and the string they were built from.
     * ensureCached rebuilds an entry when getLabel's string changes.
     */
    private static byte[][] cachedData = new byte[19][];
    private static int[] cachedSize = new int[19];
    private static String[] cachedKeys = new String[19];

    /**
     * Shared by every font. A character's position here is its glyph index in all loaded fonts, so
     * an encoded string can be drawn in any of them.
     */
    private static char[] charBuffer;

    /**
     * Resource id of the font whose data is in the glyph fields; -1 before any font is loaded.
     */
    public static int currentFont = -1;

    /**
     * Number of characters in charBuffer. It is also the next glyph index charIndex hands out.
     */
    private static int charCount;

    /**
     * Stored count of simple glyphs plus 2. Only the extra room in the arrays depends on the +2.
     */
    private static int glyphCount;

    /**
     * Whether the font file had the extended header and therefore composite glyphs.
     */
    private static boolean extendedFormat;

    /**
     * Number of composite glyphs in the current font.
     */
    private static int extraGlyphs;

    // Advance used for line breaks and space characters.
    private static byte spaceWidth;

    /**
     * First header byte of the font. It is used as the line height and as the vertical offset for
     * BOTTOM and VCENTER anchors.
     */
    public static int ascent;

    // Font id held by each of the 7 font slots, -1 when free.
    private static byte[] slotFontIds;

    /**
     * Guards the one-time allocation of the seven font slots in initBuffers.
     */
    private static boolean slotsInitialized;

    /**
     * Glyph-sized arrays saved per slot: heights, widths, baselines, partX and partY. A slot holds
     * valid data only while its font is not the current one.
     */
    private static byte[][][] slotGlyphArrays;

    /**
     * Per slot: sheet x, sheet y and partGlyph.
     */
    private static byte[][][] slotSheetArrays;

    /**
     * Per slot: spaceWidth, ascent, lineGap, baseline, extraGlyphs and the extended flag as 1 or
     * 0.
     */
    private static int[][] slotMetrics;

    /**
     * Per slot: the label width array, so that each font keeps its own cachedSize array.
     */
    private static int[][] slotLabelWidths;

    private static short[][] slotGlyphParts;

    private static Image[] slotImages;

    /**
     * Last expansion of each line-cache slot's text. expandString compares against it to see
     * whether escape labels changed.
     */
    private static byte[][] expandedTexts;

    /**
     * Five recent text ids. The low 15 bits hold the id, the top bit records whether the text
     * contains escapes, and -1 marks an empty entry.
     */
    private static short[] escapeMemo;

    /**
     * Next escapeMemo entry to overwrite, cycling 0..4.
     */
    private static int escapeMemoSlot = 0;

    /**
     * Encoded texts by id, 346 entries. Packs fill ranges of them, and ids 343 to 345 hold the
     * alternate texts of the current language.
     */
    private static byte[][] packTexts;

    /**
     * Language whose PACK file supplies the texts. It also selects the text column through
     * indexMap.
     */
    private static byte currentPack;

    /**
     * Entries 0..4 hold the language each pack slot was loaded in, or -1. Entries 5..9 hold the
     * pack's first text id and entries 10..14 its text count.
     */
    private static short[] packLoaded = new short[15];

    /**
     * Five line-break tables, each starting with text id, width, font and spacing. A two-entry
     * stub {id, -1} marks a slot reserved but not yet computed.
     */
    private static short[][] lineCache = new short[5][];

    /**
     * Slot that findCacheSlot evicts next, cycling 0..4.
     */
    private static byte nextCacheSlot = 0;

    /**
     * Encoded language names from resource I. Their count sets the number of languages.
     */
    private static byte[][] indexStrings;

    /**
     * Text column for each language index.
     */
    private static int[] indexMap;

    /**
     * True once any pack has loaded. pauseGame does nothing before that, and loadGameData copies
     * alternate texts only after it.
     */
    private static boolean textsLoaded;

    /**
     * Once set, every later loadData and saveData returns at once.
     */
    private static boolean storageFailed = false;

    /**
     * 0 for normal play, 1 when a save has just failed, and 2 while the failure dialog waits for
     * its confirm key.
     */
    private static byte mode = 0;

    /**
     * Key mask list in use before the failure dialog replaced it, restored when the dialog is
     * confirmed.
     */
    private static int[] savedKeyMasks = null;

    /**
     * Volume levels for the two sound types, overridden by non-zero bytes in resource c.p.
     */
    private static byte midiVolume = 100;

    private static byte amrVolume = 100;

    /**
     * Time of the last sound request that passed the 200 ms throttle.
     */
    private static long lastPlayTime = System.currentTimeMillis();

    /**
     * Whether sounds with the priority bit (32768) may play.
     */
    private static boolean allowPriority = true;

    /**
     * Whether sounds without the priority bit may play.
     */
    private static boolean allowNormal = true;

    /**
     * True while the game is paused. New sounds are refused and stopSound does nothing.
     */
    private static boolean soundSuspended = false;

    /**
     * Id of the loaded sound, or -1. The low 9 bits pick resource a<n>, bits 13 and 14 pick the
     * entry in mimeTypes, and bit 15 marks priority.
     */
    private static int currentSound = -1;

    private static Player player;

    private static InputStream stream;

    /**
     * Index into mimeTypes of the loaded sound, or -1 after a reset.
     */
    private static int soundType;

    /**
     * True when the current sound was started with the priority bit. pauseGame then keeps its
     * remaining plays minus one.
     */
    private static boolean isLooping = false;

    /**
     * Plays left for the current sound, counting the one in progress. playerUpdate restarts the
     * sound while this stays above zero.
     */
    private static int loopCount;

    private static String[] mimeTypes = { "audio/midi", "audio/amr" };

    /**
     * Masks that produce events. A pressed key adds one held entry for each mask that contains its
     * bit, and the entry's event is the whole mask.
     */
    private static int[] keyMasks = null;

    /**
     * Last eight digit keys typed, as a decimal number.
     */
    private static int keySequence;

    private static int sequenceModulus;

    private static boolean sequenceEnabled = true;

    /**
     * Per held entry, the time from which it next produces an event. 0 means it fires on the next
     * tick.
     */
    private static long[] timestamps;

    private static int[] heldMasks;

    /**
     * Number of held entries in use, at most 6.
     */
    private static int heldCount = 0;

    /**
     * With 0 each press yields one event and held entries are cleared every tick. With 1 a held
     * key yields an event every tick until keyReleased removes it.
     */
    private static byte keyInputMode;

    private static int keyPos;

    /**
     * Row r lists the key codes that map to bit 1 << r. The first twelve rows are the digit, '#'
     * and '*' character codes. Any code not listed falls to the empty last row and gives bit 1 <<
     * 19.
     */
    private static final short[][] keyCodes = {
        {48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, new short[0]
    };

    /**
     * Events queued by the tick loop for this tick, at most 6. flushKeys passes only the first one
     * on.
     */
    private static int[] pendingEvents;

    private static int pendingCount = 0;

    /**
     * Bit 1 and bit 2 are set by the two digit sequences in keyPressed and consumed by the handler
     * of screen 27.
     */
    private static int actionFlags;

    /**
     * The canvas created by the public constructor. It is registered as listener on every player.
     */
    private static GameUtil instance;

    private static long currentTime;

    private static long lastTickTime = 0L;

    /**
     * Bit 0 keeps the tick loop running, bits 0 and 1 together mean paused, bit 2 is set by the
     * constructor, and bit 3 is a pause request handled at the end of a tick.
     */
    private static int stateFlags = 1;

    public static Random random;

    /**
     * The only canvas size the game accepts. Any other size pauses it each tick.
     */
    private static int screenWidth = 240;

    private static int screenHeight = 320;

    private static TickThread tickThread;

    private static long elapsedTime = 0L;

    private static Image background = null;

    private static short pendingKey = -1;

    private static int backColor;

    /**
     * Owning MIDlet, used for platformRequest and notifyDestroyed.
     */
    private static EyeTraining midlet;

    private static boolean sizeMismatch;

    /**
     * Screen run by the tick loop, drawn by paint and given keys by handleKeyPress.
     */
    public static int currentScreen;

    /**
     * Screen to return to from confirm dialogs, options and help menus. It also selects texts and
     * soft keys in a few screens.
     */
    private static int prevScreen;

    /**
     * Installed by the loading screens. Every bit from 1 to 262144 appears once, so each known key
     * yields an event equal to its own bit.
     */
    private static int[] keyBitMasks;

    /**
     * Text ids of the menu drawn on screen 27. Entries 39, 40 and 41 are skipped while labelTotal
     * is below 1, 2 and 3.
     */
    private static final int[] mainMenuTexts;

    /**
     * Text ids of the menu on screen 32. The entry for index 0 is rewritten by updateSoundOption,
     * and entry 111 is hidden with one language.
     */
    private static final int[] optionsTexts;

    private static final int[] soundMenuTexts;

    private static final int[] seriesTexts;

    private static final int[] helpMenuTexts;

    /**
     * Text ids of the two-item menus on screens 18 and 19.
     */
    private static final int[] soundQuestionTexts;

    private static final int[] secondQuestionTexts;

    /**
     * Text id of each category's name, in category order.
     */
    private static int[] categoryTexts;

    /**
     * Text id of each exercise in category 0, in the same order as firstCategoryGames.
     */
    public static final int[] firstCategoryTexts;

    public static final int[] secondCategoryTexts;

    public static final int[] thirdCategoryTexts;

    public static final int[] fourthCategoryTexts;

    /**
     * Pause menu texts and their target screens, index by index. A target of 0 marks the entry
     * that toggles sound in place.
     */
    private static final int[] pauseMenuTexts;

    /**
     * Pause menu used while the view reports a first run, shorter than the regular one.
     */
    private static final int[] firstRunPauseTexts;

    private static final int[] pauseMenuScreens;

    private static final int[] firstRunPauseScreens;

    private static int[] languageLogos;

    /**
     * Screen opened by each entry of the menu on screen 27. Index 2 is handled apart by starting
     * the phase 2 page, and 29 starts daily training.
     */
    private static final int[] mainMenuScreens;

    private static final int[] optionsScreens;

    private static final int[] helpMenuScreens;

    private static final int[] pauseHelpScreens;

    /**
     * Maps a category position to the game table used when an exercise is chosen on screen 37.
     */
    private static final int[] categoryCodes;

    /**
     * Game type of each exercise position in category 0. controller.select receives the type and
     * the position.
     */
    public static final int[] firstCategoryGames;

    public static final int[] fourthCategoryGames;

    public static final int[] secondCategoryGames;

    public static final int[] thirdCategoryGames;

    /**
     * Candidate exercises for daily training as {game type, category} pairs. One unlocked
     * candidate may replace the random pick of its category.
     */
    private static int[][] dailyCandidates;

    public static String[] helpText;

    /**
     * A loading word per language, in the same order as languageLogos.
     */
    public static String[] loadingLabels;

    /**
     * Set after the first full load of caches, index, packs and game data, so that screen 13 and
     * later passes skip it.
     */
    private static boolean initialized;
    /**
     * Sized from mainMenuScreens, which the static block fills before any instance exists.
     */
    private short[] sequence =
        new short[mainMenuScreens.length];
    private byte musicTrack = 0;
    private byte subState = 0;
    private byte lastState;
    private byte drawRow = 0;
    private boolean hasMoreBelow;
    private boolean hasMoreAbove;
    private short bonusCount;
    private boolean isFocused;
    private boolean introShown = false;
    private boolean isSubPanelOpen = false;
    private boolean busy = false;

    /**
     * Game type chosen for each of the four categories in a daily training run, played in category
     * order.
     */
    private int[] choices = new int[4];
    /**
     * Counters reused by the daily training loops so that they allocate nothing.
     */
    private int[] scratch = new int[4];

    private static int lastScreen;
    private int cursorRow = 0;
    private int cursorRow2 = 0;
    private int practiceCount = 0;
    private int bestCombo = 0;
    private int hitsLeft = 0;
    /**
     * Selected category on screen 31. It also picks the item list for screen 37 and the lock table
     * in drawMenu.
     */
    private int categoryIndex = 0;
    /**
     * Selected exercise within the category on screen 37.
     */
    private int itemIndex = 0;
    private int cursorY = 0;
    /**
     * Next entry of choices to run in daily training. At 4 the run ends.
     */
    private int choiceIndex = 0;
    private int clickCount = 0;
    private byte columnKey;
    private byte chosenIndex;
    private byte chosenCategory;

    /**
     * Logo image id chosen by pickLanguageLogo. drawTitle draws it.
     */
    private static int logoImage;
    /**
     * Font that was current when the game paused, restored by keyPressed on resume.
     */
    private static int suspendedFont;
    private int lineCount = 0;
    private int lastResponse = 0;
    private int correctCount = 0;
    private long idleTicks = 0L;
    private long frameDelta = 0L;

    /**
     * Set by the confirm on screen 36. The next tick of any of the screens that call flushKeys
     * there starts the exit sequence.
     */
    private boolean exitConfirmed = false;

    private static boolean multiLanguage;

    private boolean active = false;

    private String[] choiceTexts;
    private int answerIndex = 0;

    /**
     * Canvas helper that holds images, saved progress and drawing routines. It is created on
     * screen 0.
     */
    private GameCanvas view;

    /**
     * Holds the current exercise objects and gameType. It is created on screen 0.
     */
    private MenuState controller;
    static {
        short[] cosTable =
            {
                1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913,
                898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642,
                615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0
            };
        sizeMismatch = false;
        keyBitMasks =
            new int[] {
                131072, 262144, 32768, 65536, 4096, 8192, 16384, 1, 2, 4, 8, 16,
                32, 64, 128, 256, 512, 1024, 2048
            };
        mainMenuTexts = new int[] { 96, 97, 39, 40, 41, 98, 99, 101 };
        optionsTexts = new int[] { 104, 111, 112 };
        soundMenuTexts = new int[] { 104 };
        seriesTexts = new int[] { 121, 122 };
        helpMenuTexts = new int[] { 113, 118, 116 };
        soundQuestionTexts = new int[] { 92, 93 };
        secondQuestionTexts = new int[] { 92, 93 };
        categoryTexts = new int[] { 141, 143, 144, 142 };
        firstCategoryTexts = new int[] { 161, 178, 151, 169, 180 };
        secondCategoryTexts = new int[] { 182, 163, 159, 175, 184 };
        thirdCategoryTexts = new int[] { 188, 155, 173, 186, 153 };
        fourthCategoryTexts = new int[] { 167, 149, 165, 157, 171 };
        pauseMenuTexts = new int[] { 95, 97, 104, 99, 94, 101 };
        firstRunPauseTexts = new int[] { 95, 104, 99, 101 };
        pauseMenuScreens = new int[] { 71, 12, 0, 9, 35, 36 };
        firstRunPauseScreens = new int[] { 71, 0, 9, 36 };
        // Logo per language position: English, French, Italian, German, Spanish. pickLanguageLogo
        // also uses these positions as language numbers.
        languageLogos =
            new int[] {
                GameCanvas.IMG_LOGO_EN, GameCanvas.IMG_LOGO_FR, GameCanvas.IMG_LOGO_IT,
                GameCanvas.IMG_LOGO_DE, GameCanvas.IMG_LOGO_ES
            };
        mainMenuScreens = new int[] { 29, 31, 39, 40, 41, 32, 33, 36 };
        optionsScreens = new int[] { 0, 1, 2 };
        int[] dummy = new int[1];
        dummy[0] = 0;
        int[] pairA = { 0, 1 };
        helpMenuScreens = new int[] { 50, 31, 51 };
        pauseHelpScreens = new int[] { 50, 30, 51 };
        int[] pairB = { 0, 1 };
        categoryCodes = new int[] { 0, 1, 2, 3 };
        firstCategoryGames = new int[] { 6, 14, 1, 10, 15 };
        fourthCategoryGames = new int[] { 9, 0, 8, 5, 11 };
        secondCategoryGames = new int[] { 16, 7, 4, 13, 17 };
        thirdCategoryGames = new int[] { 19, 3, 12, 18, 2 };
        // Each pair is {game type, category}. findGameIndex is called with the second value as the
        // category.
        dailyCandidates = new int[][] { { 3, 2 }, { 4, 1 }, { 8, 3 }, { 5, 3 }, { 9, 3 }, { 16, 1 } };
        loadingLabels =
            new String[] { "LOADING", "CHARGEMENT", "CARICAMENTO", "LÄDT", "CARGANDO" };
        initialized = false;
        lastScreen = 0;
        // English logo until pickLanguageLogo runs.
        logoImage = GameCanvas.IMG_LOGO_EN;
        multiLanguage = false;
    }

    /**
     * Reads the first palette entry (PLTE chunk) of a PNG resource as an RGB value.
     */
    private static int readPaletteColor(String name) {
        int value = 0;
        DataInputStream stream = null;
        try {
            (stream = openResource(name)).skip(8L);
            int tag = 0;
            // The walk starts after the 8-byte signature. Each pass skips the previous chunk's
            // data and CRC (length + 4), then reads the next chunk's length and type, stopping
            // when the type matches.
            for(int blockSize = 0; tag != 1347179589; tag = stream.readInt()) {
                stream.skip(blockSize);
                blockSize = stream.readInt() + 4;
            }
            // The three bytes after the type are red, green and blue of palette entry 0, packed as
            // 0xRRGGBB. For example 0x10, 0x20, 0x30 give 0x102030.
            for(int idx = 0; idx < 3; ++idx) {
                value = (value << 8) + stream.readUnsignedByte();
            }
            stream.close();
        } catch(Exception e) {
            // A PNG without a PLTE chunk ends the walk at end of file; its stream is closed here.
            try {
                stream.close();
            } catch(Exception e2) {
            }
        }
        // On failure this returns whatever was packed before the error, 0 if nothing was.
        return value;
    }

    /**
     * Clears the screen to pageColor and centres the page image (anchor 3) in the space the bars
     * leave. flag is the page's step. A main page without step or link gets the title bar's room,
     * any other page with a footer gets the footer's room, and an extra page without a step is
     * centred on the full screen. With titleBarHeight 42 the image centre is at y 139.
     */
    private static void drawPageBackground(Graphics graphics, byte page, byte flag) {
        if(backgroundImage != null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(pageColor);
            graphics.fillRect(0, 0, 240, 320);
            int y;
            if(page < mainPageCount) {
                if(flag == 0 && pageLinks[page].compareTo("") == 0) {
                    y = (320 - titleBarHeight) / 2;
                } else {
                    y = (320 - barHeight) / 2;
                }
            } else if(flag != 0) {
                y = (320 - barHeight) / 2;
            } else {
                y = 160;
            }
            graphics.drawImage(backgroundImage, 120, y, 3);
        }
    }

    /**
     * If createImage throws, backgroundImage keeps its previous value and pageColor and titleWidth
     * are not updated. titleWidth is measured only for main pages, the only ones with a title bar.
     */
    private static void loadPageImage(byte page) {
        try {
            backgroundImage = Image.createImage(new StringBuffer().append("/").append(imageNames[page]).toString());
            pageColor = readPaletteColor(imageNames[page]);
            if(page < mainPageCount) {
                titleWidth = measureWidth(encodedTexts[page * columns + textColumn]);
            }
        } catch(Exception ignored) {}
    }

    /**
     * Called once per tick by screens 55 and 60 with the page at currentIndex. In phase 4 the
     * prompt freezes everything, so the page timer does not run while a link is offered. Otherwise
     * this loads a pending page, counts its time down, scrolls a long title and, when allowed,
     * moves to the next page.
     */
    private static void updatePhase(byte page, boolean allowAdvance, long delta) {
        if(phase != 4) {
            // The page image is loaded here, on the tick after the page change, so that phase
            // stays 0 in between and paint draws no stale page overlay.
            if(pageReload) {
                loadPageImage(page);
                if(page < mainPageCount) {
                    pageTime = 3000L;
                    lastTime = 1500L;
                } else {
                    pageTime = 2000L;
                }
                pageReload = false;
                phase = savedPhase;
                canAdvance = false;
            }
            // delta is the tick loop's frameDelta, at most 65 ms, so a 3000 ms page lasts at least
            // 47 ticks.
            pageTime -= delta;
            if(page < mainPageCount && titleWidth >= 240) {
                // Scrolling starts only once pageTime has fallen 30 ms below lastTime, about 1.5
                // s into a 3 s page, and then moves one pixel per 30 ms. For example, lastTime
                // 1500 and pageTime 1435 give 2 steps with 5 ms left over.
                int steps = (int)(lastTime - pageTime) / 30;
                long remainder = (lastTime - pageTime) % 30L;
                if(steps >= 1) {
                    titleScrollX -= steps;
                    // While any part of the title is still on screen, the leftover milliseconds
                    // carry into the next step. Once it has gone, the page timer is cut to zero so
                    // the page can advance.
                    if(titleWidth + titleScrollX >= 0) {
                        lastTime = pageTime + remainder;
                    } else {
                        titleScrollX = 2;
                        pageTime = 0L;
                        lastTime = -1500L;
                        scrollDone = true;
                    }
                }
            } else {
                scrollDone = true;
            }
            if(allowAdvance && scrollDone && pageTime <= 0L) {
                // Phase 0 means "load the next page". savedPhase holds the mode that phase returns
                // to after the load at 501.
                savedPhase = phase;
                phase = 0;
                ++currentIndex;
                // Only the intro (1) and bonus (3) sequences can end here. For other saved phases
                // the index simply moves on.
                switch(savedPhase) {
                    case 1:
                        if(currentIndex >= endIndex) {
                            phase = 0;
                            finished = true;
                        }
                        break;
                    case 3:
                        if(currentIndex >= bonusPages.length) {
                            phase = 0;
                            finished = true;
                        }
                        break;
                }
                // Sets pageReload, so the next call loads the page at the new currentIndex.
                resetPhase();
            }
        }
    }

    /**
     * Throws if indexMap has not been loaded, so loadIndex must run first.
     */
    private static void setTextColumn(int index) {
        textColumn = indexMap[index];
    }

    /**
     * Marks the page for loading on the next updatePhase call and restarts the title scroll at x
     * 2.
     */
    private static void resetPhase() {
        pageReload = true;
        scrollDone = false;
        titleScrollX = 2;
    }

    /**
     * Font 1 is selected even for extra pages, which have no title bar. The bar sits directly
     * above the footer when one was drawn this frame, otherwise at the bottom edge. For example
     * ascent 14 with a footer gives barY 320 - (42 + 28) = 250. A title narrower than 240 is
     * centred; a wider one is drawn from titleScrollX.
     */
    private static void drawTitleBar(Graphics graphics, byte page) {
        setFont(1, -1, 1);
        if(page >= mainPageCount) {
            return;
        }
        int barY;
        if(footerShown) {
            barY = 320 - (titleBarHeight + Math.min(2 * ascent, 32));
        } else {
            barY = 320 - titleBarHeight;
        }
        graphics.setClip(0, barY, 240, titleBarHeight);
        graphics.setColor(10994376);
        graphics.fillRect(0, barY, 240, titleBarHeight);
        graphics.setColor(856089);
        graphics.drawLine(0, barY, 240, barY);
        graphics.drawLine(0, barY + titleBarHeight - 1, 240, barY + titleBarHeight - 1);
        if(titleWidth < 240) {
            // The text top sits a third of the bar height down, less 2, as in ascent 14: barY + 42
            // / 3 - 2 = barY + 12.
            drawBytesAt(graphics, encodedTexts[page * columns + textColumn], 120, barY + Math.min(3 * ascent, 48) / 3 - 2, 17);
        } else {
            drawBytes(graphics, encodedTexts[page * columns + textColumn], titleScrollX, barY + Math.min(3 * ascent, 48) / 3 - 2);
        }
    }

    /**
     * A footer appears when the page has a step (flag != 0) or a link. The step shows an arrow
     * label at the right edge and the link shows a label at the left.
     */
    private static void drawFooterBar(Graphics graphics, byte page, byte flag) {
        boolean hasText;
        if(page < mainPageCount) {
            hasText = pageLinks[page].compareTo("") != 0;
        } else {
            hasText = false;
        }
        if(flag == 0 && !hasText) {
            footerShown = false;
            return;
        }
        footerShown = true;
        // drawFooterBar sets footerShown, which drawTitleBar reads to lift the title bar above the
        // footer. paintPhase therefore calls this one first.
        graphics.setClip(0, footerY, 240, barHeight);
        graphics.setColor(7804174);
        graphics.fillRect(0, footerY, 240, barHeight);
        setFont(0, -1, 1);
        if(flag != 0) {
            drawArrowLabel(graphics, 240 - spaceWidth, footerY + (barHeight - ascent) / 2, 24);
        }
        if(hasText) {
            drawLinkLabel(graphics, spaceWidth, footerY + (barHeight - ascent) / 2);
        }
    }

    /**
     * The column is indexMap[currentPack], so this must run again after setPack or loadGameData to
     * follow the language. Only enabled entries are copied, and entries are enabled in order.
     */
    private static void refreshAltTexts() {
        for(int idx = 0; idx < 3; ++idx) {
            if(enabled[idx]) {
                // Entry e of the current column goes to text id 343 + e, so screens can draw it as
                // an ordinary pack text.
                packTexts[idx + 343] = altTexts[columns * idx + indexMap[currentPack]];
            }
        }
    }

    /**
     * The prompt replaces the current phase. keyPressed leaves it with the open key (4096) or
     * clears it with the back key (8192).
     */
    private static void enterLinkPhase(String url) {
        savedPhase = phase;
        phase = 4;
        linkUrl = url;
    }

    /**
     * Reads gmg2 in a fixed order, and any exception silently skips the rest, including the bar
     * sizes at the end. A partly read file therefore leaves partly filled arrays and the previous
     * bar sizes, 0 before the first successful read. The leading header fields are read and
     * discarded, apart from the link flag.
     */
    private static void loadGameData() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(Class.forName("EyeTraining").getResourceAsStream("gmg2"))).readByte();
            stream.readUTF();
            stream.readByte();
            hasLink = stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            columns = stream.readByte();
            imageCount = stream.readByte();
            mainPageCount = stream.readByte();
            // imageNames must hold the mainPageCount main pages followed by the extraStringCount extra
            // pages, so the stored imageCount has to cover both.
            imageNames = new String[imageCount];
            pageLinks = new String[mainPageCount];
            encodedTexts = new byte[columns * mainPageCount][];
            // Per main page: the image name, the link, then one title text per language column.
            for(int idx = 0; idx < mainPageCount; ++idx) {
                imageNames[idx] = stream.readUTF();
                pageLinks[idx] = stream.readUTF();
                for(int j = idx * columns; j < (idx + 1) * columns; ++j) {
                    encodedTexts[j] = encodeText(stream.readUTF());
                }
            }
            extraStringCount = stream.readByte();
            // Extra pages carry only an image name, stored right after the main pages.
            for(int page = mainPageCount; page < mainPageCount + extraStringCount; ++page) {
                imageNames[page] = stream.readUTF();
            }
            altTexts = new byte[3 * columns][];
            enabled = new boolean[3];
            data = new byte[3];
            altNames = new String[3];
            // Each alternate entry is a flag, then a name, an optional byte when the name is
            // empty, and one text per column. A cleared flag ends the list, and setting idx to 4
            // stops the loop.
            for(int idx = 0; idx < 3; ++idx) {
                enabled[idx] = stream.readBoolean();
                if(enabled[idx]) {
                    altNames[idx] = stream.readUTF();
                    if(altNames[idx].compareTo("") == 0) {
                        data[idx] = stream.readByte();
                    }
                    for(int j = idx * columns; j < (idx + 1) * columns; ++j) {
                        altTexts[j] = encodeText(stream.readUTF());
                    }
                } else {
                    for(int j = idx + 1; j < 3; ++j) {
                        enabled[j] = false;
                    }
                    idx = 4;
                }
            }
            // introLength keeps the sequence length because endIndex is reset to 0 below.
            introLength = endIndex = stream.readByte();
            introPages = new byte[endIndex];
            introSteps = new byte[endIndex];
            introAutoAdvance = new boolean[endIndex];
            // Each intro entry is a page index, an advance step and an auto-advance flag, three
            // values read in this order.
            for(int idx = 0; idx < endIndex; ++idx) {
                introPages[idx] = stream.readByte();
                introSteps[idx] = stream.readByte();
                introAutoAdvance[idx] = stream.readBoolean();
            }
            // With endIndex 0, startIntro finishes at once unless endIndex is set to a positive
            // value later.
            endIndex = 0;
            bonusPages = new byte[0];
            bonusSteps = new byte[0];
            bonusAutoAdvance = new boolean[0];
            stream.close();
            // Bar heights scale with the font ascent and are capped. For example, ascent 14 gives
            // 28 and 42 and footerY 292, while ascent 20 hits the caps of 32 and 48.
            barHeight = Math.min(2 * ascent, 32);
            titleBarHeight = Math.min(3 * ascent, 48);
            footerY = 320 - barHeight;
            // Before any pack has loaded, packTexts would be replaced by the first loadPack
            // anyway, which then calls refreshAltTexts itself.
            if(textsLoaded) {
                refreshAltTexts();
            }
        } catch(Exception ignored) {}
    }

    /**
     * With no intro pages the sequence is marked finished at once, so screen 55 moves straight on.
     * Otherwise the first page is scheduled to load on the next updatePhase, with phase 1 restored
     * after the load.
     */
    private static void startIntro() {
        if(endIndex == 0) {
            phase = 0;
            finished = true;
        } else {
            currentIndex = 0;
            finished = false;
            resetPhase();
            savedPhase = 1;
            phase = 0;
        }
    }

    /**
     * Draws the page overlay over whatever paint drew for the screen. Phases 1 and 3 set
     * canAdvance here, so keys act only on a page that has been shown.
     */
    private static void paintPhase(Graphics graphics) {
        switch(phase) {
            case 1:
                drawPageBackground(graphics, introPages[currentIndex], introSteps[currentIndex]);
                drawFooterBar(graphics, introPages[currentIndex], introSteps[currentIndex]);
                drawTitleBar(graphics, introPages[currentIndex]);
                canAdvance = true;
                break;
            // The menu page always shows the arrow label, so it reuses the footer code without a
            // link label.
            case 2: {
                drawPageBackground(graphics, menuPage, (byte) 1);
                footerShown = true;
                graphics.setClip(0, footerY, 240, barHeight);
                graphics.setColor(7804174);
                graphics.fillRect(0, footerY, 240, barHeight);
                setFont(0, -1, 1);
                drawArrowLabel(graphics, 240 - spaceWidth, footerY + (barHeight - ascent) / 2, 24);
                break;
            }
            case 3:
                drawPageBackground(graphics, bonusPages[currentIndex], bonusSteps[currentIndex]);
                drawFooterBar(graphics, bonusPages[currentIndex], bonusSteps[currentIndex]);
                drawTitleBar(graphics, bonusPages[currentIndex]);
                canAdvance = true;
                break;
            // Link prompt: a grey backdrop, a bordered panel with text 89 wrapped and centred in
            // it, and a footer with text 91 at the right and the link label at the left. With
            // ascent 14 (min 28) the panel starts at y 36 and is 226 high.
            case 4: {
                setFont(1, -1, 1);
                Graphics graphics1 = graphics;
                int min = Math.min(2 * ascent, 32);
                graphics1.setClip(0, 0, 240, 320);
                graphics1.setColor(6250854);
                graphics1.fillRect(0, 0, 240, 320);
                graphics1.setColor(14149610);
                graphics1.fillRect(30, (320 - min) / 8, 180, 240 - min / 2);
                graphics1.setColor(856089);
                graphics1.drawRect(30, (320 - min) / 8, 179, 240 - min / 2 - 1);
                drawWrappedText(graphics, 89, 240 / 2, 160 - barHeight, 180 - 1, 240 - barHeight / 2, 0, 3);
                graphics.setClip(0, footerY, 240, barHeight);
                graphics.setColor(7804174);
                graphics.fillRect(0, footerY, 240, barHeight);
                setFont(0, -1, 1);
                drawEncoded(graphics, 91, 240 - spaceWidth, footerY + (barHeight - ascent) / 2, 24);
                drawLinkLabel(graphics, spaceWidth, footerY + (barHeight - ascent) / 2);
                break;
            }
        }
    }

    /**
     * Reads one record per simple glyph (character, width, height, sheet x, sheet y, baseline
     * offset), then, in the extended format, one per composite glyph (character, width, height,
     * baseline, and two parts of character, dx and dy). charIndex gives each character its shared
     * glyph index and the arrays grow when that index is past their end.
     */
    private static void loadFontData(DataInputStream stream) {
        short slot = 0;
        try {
            glyphCount = stream.readShort() + 2;
            if (extendedFormat) {
                extraGlyphs = stream.readShort();
            } else {
                extraGlyphs = 0;
            }
            // Allocates fresh glyph arrays sized for this font, so data of the font saved just
            // before in its slot is not overwritten.
            initBuffers(false);
            for (int idx = 2; idx < glyphCount; idx++) {
                char ch = stream.readChar();
                int index;
                if ((index = charIndex(ch)) >= glyphWidth.length) {
                    growBuffers(index + 1);
                }
                glyphWidth[index] = stream.readByte();
                glyphHeight[index] = stream.readByte();
                glyphSheetX[index] = stream.readByte();
                glyphSheetY[index] = stream.readByte();
                glyphBaseline[index] = stream.readByte();
                glyphParts[index] = -1;
            }
            for (int idx = 0; idx < extraGlyphs; idx++) {
                char ch = stream.readChar();
                int index;
                if ((index = charIndex(ch)) >= glyphWidth.length) {
                    growBuffers(index + 1);
                }
                glyphWidth[index] = stream.readByte();
                glyphHeight[index] = stream.readByte();
                glyphBaseline[index] = stream.readByte();
                // Each composite glyph takes two consecutive slots in partGlyph, partX and
                // partY. slot counts them across all composites.
                glyphParts[index] = slot;
                for (int sub = 0; sub < 2; sub++) {
                    // The part's character must already have a glyph index. Otherwise encodeText
                    // returns null, and the exception that follows ends loading of the rest
                    // without notice.
                    partGlyph[slot] = encodeText("" + stream.readChar())[0];
                    partX[slot] = stream.readByte();
                    partY[slot] = stream.readByte();
                    slot++;
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Composite glyphs draw their two parts through recursive calls. A simple glyph is drawn by
     * clipping to its cell and drawing the whole sheet shifted so the glyph's sheet rectangle
     * lands at (x, y - baseline offset), anchor TOP|LEFT. Glyphs fully off the 240x320 screen or
     * with zero size are skipped.
     */
    private static void drawGlyph(Graphics graphics, int index, int x, int y) {
        if (glyphParts[index] != -1) {
            int slot = glyphParts[index];
            int firstX;
            byte secondX;
            // A negative second offset moves the first part right by its magnitude and puts the
            // second at x. For partX {3, -5} the first part goes to x + 5 and the second to x.
            if (partX[slot + 1] < 0) {
                firstX = -partX[slot + 1];
                secondX = 0;
            } else {
                firstX = partX[slot];
                secondX = partX[slot + 1];
            }
            drawGlyph(graphics, partGlyph[slot], x + firstX, y + partY[slot]);
            slot++;
            drawGlyph(graphics, partGlyph[slot], x + secondX, y + partY[slot]);
            return;
        }
        int glyphX = x;
        int glyphY = y - glyphBaseline[index];
        byte glyphW = glyphWidth[index];
        byte glyphH = glyphHeight[index];
        int originX = glyphSheetX[index] & 255;
        int originY = glyphSheetY[index] & 255;
        if (glyphX <= 240 && glyphY <= 320 && glyphX + glyphW >= 0 && glyphY + glyphH >= 0
                && glyphW != 0 && glyphH != 0) {
            graphics.setClip(glyphX, glyphY, glyphW, glyphH);
            graphics.drawImage(fontImage, glyphX - originX, glyphY - originY, 20);
        }
    }

    /**
     * Width of label slot index in the current font, rebuilt first if the label changed.
     */
    private static int getCachedSize(int index) {
        ensureCached(index);
        return cachedSize[index];
    }

    private static byte[] getCachedData(int index) {
        ensureCached(index);
        return cachedData[index];
    }

    /**
     * Rebuilds the slot when getLabel returns a different string, or when the width is 0, which is
     * how saveAndSelectSlot forces a re-measure after a font change. Returns whether the string
     * was unchanged.
     */
    private static boolean ensureCached(int index) {
        String s = getLabel(index);
        boolean same = s.equals(cachedKeys[index]);
        if (!same || cachedSize[index] == 0) {
            byte[] bytes = encodeText(s);
            cachedKeys[index] = s;
            cachedSize[index] = measureWidth(bytes);
            cachedData[index] = bytes;
        }
        return same;
    }


    private static int selectedIndex = -1;

    /**
     * Linear search over all known characters. An unknown character is appended, with the buffer
     * grown by 10 when it is full, so indices stay stable for the life of the program.
     */
    private static int charIndex(char ch) {
        for (int i = 0; i < charCount; i++) {
            if (charBuffer[i] == ch) return i;
        }
        if (charCount >= charBuffer.length) {
            char[] grown = new char[charCount + 10];
            System.arraycopy(charBuffer, 0, grown, 0, charBuffer.length);
            charBuffer = grown;
        }
        charBuffer[charCount] = ch;
        return charCount++;
    }

    /**
     * The first call creates the seven empty font slots. When a glyph count is known it allocates
     * per-glyph arrays of glyphCount + extraGlyphs entries, and the later allocations replace the
     * earlier ones. It also sets currentFont to -1, which loadFont corrects after loading.
     */
    private static void initBuffers(boolean reset) {
        if (!slotsInitialized) {
            slotFontIds = new byte[7];
            for (int i = 0; i < 7; i++) slotFontIds[i] = -1;
            slotGlyphArrays = new byte[7][5][];
            slotSheetArrays = new byte[7][3][];
            slotMetrics = new int[7][6];
            slotLabelWidths = new int[7][];
            slotGlyphParts = new short[7][];
            slotImages = new Image[7];
            slotsInitialized = true;
        }
        if (glyphCount == 0) return;
        glyphWidth = new byte[glyphCount + extraGlyphs];
        glyphHeight = new byte[glyphCount + extraGlyphs];
        glyphSheetX = new byte[glyphCount];
        glyphSheetY = new byte[glyphCount];
        glyphBaseline = new byte[glyphCount + extraGlyphs];
        fontImage = null;
        glyphParts = new short[glyphCount + extraGlyphs];
        if (extendedFormat) {
            partGlyph = new byte[extraGlyphs << 1];
            partX = new byte[extraGlyphs << 1];
            partY = new byte[extraGlyphs << 1];
        }
        // Created once for all fonts. When the first font has at least 10 glyphs, the digits '0'
        // to '9' and '-' take glyph indices 0 to 10.
        if (charBuffer == null) {
            charBuffer = new char[Math.max(glyphCount + extraGlyphs, 11)];
            if (glyphCount + extraGlyphs >= 10) {
                for (int i = 0; i < 10; i++) {
                    charBuffer[i] = (char) ('0' + i);
                }
                charBuffer[10] = '-';
                charCount = 11;
            }
        }
        currentFont = -1;
        fontImage = null;
        glyphWidth = new byte[glyphCount + extraGlyphs];
        glyphHeight = new byte[glyphCount + extraGlyphs];
        glyphSheetX = new byte[glyphCount + extraGlyphs];
        glyphSheetY = new byte[glyphCount + extraGlyphs];
        glyphBaseline = new byte[glyphCount + extraGlyphs];
        glyphParts = new short[glyphCount + extraGlyphs];
        if (extendedFormat) {
            partGlyph = new byte[extraGlyphs << 1];
            partX = new byte[extraGlyphs << 1];
            partY = new byte[extraGlyphs << 1];
        }
    }

    /**
     * Loads font resId into the first free slot of the seven and returns false when all are taken.
     * saveAndSelectSlot first stores the outgoing font and switches to the empty slot, and the
     * loaded data stays in the static fields until the next switch stores it in the slot. The
     * spaceIndex argument is overwritten before use. A font already in a slot is only selected,
     * with spacing 0.
     */
    private static boolean loadFont(int resId, int spaceIndex) {
        if (findSlot(resId) == -1) {
            int slot = -1;
            for (int i = 0; i < 7; i++) {
                if (slotFontIds[i] == -1) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) return false;
            saveAndSelectSlot(slot);
            slotFontIds[slot] = (byte) resId;
            try {
                int fontId = resId;
                // Each font is a metrics file fn<id>.bin plus a sheet fn<id>.png. A missing
                // metrics file leaves the slot claimed but empty.
                DataInputStream in = openResource(new StringBuffer().append("fn").append(fontId).append(".bin").toString());
                int firstByte = in.readByte();
                int secondByte = in.readByte();
                GameUtil.spaceWidth = in.readByte();
                // Optional "FAC" header marks the extended format
                if (firstByte == 70 && secondByte == 65 && GameUtil.spaceWidth == 67) {
                    extendedFormat = true;
                    firstByte = in.readByte();
                    secondByte = in.readByte();
                    GameUtil.spaceWidth = in.readByte();
                }
                // In the plain header the three bytes are ascent, baseline and space width.
                baseline = secondByte;
                ascent = firstByte;
                loadFontData(in);
                // Space and no-break space draw no glyph. They only advance by the header's width,
                // and glyphParts -1 marks them.
                if ((spaceIndex = charIndex(' ')) >= glyphWidth.length) {
                    growBuffers(spaceIndex + 1);
                }
                glyphWidth[spaceIndex] = GameUtil.spaceWidth;
                glyphParts[spaceIndex] = -1;
                if ((spaceIndex = charIndex('\u00a0')) >= glyphWidth.length) {
                    growBuffers(spaceIndex + 1);
                }
                glyphWidth[spaceIndex] = GameUtil.spaceWidth;
                glyphParts[spaceIndex] = -1;
                in.close();
                String imageName = new StringBuffer().append("fn").append(fontId).append(".png").toString();
                try {
                    fontImage = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
                } catch (Exception e) {
                }
                System.gc();
            } catch (Exception e) {
            }
        } else {
            setFont(resId, -1, 0);
        }
        // initBuffers cleared currentFont during the load, so the new font becomes current here.
        if (currentFont == -1) {
            currentFont = resId;
        }
        return true;
    }

    public static boolean selectFont(int fontId) {
        return setFont(fontId, -1, 1);
    }

    /**
     * spacing sets the inter-glyph spacing; -1 leaves it unchanged. selectFont passes 1, and
     * a reselect from loadFont passes 0.
     */
    private static boolean setFont(int fontId, int charIndex, int spacing) {
        // Returns false only when the font has to be loaded and every slot is taken. An already
        // loaded font is switched in through its slot.
        boolean success = true;
        if (fontId != currentFont) {
            int slot;
            if ((slot = findSlot(fontId)) == -1) {
                success = loadFont(fontId, -1);
                if (success) currentFont = fontId;
            } else {
                saveAndSelectSlot(slot);
                currentFont = fontId;
            }
        }
        if (spacing != -1) {
            glyphSpacing = spacing;
        }
        return success;
    }

    /**
     * Byte 255 is followed by an id whose cached data is drawn at the top y. Byte 254 advances by
     * spaceWidth. Other glyphs are drawn on the baseline.
     */
    private static void drawGlyphs(Graphics g, byte[] text, int x, int y, int first, int last) {
        // Glyphs are placed on y + baseline, while escape labels go through drawBytes at the top
        // y, which adds the baseline itself.
        int baseY = y + baseline;
        for (int i = first; i <= last; i++) {
            int ch = text[i] & 0xFF;
            if (ch == 255) {
                i++;
                byte labelId = text[i];
                byte[] labelBytes = getCachedData(labelId);
                drawBytes(g, labelBytes, x, y);
                x += getCachedSize(labelId);
            } else if (ch == 254) {
                x += spaceWidth;
            } else {
                drawGlyph(g, ch, x, baseY);
                x += ch == 254 ? spaceWidth : glyphWidth[ch] + glyphSpacing;
            }
        }
    }

    /**
     * The flags use the Graphics anchor bits: BASELINE lifts the text by the baseline, BOTTOM by
     * the ascent, VCENTER by half the ascent, HCENTER moves left by half the width and RIGHT by
     * the full width. TOP and LEFT need no shift. Text drawn with the BASELINE flag therefore has
     * its top at y - baseline.
     */
    private static void drawAligned(Graphics g, byte[] text, int x, int y, int first, int last, int flags) {
        if ((flags & 64) != 0) y -= baseline;
        else if ((flags & 32) != 0) y -= ascent;
        else if ((flags & 2) != 0) y -= ascent >> 1;
        if ((flags & 1) != 0) x -= measureRange(text, 0, last) >> 1;
        else if ((flags & 8) != 0) x -= measureRange(text, 0, last);
        drawGlyphs(g, text, x, y, 0, last);
    }

    /**
     * Draws nothing when the string contains a character that has no glyph index.
     */
    public static void drawString(Graphics g, String text, int x, int y, int flags) {
        byte[] encoded;
        if ((encoded = encodeText(text)) == null) return;
        drawBytesAt(g, encoded, x, y, flags);
    }

    private static void drawBytesAt(Graphics g, byte[] encoded, int x, int y, int flags) {
        drawAligned(g, encoded, x, y, 0, encoded.length - 1, flags);
    }

    private static void drawBytes(Graphics g, byte[] encoded, int x, int y) {
        drawGlyphs(g, encoded, x, y, 0, encoded.length - 1);
    }

    /**
     * Width of a whole encoded text; a null text measures 0.
     */
    private static int measureWidth(byte[] text) {
        if (text == null) return 0;
        return measureRange(text, 0, text.length - 1);
    }

    /**
     * Both ends are inclusive. An escape takes two bytes, and every glyph adds glyphSpacing, including
     * the last.
     */
    private static int measureRange(byte[] text, int first, int last) {
        if (text == null) return 0;
        int width = 0;
        // For example two glyphs 5 and 6 wide with spacing 1 measure 13. A newline (254) adds
        // spaceWidth, and an escape adds its label's cached width.
        for (int i = first; i <= last; i++) {
            if ((text[i] & 0xFF) == 255) {
                width += getCachedSize(text[++i]);
            } else {
                width += (text[i] & 0xFF) == 254 ? spaceWidth : glyphWidth[text[i] & 0xFF] + glyphSpacing;
            }
        }
        return width;
    }

    // Maps characters to glyph indices: '\n' becomes 254, '\uFFFF' escapes the next char as 255 + code.
    private static byte[] encodeText(String raw) {
        // Each character takes exactly one output byte. Glyph indices are stored as bytes and read
        // back with & 0xFF, so a font can use indices 0..253 before they collide with the two
        // markers. An escape char must be followed by the label number. For example "A", escape, 4
        // becomes {index of A, 255, 4}. A character without a glyph makes the whole result null.
        char[] chars = raw.toCharArray();
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == '\n') {
                result[i] = (byte) -2;
            } else if (ch == '\uFFFF') {
                result[i] = -1;
                result[++i] = (byte) chars[i];
            } else {
                int idx;
                for (idx = 0; idx < charCount; idx++) {
                    if (ch == charBuffer[idx]) {
                        result[i] = (byte) idx;
                        break;
                    }
                }
                if (idx == charCount) return null;
            }
        }
        return result;
    }

    /**
     * A null text gives "". An escape is replaced by its label's current string, so the result
     * reflects live values.
     */
    private static String decodeText(byte[] encoded) {
        StringBuffer sb = new StringBuffer();
        if (encoded == null) return "";
        for (int i = 0, len = encoded.length; i < len; i++) {
            if ((encoded[i] & 0xFF) == 254) {
                sb.append('\n');
            } else if ((encoded[i] & 0xFF) == 255) {
                sb.append(getLabel(encoded[++i]));
            } else {
                sb.append(charBuffer[encoded[i] & 0xFF]);
            }
        }
        return sb.toString();
    }

    /**
     * Stores the current font's arrays and metrics into the slot of currentFont, then makes slot
     * newSlot current. Arrays are stored by reference, so one font's arrays are never shared with
     * another slot.
     */
    private static void saveAndSelectSlot(int newSlot) {
        int slot;
        if ((slot = findSlot(currentFont)) != -1) {
            slotGlyphArrays[slot][0] = glyphHeight;
            slotGlyphArrays[slot][1] = glyphWidth;
            slotGlyphArrays[slot][2] = glyphBaseline;
            slotGlyphArrays[slot][3] = partX;
            slotGlyphArrays[slot][4] = partY;
            slotSheetArrays[slot][0] = glyphSheetX;
            slotSheetArrays[slot][1] = glyphSheetY;
            slotSheetArrays[slot][2] = partGlyph;
            slotLabelWidths[slot] = cachedSize;
            slotGlyphParts[slot] = glyphParts;
            slotMetrics[slot][0] = spaceWidth;
            slotMetrics[slot][1] = ascent;
            slotMetrics[slot][2] = lineGap;
            slotMetrics[slot][3] = baseline;
            slotMetrics[slot][4] = extraGlyphs;
            slotMetrics[slot][5] = extendedFormat ? 1 : 0;
            slotImages[slot] = fontImage;
        }
        glyphHeight = slotGlyphArrays[newSlot][0];
        glyphWidth = slotGlyphArrays[newSlot][1];
        glyphBaseline = slotGlyphArrays[newSlot][2];
        partX = slotGlyphArrays[newSlot][3];
        partY = slotGlyphArrays[newSlot][4];
        glyphSheetX = slotSheetArrays[newSlot][0];
        glyphSheetY = slotSheetArrays[newSlot][1];
        partGlyph = slotSheetArrays[newSlot][2];
        cachedSize = slotLabelWidths[newSlot];
        glyphParts = slotGlyphParts[newSlot];
        spaceWidth = (byte) slotMetrics[newSlot][0];
        ascent = slotMetrics[newSlot][1];
        lineGap = slotMetrics[newSlot][2];
        baseline = slotMetrics[newSlot][3];
        extraGlyphs = slotMetrics[newSlot][4];
        extendedFormat = slotMetrics[newSlot][5] == 1;
        fontImage = slotImages[newSlot];
        // Label widths depend on the font, so zeroing them makes ensureCached re-measure every
        // label in the newly selected font. A slot that has none yet gets a fresh 19-entry array.
        if (cachedSize != null) {
            for (int i = 0; i < cachedSize.length; i++) cachedSize[i] = 0;
        } else cachedSize = new int[19];
    }

    /**
     * Returns the slot holding font resId. -1 is never looked up, so empty slots are not matched.
     */
    private static int findSlot(int resId) {
        if (resId != -1) {
            for (int i = 0; i < 7; i++) {
                if (slotFontIds[i] == resId) return i;
            }
        }
        return -1;
    }

    // Enlarges the per-glyph arrays to newSize, keeping their contents.
    private static void growBuffers(int newSize) {
        // partGlyph, partX and partY are indexed by part entry rather than glyph index, so they do
        // not grow here.
        byte[] newData = new byte[newSize];
        System.arraycopy(glyphWidth, 0, newData, 0, glyphWidth.length);
        glyphWidth = newData;
        newData = new byte[newSize];
        System.arraycopy(glyphHeight, 0, newData, 0, glyphHeight.length);
        glyphHeight = newData;
        newData = new byte[newSize];
        System.arraycopy(glyphBaseline, 0, newData, 0, glyphBaseline.length);
        glyphBaseline = newData;
        newData = new byte[newSize];
        System.arraycopy(glyphSheetX, 0, newData, 0, glyphSheetX.length);
        glyphSheetX = newData;
        newData = new byte[newSize];
        System.arraycopy(glyphSheetY, 0, newData, 0, glyphSheetY.length);
        glyphSheetY = newData;
        short[] newFrame = new short[newSize];
        System.arraycopy(glyphParts, 0, newFrame, 0, glyphParts.length);
        glyphParts = newFrame;
    }

    /**
     * Returns the text with every escape replaced by its label's bytes. A text without escapes is
     * returned as the packTexts array itself. The result is stored in the text's line-cache slot,
     * and a changed expansion resets that slot to a stub so getLines computes the breaks again.
     */
    private static byte[] expandString(int textId) {
        byte[] original = packTexts[textId];
        byte[] expanded;
        if (hasEscapes(textId)) {
            int cacheIndex = findCacheSlot(textId);
            expanded = original;
            byte[] composed = null;
            int i = 0;
            // Each character of a label encodes to one byte, so the length is the original length
            // minus 2 per escape plus the label's length. For example 6 bytes with one escape to
            // "12" give 6 - 2 + 2 = 6.
            int totalLen = expanded.length;
            while (i < expanded.length) {
                if ((expanded[i] & 0xFF) == 255) {
                    totalLen = totalLen - 2;
                    i++;
                    byte codeByte = expanded[i];
                    String cachedStr = getLabel(codeByte);
                    totalLen += cachedStr.length();
                }
                i++;
            }
            int outIdx = 0;
            composed = new byte[totalLen];
            int bi = 0;
            while (bi < expanded.length) {
                if ((expanded[bi] & 0xFF) == 255) {
                    bi++;
                    byte codeByte = expanded[bi];
                    byte[] cachedBytes = getCachedData(codeByte);
                    int ci = 0;
                    while (ci < cachedBytes.length) {
                        composed[outIdx] = cachedBytes[ci];
                        outIdx++;
                        ci++;
                    }
                } else {
                    composed[outIdx] = expanded[bi];
                    outIdx++;
                }
                bi++;
            }
            byte[] result = composed;
            // An earlier expansion for this slot is compared byte by byte. When the slot's line
            // cache has been freed, the result is returned without being stored.
            if (expandedTexts[cacheIndex] != null) {
                if (lineCache[cacheIndex] == null) {
                    return result;
                }
                boolean unchanged = false;
                byte[] old = expandedTexts[cacheIndex];
                byte[] cur = result;
                if (old != null) {
                    int len = cur.length;
                    if (len == old.length) {
                        unchanged = true;
                        for (len--; len >= 0; len--) {
                            if (cur[len] != old[len]) {
                                unchanged = false;
                                len = -1;
                            }
                        }
                    }
                }
                if (unchanged) {
                    return result;
                }
            }
            expandedTexts[cacheIndex] = result;
            lineCache[cacheIndex] = new short[2];
            lineCache[cacheIndex][0] = (short) textId;
            lineCache[cacheIndex][1] = -1;
            return result;
        } else {
            return original;
        }
    }

    /**
     * The answer is remembered for the five most recent ids, in a ring, so repeated draws of the
     * same text skip the scan. Ids must fit in 15 bits. For example id 120 with escapes is stored
     * as 0x8078.
     */
    private static boolean hasEscapes(int textId) {
        boolean hasEscape = false;
        for (int i = 0; i < escapeMemo.length; i++) {
            if ((escapeMemo[i] & 0x7FFF) == textId) {
                hasEscape = (escapeMemo[i] & 0x8000) == 32768;
                return hasEscape;
            }
        }
        byte[] data = packTexts[textId];
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) == 255) {
                hasEscape = true;
                break;
            }
        }
        escapeMemo[escapeMemoSlot] = (short) textId;
        if (hasEscape) escapeMemo[escapeMemoSlot] |= 0x8000;
        escapeMemoSlot = (escapeMemoSlot + 1) % 5;
        return hasEscape;
    }

    /**
     * Returns null when the stream fails or ends.
     */
    private static String readUtf(DataInputStream in) {
        String s = null;
        try {
            s = in.readUTF();
        } catch (Exception ignored) {
        }
        return s;
    }

    // Line breaks as (end index, width) pairs after a 4-entry header of text, width, font and spacing.
    private static short[] getLines(int text, int width) {
        // A cached entry is reused only if it was built for the same width, font (currentFont)
        // and spacing (glyphSpacing), and the text has no escapes, because escaped text can expand
        // differently each time.
        int slot = findCacheSlot(text);
        // A stub entry has -1 in its width field, so it never matches a real width and the table
        // is rebuilt.
        if (lineCache[slot] != null && lineCache[slot][1] == width && lineCache[slot][2] == currentFont && lineCache[slot][3] == glyphSpacing && !hasEscapes(text)) {
            return lineCache[slot];
        } else {
            // Only the space glyph counts as a break point. Its glyph index is looked up each time
            // because encodeText depends on the shared character table.
            byte[] breakChars = encodeText(" ");
            byte breakChar = breakChars[0];
            lineCache[slot] = new short[2];
            lineCache[slot][0] = (short) text;
            lineCache[slot][1] = -1;
            byte[] line = expandString(text);
            int[] temp = new int[(line.length << 1) + 4];
            temp[0] = text;
            temp[1] = width;
            temp[2] = currentFont;
            temp[3] = glyphSpacing;
            int lineIdx = 4, lineStart = 0, curWidth = 0, lastBreak = 0, lastBreakWidth = 0;
            for (short i = (short) 0; i < line.length; i++) {
                byte ch = line[i];
                // A newline closes the line at its own index with the width so far. drawGlyphs
                // later draws that byte as a space advance.
                if ((ch & 0xFF) == 254) {
                    temp[lineIdx++] = i;
                    temp[lineIdx++] = curWidth;
                    lineStart = i + 1;
                    lastBreak = i;
                    lastBreakWidth = curWidth = 0;
                } else {
                    if (ch == breakChar) {
                        lastBreak = i;
                        lastBreakWidth = curWidth;
                    }
                    curWidth += (ch & 0xFF) == 254 ? spaceWidth : glyphWidth[ch & 0xFF] + glyphSpacing;
                    // The spacing after the last glyph does not count against the width, so the
                    // test allows width + glyphSpacing.
                    if (curWidth > width + glyphSpacing) {
                        // When the line has no space of its own (none yet, or only the one that
                        // ended the previous line), the break falls just before the current glyph
                        // and that line's width is measured again. For example "ab cd" with glyphs
                        // and space 11 wide and width 30 breaks at the space as (2, 22) and ends
                        // with (4, 22). A stored end includes the space, but its width does not.
                        if (lastBreak == 0 || lineIdx > 4 && lastBreak == temp[lineIdx - 2]) {
                            lastBreak = i - 1;
                            lastBreakWidth = measureRange(line, lineStart, i - 1);
                        }
                        temp[lineIdx++] = lastBreak;
                        temp[lineIdx++] = lastBreakWidth;
                        lineStart = lastBreak + 1;
                        curWidth = measureRange(line, lineStart, i);
                    }
                }
            }
            // The last line closes at the final byte unless a newline or break already ended
            // exactly there.
            if (line.length > 0 && lineStart != line.length) {
                temp[lineIdx++] = line.length - 1;
                temp[lineIdx++] = curWidth;
            }
            lineCache[slot] = new short[lineIdx];
            for (int i = 0; i < lineIdx; i++) {
                lineCache[slot][i] = (short) temp[i];
            }
            return lineCache[slot];
        }
    }

    /**
     * Returns the slot already holding text, or else evicts the next slot in the ring and hands it
     * out empty. expandedTexts of an evicted slot is kept and later compared against.
     */
    private static final int findCacheSlot(int text) {
        for (int i = 0; i < 5; i++) {
            if (lineCache[i] != null && lineCache[i][0] == text) {
                return i;
            }
        }
        lineCache[nextCacheSlot] = null;
        byte cacheIndex = nextCacheSlot;
        nextCacheSlot = (byte) (++nextCacheSlot % 5);
        return cacheIndex;
    }

    /**
     * Sets up empty text storage, marks the five pack slots unloaded and clears the expansion and
     * escape memos. It must run before loadPack or any drawing of pack texts.
     */
    private static void initCaches() {
        packTexts = new byte[346][];
        for (int i = 0; i < 5; i++) {
            packLoaded[i] = -1;
        }
        expandedTexts = new byte[5][];
        escapeMemo = new short[5];
        for (int i = 0; i < 5; i++) escapeMemo[i] = -1;
    }

    private static void loadIndex() {
        try {
            DataInputStream in = openResource("I");
            indexStrings = new byte[in.readByte()][];
            indexMap = new int[indexStrings.length];
            for (int i = 0; i < indexStrings.length; i++) {
                indexStrings[i] = encodeText(readUtf(in));
                indexMap[i] = in.readByte();
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads one pack slot from PACK<currentPack> and skips the read when it is already loaded in
     * this language. The file starts with an unsigned-short offset per pack, and each offset
     * counts from the end of its own entry. For example pack 1 reads its offset at bytes 2-3, and
     * offset 100 puts its block at byte 104. A block holds the first text id, the count, then that
     * many UTF strings.
     */
    public static void loadPack(int pack) {
        if (packLoaded[pack] == currentPack) return;
        try {
            DataInputStream in = openResource(new StringBuffer().append("PACK").append(currentPack).toString());
            in.skip(pack << 1);
            int offset = in.readUnsignedShort();
            in.skip(offset);
            short stringIndex = 0;
            short stringCount = 0;
            try {
                stringIndex = in.readShort();
                stringCount = in.readShort();
            } catch (Exception ignored) {
            }
            packLoaded[pack + 5] = stringIndex;
            packLoaded[pack + 10] = stringCount;
            for (int i = 0; i < stringCount; i++) {
                String data = readUtf(in);
                packTexts[stringIndex++] = encodeText(data);
            }
            in.close();
            System.gc();
            // The slot is marked loaded only after all its strings were read, so a missing file
            // leaves it unloaded.
            packLoaded[pack] = (short) currentPack;
            if (enabled != null) refreshAltTexts();
            if (!textsLoaded) textsLoaded = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the text ids the pack filled and marks the slot unloaded. An unloaded slot is left
     * alone.
     */
    public static void unloadPack(int packSlot) {
        if (packLoaded[packSlot] == -1) return;
        int stringIndex = packLoaded[packSlot + 5];
        short stringCount = packLoaded[packSlot + 10];
        for (int i = 0; i < stringCount; i++) {
            packTexts[stringIndex++] = null;
        }
        packLoaded[packSlot] = -1;
    }

    /**
     * Switching language reloads every loaded pack from the new language's file, because their
     * stored language no longer matches. All text caches are then cleared, since the bytes behind
     * cached ids have changed.
     */
    private static void setPack(int packIndex) {
        setTextColumn(currentPack = (byte) packIndex);
        for (int i = 0; i < 5; i++) {
            if (packLoaded[i] != -1) loadPack(i);
        }
        for (int i = 0; i < 5; i++) lineCache[i] = null;
        expandedTexts = new byte[5][];
        escapeMemo = new short[5];
        for (int i = 0; i < 5; i++) escapeMemo[i] = -1;
    }

    /**
     * HCENTER and RIGHT are applied here and swapped for TOP, so drawAligned does not shift x a
     * second time. For example flags 3 become (3 & ~1) | 16 = 18, leaving only VCENTER for
     * drawAligned.
     */
    public static void drawEncoded(Graphics g, int index, int x, int y, int flags) {
        int first = 0, last = packTexts[index].length - 1;
        int origFlags = flags;
        x = (flags & 1) != 0 ? x - (measureRange(packTexts[index], 0, last) >> 1) : (flags & 8) != 0 ? x - measureRange(packTexts[index], 0, last) : x;
        drawAligned(g, packTexts[index], x, y, first, last, (origFlags & 1) != 0 ? origFlags & -2 | 16 : (origFlags & 8) != 0 ? origFlags & -9 | 16 : origFlags | 16);
    }

    private static int frameCount;

    /**
     * Draws text textId wrapped to width from line startLine on. x is the left edge, the centre
     * when anchor has HCENTER, and the left edge of a right-aligned block when it has RIGHT.
     * Returns true when every remaining line fitted or startLine is past the end, and false when
     * it stopped early.
     */
    public static boolean drawWrappedText(Graphics graphics, int textId, int x, int y, int width, int height, int startLine, int anchor) {
        byte[] bs = expandString(textId);
        short[] breaks;
        int lineCount = ((breaks = getLines(textId, width)).length - 4) / 2;
        if (startLine >= lineCount) {
            return true;
        }
        int lineHeight = ascent;
        int charStart = 0;
        int centered = 0;
        int rightAligned = 0;
        // A line starts only if its top is at most this value. For y 100, height 60 and ascent 14
        // that is 146: lines go at 100, 114, 128 and 142, and a fifth line would stop drawing.
        int bottom = height + (y - lineHeight);
        if ((anchor & 1) != 0) {
            centered = 1;
        } else if ((anchor & 8) != 0) {
            x += width;
            rightAligned = 1;
        }
        if ((anchor & 2) != 0) {
            // VCENTER moves the block up by half its height minus one line. Three lines of ascent
            // 14 move up by 14.
            y -= lineHeight * (lineCount - 1) / 2;
        }
        if (startLine != 0) {
            // The first character of startLine is just past the previous line's stored end.
            charStart = breaks[2 * (startLine - 1) + 4] + 1;
        }
        for (int line = startLine; line < lineCount; line++) {
            int shift = 0;
            int entry = (line << 1) + 4;
            if (centered != 0) {
                shift = breaks[entry + 1] / 2;
            }
            if (rightAligned != 0) {
                shift = breaks[entry + 1];
            }
            drawGlyphs(graphics, bs, x - shift, y, charStart, breaks[entry]);
            // stop when the next line would fall below the area and more lines remain
            if ((y += lineHeight) > bottom && line < lineCount - 1) {
                return false;
            }
            charStart = breaks[entry] + 1;
        }
        return true;
    }

    /**
     * Number of wrapped lines of a text at the given width in the current font.
     */
    public static int getLineCount(int textId, int width) {
        return (getLines(textId, width).length - 4) / 2;
    }

    /**
     * Plain string of a pack text with its escapes filled in.
     */
    public static String getText(int i) {
        return decodeText(packTexts[i]);
    }

    /**
     * Opens the named store without creating it when the listing shows it exists, and otherwise
     * creates it. Any failure falls back to a plain create. It can return null when every attempt
     * fails, and callers then fail inside their own try blocks.
     */
    private static RecordStore openRecordStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e1) {
        }
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e1) {
            }
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e1) {
            }
        }
        try {
            // a new store gets an empty first record so record 1 always exists
            if (store.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i < 1; i++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e1) {
                }
            }
        } catch (Exception e1) {
        }
        return store;
    }

    /**
     * Returns record 1 as a stream, or null when storage failed earlier, the record is empty or
     * reading fails. The slot argument does not select a record.
     */
    public static ByteArrayInputStream loadData(int slot) {
        ByteArrayInputStream input = null;
        if (storageFailed) {
            return null;
        }
        RecordStore store = openRecordStore("eyetraining");
        try {
            byte[] record;
            if ((record = store.getRecord(1)) != null && record.length != 0) {
                input = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e1) {
        }
        return input;
    }

    /**
     * Overwrites record 1 with the whole output buffer. Returns true on success.
     */
    public static boolean saveData(int slot, ByteArrayOutputStream output) {
        if (storageFailed) {
            return false;
        }
        boolean saved = false;
        RecordStore store = null;
        try {
            byte[] bs = output.toByteArray();
            (store = openRecordStore("eyetraining")).setRecord(1, bs, 0, bs.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e1) {
            // A failed write (storage full, say) closes the store it opened all the same.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        // After one failed save, storageFailed stays set, so every later loadData and saveData returns
        // without touching storage. mode 1 records that failure.
        storageFailed |= !saved;
        // Setting mode to 1 makes the tick loop show the failure dialog and wait for its confirm
        // key.
        mode = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    /**
     * Forgets the loaded sound entirely: no id, no type, no plays left, player closed.
     */
    private static void resetPlayer() {
        currentSound = -1;
        soundType = -1;
        loopCount = 0;
        closePlayer();
        isLooping = false;
    }

    /**
     * Releases the player's resources before closing it, and drops the reference so callers can
     * test for null.
     */
    private static void closePlayer() {
        try {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Throwable ignore) {
        }
    }

    private static void startPlayer() {
        try {
            // soundType holds the mimeTypes index set in createPlayer. Type 0 uses the midiVolume
            // level and type 1 the amrVolume level; both are 100 unless c.p overrides them.
            VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (soundType == 0) {
                volumeControl.setLevel(midiVolume);
            } else {
                volumeControl.setLevel(amrVolume);
            }
            player.start();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Example: sound 8205 loads resource a13 as type (8205 >> 13) & 3 = 1, audio/amr, while 32771
     * loads a3 as type 0, audio/midi. Prefetching here makes the later start quicker. On failure
     * player stays null.
     */
    private static void createPlayer() {
        try {
            stream = openResource("a" + (currentSound & 0x1ff));
            soundType = (currentSound >> 13) & 3;
            player = Manager.createPlayer(stream, mimeTypes[soundType]);
            player.prefetch();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Plays left are cleared, so playerUpdate does not restart the sound when it ends.
     */
    private static void stopPlayer() {
        try {
            player.stop();
        } catch (Throwable ignore) {
        }
        loopCount = 0;
    }

    /**
     * Plays sound loops times. loops counts every play, so 1 plays it once.
     */
    public static void playSound(int sound, int loops) {
        long now = System.currentTimeMillis();
        // Calls within 200 ms of the last accepted one are dropped unless the priority bit makes
        // sound 32768 or more.
        if (now - lastPlayTime < 200 && sound < 32768) {
            return;
        }
        lastPlayTime = now;
        if (soundSuspended) {
            return;
        }
        // Only types 0 and 1 have a mime type. Ids whose type bits are 2 or 3 are ignored.
        int type = (sound >> 13) & 3;
        if (type >= 2) {
            return;
        }
        // A player that is not started (Player.STARTED is 400) has finished or never began, so it
        // is discarded first.
        if (player != null && player.getState() != 400) {
            resetPlayer();
        }
        boolean isPriority = (sound & 32768) != 0;
        // A sound may still be playing here. A priority sound cuts it off, while a normal sound is
        // dropped rather than interrupting it.
        if ((isPriority && !allowPriority) || (!isPriority && !allowNormal)) {
            return;
        } else if (player != null) {
            if (isPriority) {
                resetPlayer();
            } else {
                return;
            }
        }
        isLooping = isPriority;
        // When the same sound is requested again, its prefetched player is reused and only rewound.
        if (currentSound != sound && !soundSuspended && currentSound != sound) {
            if (currentSound > 0) {
                resetPlayer();
            }
            currentSound = sound;
            createPlayer();
        }
        // A sound that is missing or cannot be decoded leaves no player, and nothing is played.
        if (player == null) {
            return;
        }
        loopCount = loops;
        // The canvas instance receives endOfMedia events, which playerUpdate uses to replay the
        // sound while loopCount allows.
        player.addPlayerListener(instance);
        try {
            player.setMediaTime(0);
        } catch (Throwable ignore) {
        }
        startPlayer();
    }

    /**
     * Closes any player and forgets its sound. While the game is paused it does nothing.
     */
    public static void stopSound() {
        if (soundSuspended) {
            return;
        }
        if (player != null) {
            resetPlayer();
        }
        isLooping = false;
    }

    /**
     * If that sound is not started, clearing loopCount is enough to keep it from replaying;
     * otherwise it is stopped as well.
     */
    public static void stopIfCurrent(int sound) {
        if (currentSound == sound) {
            if (player == null || player.getState() != 400) {
                loopCount = 0;
            } else {
                stopPlayer();
            }
        }
    }

    /**
     * Any current sound is stopped first, so turning sound off silences it at once.
     */
    private static void setAllowFlags(boolean priority, boolean normal) {
        stopSound();
        allowPriority = priority;
        allowNormal = normal;
    }

    /**
     * Plays a sound once.
     */
    public static void play(int sound) {
        playSound(sound, 1);
    }

    /**
     * Unknown codes map to the last, empty row, so every key gets a bit.
     */
    private static int rowOfKey(int keyCode) {
        for (int row = 0; row < keyCodes.length; row++) {
            for (int col = 0; col < keyCodes[row].length; col++) {
                if (keyCodes[row][col] == keyCode) {
                    return row;
                }
            }
        }
        return (keyCodes.length - 1);
    }

    /**
     * Runs on the key event thread and shares the static key queue and phase state with the tick
     * loop. While paused, only a key in row 5 does anything: it resumes. Otherwise digits feed the
     * cheat sequence, the page phases react to keys 8192 and 4096, and the key is queued once for
     * each matching mask.
     */
    public final void keyPressed(int keyCode) {
        int flag = 1 << rowOfKey(keyCode);
        if ((stateFlags & 3) == 3) {
            boolean found = false;
            for (int row = 0; row < keyCodes.length; row++) {
                if ((1 << row) == 32) {
                    int col = 0;
                    while (true) {
                        if (col < keyCodes[row].length) {
                            if (keyCodes[row][col] != keyCode) {
                                col++;
                            } else {
                                found = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
            if (found) {
                heldCount = 0;
                if ((stateFlags & 3) == 3) {
                    // On resume, a sound held at pause is created again and restarted with one of
                    // its plays spent, the font from before the pause returns, and the view is
                    // marked dirty. tick() restarts the clock so the paused time is not counted as
                    // one long delta.
                    System.gc();
                    if (soundSuspended) {
                        soundSuspended = false;
                        if (loopCount != 0) {
                            loopCount--;
                            createPlayer();
                            startPlayer();
                            player.addPlayerListener(instance);
                        }
                    }
                    System.gc();
                    setFont(suspendedFont, -1, 1);
                    GameCanvas.instance.dirty = true;
                    stateFlags = 1;
                    stateFlags = 5;
                    tick();
                }
                return;
            }
            return;
        }
        // digits typed in a row are matched against fixed sequences that set action flags
        if (sequenceEnabled && flag >= 1 && flag <= 512) {
            keySequence *= 10;
            keySequence += rowOfFlag(flag) - rowOfFlag(1);
            // sequenceModulus is 10^8 from initKeys, so only the last 8 digits are kept. Typing 1 then
            // 2 gives 12. Without initKeys this modulo would divide by zero.
            keySequence %= sequenceModulus;
            if (keySequence == 61363848) {
                actionFlags |= 2;
                keySequence = 0;
            } else if (keySequence == 84833937) {
                actionFlags |= 1;
                keySequence = 0;
            }
        }
        int key = flag;
        if ((stateFlags & 3) != 3) {
            switch (phase) {
                case 1:
                    if (canAdvance) {
                        if (key == 8192) {
                            // The introSteps entry is the step to the next page; 0 means this page
                            // cannot be advanced.
                            if (introSteps[currentIndex] != 0) {
                                savedPhase = phase;
                                phase = 0;
                                currentIndex += introSteps[currentIndex];
                                if (currentIndex >= endIndex) {
                                    finished = true;
                                } else {
                                    resetPhase();
                                }
                            }
                        } else if (key == 4096 && introPages[currentIndex] < mainPageCount && pageLinks[introPages[currentIndex]].compareTo("") != 0) {
                            enterLinkPhase(pageLinks[introPages[currentIndex]]);
                        }
                    }
                    break;
                case 2:
                    if (key == 8192) {
                        if (hasLink) {
                            // The link for this page comes from text 238 of the loaded packs
                            // rather than from pageLinks.
                            enterLinkPhase(getText(238));
                            phase = 4;
                        } else {
                            phase = 0;
                        }
                    }
                    break;
                case 3:
                    if (canAdvance) {
                        if (key == 8192) {
                            if (bonusSteps[currentIndex] != 0) {
                                savedPhase = phase;
                                phase = 0;
                                currentIndex += bonusSteps[currentIndex];
                                if (currentIndex >= bonusPages.length) {
                                    finished = true;
                                } else {
                                    resetPhase();
                                }
                            }
                        } else if (key == 4096 && bonusPages[currentIndex] < mainPageCount && pageLinks[bonusPages[currentIndex]].compareTo("") != 0) {
                            enterLinkPhase(pageLinks[bonusPages[currentIndex]]);
                        }
                    }
                    break;
                case 4:
                    if (key == 4096) {
                        // platformRequest may fail without effect. linkOpened is set either way,
                        // so the application still exits on the next tick.
                        try {
                            ((MIDlet) midlet).platformRequest(linkUrl);
                        } catch (Exception e1) {
                        }
                        linkOpened = true;
                    } else if (key == 8192) {
                        // The back key clears the phase rather than restoring savedPhase.
                        phase = 0;
                    }
                    break;
            }
        }
        if (keyMasks == null) {
            return;
        }
        // The entry's event is the whole mask, not the key's bit, so one press can queue a
        // combined mask. With keyBitMasks each mask is one bit, so the event is the key's own bit.
        if (heldCount < 6) {
            for (int maskIndex = 0; maskIndex < keyMasks.length; maskIndex++) {
                if ((keyMasks[maskIndex] & flag) > 0) {
                    heldMasks[heldCount] = keyMasks[maskIndex];
                    timestamps[heldCount] = 0;
                    heldCount++;
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * In input mode 0 held entries live for one tick only, so releases need no handling. Otherwise
     * each held entry whose mask contains the released key's bit is removed.
     */
    public final void keyReleased(int keyCode) {
        if (keyInputMode == 0) {
            return;
        }
        if (keyMasks == null) {
            return;
        }
        int flag = 1 << rowOfKey(keyCode);
        for (int entry = 0; entry < heldCount; entry++) {
            if ((heldMasks[entry] & flag) > 0) {
                // The last slot (index 5) has nothing after it to shift; decrementing heldCount
                // drops it. i2-- rechecks the entry shifted into this slot.
                if (entry < 5) {
                    System.arraycopy(heldMasks, entry + 1, heldMasks, entry, heldCount - entry - 1);
                    System.arraycopy(timestamps, entry + 1, timestamps, entry, heldCount - entry - 1);
                }
                heldCount--;
                entry--;
            }
        }
    }

    /**
     * Sets up the digit sequence and the six-entry key buffers. The constructor calls it before
     * the tick loop can queue keys.
     */
    private static void initKeys() {
        sequenceModulus = 1;
        actionFlags = 0;
        keySequence = 0;
        for (int i = 0; i < 8; i++) {
            sequenceModulus *= 10;
        }
        timestamps = new long[6];
        heldMasks = new int[6];
        pendingEvents = new int[6];
    }

    /**
     * Installs a new mask list and empties both the held and pending queues, so no key pressed
     * under the old list acts under the new one.
     */
    private static void setKeyMasks(int[] masks) {
        keyMasks = masks;
        keyPos = 0;
        pendingCount = 0;
        heldCount = 0;
    }

    /**
     * Mode 0 also drops the held entries at once.
     */
    public static void setKeyInput(int mode) {
        keyInputMode = (byte) mode;
        if (keyInputMode == 0) {
            heldCount = 0;
        }
    }

    /**
     * Clears the digit sequence so that digits typed before the change do not count.
     */
    private static void setSequenceEnabled(boolean enabled) {
        sequenceEnabled = enabled;
        keySequence = 0;
    }

    /**
     * Row number of a single-bit flag. Any other value gives Integer.MIN_VALUE.
     */
    private static int rowOfFlag(int flag) {
        for (int i = 0; i < keyCodes.length; i++) {
            if ((1 << i) == flag) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    protected GameUtil() {
    }

    /**
     * Reads c.p for the two volume bytes, where 0 keeps the default 100, and ignores its third
     * byte. It then prepares the random source and the key buffers and creates the tick thread
     * object. Bit 2 of stateFlags is set last, and pauseGame acts only once it is there.
     */
    public GameUtil(EyeTraining midlet, Display display) {
        GameUtil.midlet = midlet;
        instance = this;

        try {
            int i;
            DataInputStream dataInputStream = openResource("c.p");
            if ((i = dataInputStream.readByte()) != 0) {
                midiVolume = (byte) i;
            }
            if ((i = dataInputStream.readByte()) != 0) {
                amrVolume = (byte) i;
            }
            dataInputStream.readByte();
            dataInputStream.close();
        } catch (Throwable ignore) {
        }

        random = new Random();
        initKeys();
        tickThread = new TickThread(instance);
        // Primes lastTickTime so the first measured delta is not the whole clock value.
        tick();
        stateFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call and updates both currentTime and
     * lastTickTime. The first call returns the full clock value, because lastTickTime starts
     * at 0.
     */
    private static long tick() {
        long lastAccumulatedTime = lastTickTime;
        lastTickTime = currentTime = System.currentTimeMillis();
        return lastTickTime - lastAccumulatedTime;
    }

    /**
     * resetState stops sound and clears stateFlags, which also ends the tick loop, before the
     * MIDlet reports itself destroyed.
     */
    private static void exitApp() {
        try {
            resetState();
            ((MIDlet) midlet).notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a resource from the jar root. A missing one throws IOException, so callers handle
     * absence in the same catch as read errors.
     */
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        String path = "/" + name;
        InputStream resourceStream;
        if ((resourceStream = Class.forName("EyeTraining").getResourceAsStream(path)) == null) {
            throw new IOException("File not found: " + path);
        }
        return new DataInputStream(resourceStream);
    }


	private static int keyState;

	private boolean splashShown = false;

	/**
	 * One pass per tick. It exits on an opened link, waits while paused, spaces ticks at least 65
	 * ms apart, turns held keys into queued events, runs the failure dialog or the current
	 * screen's logic, then handles a pending pause request and repaints. paint then runs with the
	 * state this tick has left.
	 */
	public final void run() {
		while ((stateFlags & 1) == 1) {
			try {
				if (linkOpened) {
					exitApp();
					return;
				}
				// While paused the loop only repaints every 100 ms, so the pause dialog stays
				// visible and the game state does not move.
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
			if (lastTickTime == 0L)
				lastTickTime = currentTime;
			long timeDelta = currentTime - lastTickTime;
			if (timeDelta < 65L) {
				try {
					Thread.sleep(65L - timeDelta);
				} catch (Exception localException5) {
				}
				currentTime = System.currentTimeMillis();
				timeDelta = currentTime - lastTickTime;
			}
			if (timeDelta > 2000L) {
				timeDelta = 2000L;
			}
			if (keyMasks != null) {
				// Each held entry that is due adds its mask to pendingEvents, at most 6 per tick.
				// Setting its time to currentTime + 1 makes it due again next tick, which is how
				// input mode 1 repeats. For example time 0 at clock 5000 becomes 5001.
				for (int i = 0; (i < heldCount) && (pendingCount < 6); i++) {
					if (timestamps[i] <= currentTime) {
						pendingEvents[(pendingCount++)] = heldMasks[i];
						if (keyInputMode == 1 || timestamps[i] == 0L) {
							timestamps[i] += currentTime - timestamps[i] + 1L;
						}
					}
				}
				// In mode 0 each press therefore yields exactly one event.
				if (keyInputMode == 0)
					heldCount = 0;
			}
			if (mode != 0) {
				// wait for the confirm key, then restore the saved key masks
				if (mode == 1) {
					// The failure dialog listens to a single mask of bits 4096 and 32. A press of
					// either key queues that mask, so the test below matches either key.
					savedKeyMasks = keyMasks;
					int[] mask = new int[1];
					mask[0] = 4128;
					setKeyMasks(mask);
					mode = 2;
				}
				if (mode == 2) {
					int i;
					for (i = 0; i < pendingCount; i++) {
						if (pendingEvents[i] == 4128) {
							setKeyMasks(savedKeyMasks);
							mode = 0;
							savedKeyMasks = null;
						}
					}
				}
			} else if ((stateFlags & 3) != 3) {
				// Any canvas size other than 240x320 sets sizeMismatch and pauses the game.
				if ((getWidth() == screenWidth) && (getHeight() == screenHeight)) {
					sizeMismatch = false;
				} else {
					sizeMismatch = true;

					pauseGame();
				}
				// Game logic never advances more than 65 ms per tick, so a slow tick slows the
				// game instead of making it jump.
				frameDelta = Math.min(timeDelta, 65L);

				try {
					// currentScreen selects the current screen state. States change only by assigning
					// it, and the new state runs on the next tick.
					switch (currentScreen) {
						// The first pass only starts the splash. The next pass loads fonts, builds
						// the view and controller and, the first time, loads caches, index,
						// language pack, game data and intro, in that order because each step
						// reads what the previous one set up. Any exception keeps the screen at 0,
						// so loading is tried again on the next tick.
						case 0:
							try {
								if (!splashShown) {
									loadSplash(2000L);
									splashShown = true;
									break;
								}
								initBuffers(false);
								setFont(0, -1, 1);
								view = new GameCanvas();
								view.loadState();

								setSequenceEnabled(false);
								controller = new MenuState(view);
								setFont(0, -1, 1);
								if (!initialized) {
									initCaches();
									loadIndex();

									int index = view.getLanguage();

									setPack(index);

									loadPack(1);

									index = view.getLanguage();
									setTextColumn(index);

									loadGameData();

									startIntro();

									setKeyMasks(keyBitMasks);
									setKeyInput(0);
									loadLanguages();

									controller.select(25, 0);

									loadPack(4);
									pickLanguageLogo();

									initialized = true;
								}
								resetTitle();
								currentScreen = 15;
							} catch (Exception localException6) {
								currentScreen = 0;
							}
							break;
						// Menu and dialog screens only handle keys. After the exit confirm, the
						// gmg2 data is read again and the bonus pages are shown on screen 60
						// before exiting. loadGameData leaves the bonus list empty, so finished is
						// set directly here.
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
							flushKeys();
							if (exitConfirmed) {
								stopIfCurrent(32768);
								loadGameData();
								phase = 0;
								finished = true;
								currentScreen = 60;
							}
							break;
						// Text screens pass the key on and advance the animation with the game
						// time.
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
							flushKeys();
							view.advanceCoach(frameDelta);
							break;
						// A second entry point that performs the same first-time load as screen 0,
						// then chooses the first screen, waits for the tick thread to stop and
						// loads the menu background.
						case 13: {
							if (!initialized) {
								initCaches();
								loadIndex();
								int index = view.getLanguage();
								setPack(index);
								loadPack(1);
								index = view.getLanguage();
								setTextColumn(index);
								loadGameData();

								startIntro();

								setKeyMasks(keyBitMasks);
								setKeyInput(0);
								loadLanguages();

								controller.select(25, 0);

								loadPack(4);
								resetTitle();
								pickLanguageLogo();

								initialized = true;
							}

							updateSoundOption(false);
							if ((view.isFirstRun()) && (multiLanguage)) {
								currentScreen = 17;
							} else {
								view.resetScores();
								currentScreen = 55;
							}
							// stop the tick thread and wait until it has acknowledged
							TickThread thread = tickThread;
							if (thread.running) {
								thread.stopPending = true;
								thread.running = false;
								while (thread.stopPending) {
									try {
										Thread.sleep(250L);
									} catch (InterruptedException localInterruptedException) {
									}
								}
							}

							view.loadImage(GameCanvas.IMG_FOND_MENU);
							pendingCount = 0;
							tick();
							break;
						}
						case 14:
							flushKeys();
							view.advanceCoach(frameDelta);

							view.tickTime += frameDelta;
							break;
						// Shows splash images until one is missing, then the logo screen.
						case 15:
							if (loadSplash(frameDelta)) {
								idleTicks = 0L;
								currentScreen = 16;
							}
							break;
						// The logo stays for 2 s of game time. The language menu follows on a
						// first run with several languages, otherwise the intro pages on screen
						// 55, and the logo image is released.
						case 16:
							idleTicks += frameDelta;
							if (idleTicks > 2000L) {
								updateSoundOption(false);
								if ((view.isFirstRun()) && (multiLanguage)) {
									currentScreen = 17;
								} else {
									view.resetScores();
									currentScreen = 55;
								}
								view.unloadImage(GameCanvas.IMG_LOGO_BULKY);
							}
							break;
						case 27:
							if (active) {
								if ((phase == 2) && (mainPageCount < extraStringCount)) {
									// The cast binds to the updated frameTime before the division.
									// Every full 30 ms lowers titleScrollX by one, and the remainder
									// carries over. Example: frameTime 70 gives 2 steps with 10
									// left.
									int steps = (int) (frameTime += frameDelta) / 30;
									long remainder = frameTime % 30L;
									if (steps >= 1) {
										titleScrollX -= steps;
										frameTime = remainder;
										if (titleWidth + titleScrollX < 0) {
											titleScrollX = 2;

											frameTime = -1500L;
										}
									}
								}
								if (phase != 0) {
									break;
								}
							}
							// idleTicks grows for as long as the menu stays open, and the digit
							// sequence is enabled again here.
							idleTicks += frameDelta;
							if (!sequenceEnabled) {
								setSequenceEnabled(true);
							}
							if (view.isDailyTraining()) {
								view.setDailyTraining(false);
							}
							flushKeys();
							view.advanceCoach(frameDelta);
							break;
						// While the pause menu is open the current sound is stopped, or its
						// remaining plays are cancelled when it is not running.
						case 28:
							flushKeys();
							if (currentSound >= 0) {
								if ((player != null) && (player.getState() == 400)) {
									stopPlayer();
								} else {
									loopCount = 0;
								}
							}
							break;
						// Each chart screen computes its data once, in the tick that moves on to
						// the screen that shows it.
						case 42:
							currentScreen = 44;
							computeChart(false);
							break;
						case 43:
							currentScreen = 45;
							computeChart(true);
							break;
						// Runs the four exercises chosen for daily training one by one. It acts
						// only while the view reports a pending reset, which screen 71 set when
						// the day started. Each pass selects choices[choiceIndex] with its
						// position in its category and goes to the description screen 30. After
						// the fourth, the round is finished and the result screen 25 follows.
						case 47:
							if (view.isPendingReset()) {
								boolean flag = false;
								if (choiceIndex < 4) {
									view.setPage(choiceIndex);
									int item = choices[choiceIndex];
									// find the item's position within its category
									int itemSlot;
									scratch[0] = 0;
									search: while (true) {
										if (scratch[0] >= 4) {
											itemSlot = -1;
											break;
										}
										switch (scratch[0]) {
											case 0:
												for (scratch[1] = 0; scratch[1] < firstCategoryGames.length; scratch[1]++) {
													if (firstCategoryGames[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											case 1:
												for (scratch[1] = 0; scratch[1] < secondCategoryGames.length; scratch[1]++) {
													if (secondCategoryGames[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											case 2:
												for (scratch[1] = 0; scratch[1] < thirdCategoryGames.length; scratch[1]++) {
													if (thirdCategoryGames[scratch[1]] == item) {
														itemSlot = scratch[1];
														break search;
													}
												}
												break;
											case 3:
												for (scratch[1] = 0; scratch[1] < fourthCategoryGames.length; scratch[1]++) {
													if (fourthCategoryGames[scratch[1]] == item) {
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
									controller.select(item, itemSlot);
									view.setPendingReset(false);
									choiceIndex += 1;
									flag = true;
								}
								if (flag) {
									currentScreen = 30;
								} else {
									view.setDailyTraining(false);
									view.finishRound();

									currentScreen = 25;
								}
							}
							view.setupStatusBox();
							break;
						case 48:
						case 49:
							flushKeys();
							view.advanceCoach(frameDelta);
							break;
						// Runs the intro pages. When they end, the menu key masks are installed
						// and the screen moves to 18.
						case 55: {
							if (!finished) {
								updatePhase(introPages[currentIndex],
										introAutoAdvance[currentIndex], frameDelta);
							}
							if (finished) {
								setKeyMasks(keyBitMasks);
								setKeyInput(0);
								currentScreen = 18;
							}
							break;
						}
						// Runs the bonus pages. When they end, all page data is released and the
						// application exits.
						case 60: {
							if (!finished) {
								updatePhase(bonusPages[currentIndex],
										bonusAutoAdvance[currentIndex], frameDelta);
							}
							if (!finished) {
								break;
							}
							bonusAutoAdvance = null;
							bonusSteps = null;
							bonusPages = null;
							introAutoAdvance = null;
							introSteps = null;
							introPages = null;
							altNames = null;
							data = null;
							encodedTexts = null;
							pageLinks = null;
							imageNames = null;
							backgroundImage = null;
							linkUrl = null;

							exitApp();
							break;
						}
						// Runs the current exercise. When daily training starts with game type 20,
						// one exercise per category is chosen first and screen 47 takes over from
						// the next tick.
						case 71: {
							if ((controller.gameType == 20)
									&& (view.isDailyTraining())) {
								view.setPendingReset(true);
								int length = 0;
								chosenCategory = -1;
								chosenIndex = -1;
								if (dailyCandidates.length != 0) {
									scratch[1] = 0;
									scratch[0] = 0;
									// Counts candidates that are unlocked. Only if there is one is
									// a random candidate drawn until an unlocked one comes up, so
									// the loop cannot spin on an all-locked list.
									while (scratch[0] < dailyCandidates.length) {
										chosenIndex = findGameIndex(
												dailyCandidates[scratch[0]][1],
												dailyCandidates[scratch[0]][0]);
										if (view.isUnlocked(dailyCandidates[scratch[0]][1],
												chosenIndex)) {
											scratch[1]++;
										}
										scratch[0]++;
									}
									if (scratch[1] != 0) {
										do {
											// Masking clears the sign bit, so the modulo yields
											// 0..n-1.
											scratch[0] = (random
													.nextInt() & 0x7FFFFFFF) % dailyCandidates.length;
											chosenCategory = (byte) dailyCandidates[scratch[0]][1];
											chosenIndex = findGameIndex(chosenCategory,
													dailyCandidates[scratch[0]][0]);
										} while (!view.isUnlocked(chosenCategory, chosenIndex));
									}
								}
								// The forced candidate fills its own category. Every other
								// category draws random positions until isUnlocked accepts one, so
								// each category needs at least one unlocked exercise or this loop
								// does not end.
								for (int j = 0; j < 4; j++) {
									if ((dailyCandidates.length > 0) && (chosenCategory != -1) && (chosenCategory == j)) {
										switch (j) {
											case 0:
												choices[j] = firstCategoryGames[chosenIndex];
												break;
											case 1:
												choices[j] = secondCategoryGames[chosenIndex];
												break;
											case 2:
												choices[j] = thirdCategoryGames[chosenIndex];
												break;
											case 3:
												choices[j] = fourthCategoryGames[chosenIndex];
												break;
											default:
												break;
										}
									} else {
										int k;

										do {
											switch (j) {
												case 0:
													length = firstCategoryGames.length;
													break;
												case 1:
													length = secondCategoryGames.length;
													break;
												case 2:
													length = thirdCategoryGames.length;
													break;
												case 3:
													length = fourthCategoryGames.length;
													break;
												default:
													break;
											}
											k = (random
													.nextInt() & 0x7FFFFFFF) % length;
										} while (!view.isUnlocked(j, k));
										switch (j) {
											case 0:
												choices[j] = firstCategoryGames[k];
												break;
											case 1:
												choices[j] = secondCategoryGames[k];
												break;
											case 2:
												choices[j] = thirdCategoryGames[k];
												break;
											case 3:
												choices[j] = fourthCategoryGames[k];
												break;
											default:
												break;
										}
									}
								}
								view.clearRoundResults();
								choiceIndex = 0;
								currentScreen = 47;
								view.setupStatusBox();
							}
							flushKeys();
							long deltaTime2 = frameDelta;
							switch (controller.gameType) {
								case 0: {
									StageScreen exercise = controller.reactionExercise;
									switch (exercise.state) {
										// Exercise 0 state 0 loads the level, where start level 1
										// adds 10 to the level number, and then its images. State
										// 1 moves to play on the next tick, state 2 is play, state
										// 3 waits for the round banner and state 4 is the result.
										case 0:
											if (exercise.startLevel == 1) {
												exercise.loadLevel(exercise.level + 10);
											} else {
												exercise.loadLevel(exercise.level);
											}
											exercise.canvas.loadImage(GameCanvas.IMG_FOND);
											exercise.canvas.loadImage(GameCanvas.IMG_CARACS);
											exercise.canvas.loadImage(GameCanvas.IMG_BIGFRAME);
											exercise.canvas.loadImage(GameCanvas.IMG_BALLE);
											exercise.canvas.loadImage(GameCanvas.IMG_TOOLTIP);
											exercise.canvas.initBounds();
											exercise.canvas.loadImage(GameCanvas.IMG_MEDIUMFRAME);
											exercise.state = 1;
											break;
										case 1:
											exercise.state = 2;
											break;
										case 2:
											exercise.elapsed += deltaTime2;
											if (exercise.bounceCooldown > 0L) {
												exercise.bounceCooldown = Math.max(exercise.bounceCooldown
														- deltaTime2, 0L);
											}
											// A round is cleared when every enemy and item is in
											// state 1. Ten rounds are played, and the level rises
											// after a round in which something was hit.
											exercise.cleared = true;
											int j;
											for (j = 0; j < exercise.enemyCount; j++) {
												if (exercise.enemies[2][j] != 1) {
													exercise.cleared = false;
												}
											}
											for (j = 0; j < exercise.itemCount; j++) {
												if (exercise.items[2][j] != 1) {
													exercise.cleared = false;
												}
											}
											if (exercise.cleared) {
												exercise.currentRound++;
												exercise.roundHits = 0;
												if (exercise.currentRound < 10) {
													if (exercise.scoredThisRound) {
														exercise.level += 1;
													}
													exercise.scoredThisRound = false;
													playSound(32771, 1);
													exercise.state = 3;
												} else {
													// The total is scaled so that 26 hits give 100: 26 *
													// 400 / 104 = 100.
													exercise.score = (exercise.score * 400 / 104);

													exercise.canvas.record(0,
															(byte) exercise.score,
															exercise.startLevel);
													StageScreen.cancelSounds();
													GameCanvas.playMenuMusic();

													exercise.state = 4;
												}
											} else {
												// Objects in states 3 and 4 fade through frames 0 to
												// 3 in 100 ms steps and reach state 1 at 400 ms.
												for (j = 0; j < exercise.enemyCount; j++)
													if ((exercise.enemies[2][j] == 3)
															|| (exercise.enemies[2][j] == 4)) {
														exercise.enemies[3][j] += deltaTime2;
														if (exercise.enemies[3][j] < 100) {
															exercise.enemies[4][j] = 0;
														} else if (exercise.enemies[3][j] < 200) {
															exercise.enemies[4][j] = 1;
														} else if (exercise.enemies[3][j] < 300) {
															exercise.enemies[4][j] = 2;
														} else if (exercise.enemies[3][j] < 400) {
															exercise.enemies[4][j] = 3;
														} else {
															exercise.enemies[2][j] = 1;
														}
													}
												for (j = 0; j < exercise.itemCount; j++)
													if ((exercise.items[2][j] == 3)
															|| (exercise.items[2][j] == 4)) {
														exercise.items[3][j] += deltaTime2;
														if (exercise.items[3][j] < 100) {
															exercise.items[4][j] = 0;
														} else if (exercise.items[3][j] < 200) {
															exercise.items[4][j] = 1;
														} else if (exercise.items[3][j] < 300) {
															exercise.items[4][j] = 2;
														} else if (exercise.items[3][j] < 400) {
															exercise.items[4][j] = 3;
														} else {
															exercise.items[2][j] = 1;
														}
													}
												exercise.hitThisFrame = false;
												// checkHits is set by a confirm key. Every state-0
												// object under the ball is hit, scores one point and
												// starts fading in state 3, and hit sounds are kept
												// from bouncing for 500 ms.
												if (exercise.checkHits) {
													for (j = 0; j < exercise.enemyCount; j++)
														if ((exercise.enemies[2][j] == 0)
																&& (exercise.overlaps(
																exercise.targetX,
																exercise.targetY,
																exercise.enemies[0][j],
																exercise.enemies[1][j],
																GameCanvas.IMG_BALLE,
																exercise.enemyImage))) {
															stopIfCurrent(8205);
															playSound(8205, 1);
															exercise.bounceCooldown = 500L;
															exercise.score += 1;
															exercise.roundHits += 1;
															exercise.enemies[2][j] = 3;

															exercise.hitThisFrame = true;
															exercise.scoredThisRound = true;
														}
													for (j = 0; j < exercise.itemCount; j++)
														if ((exercise.items[2][j] == 0)
																&& (exercise.overlaps(
																exercise.targetX,
																exercise.targetY,
																exercise.items[0][j],
																exercise.items[1][j],
																GameCanvas.IMG_BALLE,
																exercise.itemImage))) {
															stopIfCurrent(8205);
															playSound(8205, 1);
															exercise.bounceCooldown = 500L;
															exercise.score += 1;
															exercise.roundHits += 1;
															exercise.items[2][j] = 3;

															exercise.hitThisFrame = true;
															exercise.scoredThisRound = true;
														}
												}
												if (exercise.elapsed > 5000L) {
													for (j = 0; j < exercise.itemCount; j++) {
														// After 5 s, each item in state 2 returns to state 0
														// with chance 25 of 100 per tick, since 1 + r % 100
														// exceeds 75 for 76..100.
														if ((exercise.items[2][j] == 2)
																&& (1 + ((random
																.nextInt() & 0x7FFFFFFF) % 100) > 75)) {
															exercise.items[2][j] = 0;
														}
													}
												}
												// A confirm that hits nothing sends all active
												// enemies and items, plus waiting items, into the
												// fading state 4.
												if ((!exercise.hitThisFrame) && (exercise.checkHits)) {
													for (j = 0; j < exercise.enemyCount; j++) {
														if (exercise.enemies[2][j] == 0) {
															exercise.enemies[2][j] = 4;
														}
													}
													for (j = 0; j < exercise.itemCount; j++) {
														if ((exercise.items[2][j] == 0)
																|| (exercise.items[2][j] == 2)) {
															exercise.items[2][j] = 4;
														}
													}
												}
												// Speeds are per mille of the screen size per tick,
												// so speedX 50 moves 50 * 240 / 1000 = 12 pixels.
												exercise.targetX += exercise.dirX
														* (exercise.speedX * 240 / 1000);

												exercise.targetY += exercise.dirY
														* (exercise.speedY * 320 / 1000);

												// bounce off the side walls
												if (exercise.targetX <= exercise.canvas.getImageWidth(GameCanvas.IMG_BALLE) >> 1) {
													exercise.dirX = (-exercise.dirX);
													exercise.targetX = (exercise.canvas.getImageWidth(
															GameCanvas.IMG_BALLE) >> 1);
													exercise.speedX += 2;
													if (exercise.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												} else if (exercise.targetX
														+ (exercise.canvas.getImageWidth(GameCanvas.IMG_BALLE) >> 1) >= 240) {
													exercise.dirX = (-exercise.dirX);
													exercise.targetX = (240 - (exercise.canvas.getImageWidth(GameCanvas.IMG_BALLE) >> 1));
													exercise.speedX += 2;
													if (exercise.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												}
												// bounce off the top and bottom of the play area
												if (exercise.targetY
														- (exercise.canvas.getImageHeight(GameCanvas.IMG_BALLE) >> 1) <= 34) {
													exercise.dirY = (-exercise.dirY);
													exercise.targetY = (34 + (exercise.canvas.getImageHeight(
															GameCanvas.IMG_BALLE) >> 1));
													exercise.speedY += 2;
													if (exercise.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												} else if (exercise.targetY
														+ (exercise.canvas.getImageHeight(GameCanvas.IMG_BALLE) >> 1) >= 275) {
													exercise.dirY = (-exercise.dirY);
													exercise.targetY = (275 - (exercise.canvas.getImageHeight(
															GameCanvas.IMG_BALLE) >> 1));
													exercise.speedY += 2;
													if (exercise.bounceCooldown == 0L) {
														playSound(8211, 1);
													}
												}
												// Each bounce adds 2 to that axis's speed, up to 50
												// at start level 0 and 70 otherwise.
												if (exercise.startLevel == 0) {
													if (exercise.speedX > 50) {
														exercise.speedX = 50;
													}
													if (exercise.speedY > 50) {
														exercise.speedY = 50;
													}
												} else {
													if (exercise.speedX > 70) {
														exercise.speedX = 70;
													}
													if (exercise.speedY > 70) {
														exercise.speedY = 70;
													}
												}
												exercise.checkHits = false;
											}
											break;
										case 3:
											if (exercise.canvas.advanceBanner(deltaTime2)) {
												exercise.state = 0;
											}
											break;
										case 4:
											exercise.canvas.advanceCoach(deltaTime2);
											break;
										default:
											break;
									}
									break;
								}
								case 1: {
									CardScreen exercise = controller.gridExercise;
									// A state change requested during the previous tick is applied
									// first, so enterState runs before the new state's first
									// update.
									if (exercise.nextState != -1) {
										exercise.state = exercise.nextState;
										exercise.nextState = -1;
										exercise.enterState();
									}
									// An exercise abandoned through the pause menu is reset once
									// that menu has been left.
									if ((exercise.aborted)
											&& (currentScreen != 28)) {
										exercise.reset();
										exercise.aborted = false;
									}
									switch (exercise.state) {
										// Exercise 1 state 0 sets up the level (difficulty 1 adds
										// 10) and images, states 1 and 3 wait for a banner, state
										// 2 is a 3 s display, state 4 waits letterDelay, state 5
										// takes the answer, state 6 reveals it, state 7 shows the
										// result and state 8 shows the banner before the next
										// round.
										case 0:
											if (exercise.difficulty == 1) {
												exercise.setup(exercise.level + 10);
											} else {
												exercise.setup(exercise.level);
											}
											exercise.canvas.loadImage(GameCanvas.IMG_CADRE_MISS);
											exercise.canvas.loadImage(GameCanvas.IMG_FOND);
											exercise.canvas.loadImage(GameCanvas.IMG_CADRE_HIT);
											exercise.canvas.loadImage(GameCanvas.IMG_TOOLTIP);
											exercise.canvas.initBounds();
											exercise.nextState = 1;
											break;
										case 1:
										case 3:
											if (exercise.canvas.advanceBanner(deltaTime2)) {
												exercise.state += 1;
												exercise.enterState();
											}
											break;
										case 2:
											exercise.timer += deltaTime2;
											exercise.canvas.advanceCoach(deltaTime2);
											if (exercise.timer > 3000L) {
												exercise.timer -= 3000L;
												exercise.nextState = 3;
												CardScreen.stop();
											}
											break;
										case 4:
											exercise.timer += deltaTime2;
											if (exercise.timer > exercise.letterDelay) {
												exercise.timer -= exercise.letterDelay;
												exercise.nextState = 5;
											}
											break;
										case 5:
											exercise.timer += deltaTime2;
											if (exercise.answered) {
												CardScreen.stop();
												// A correct cell scores 10 and plays the success
												// sound, and a wrong one plays the failure sound.
												// Either way the reveal starts in state 6.
												if (exercise.choice == exercise.correctIndex) {
													exercise.score += 10;
													exercise.answeredRight = true;
													exercise.showCorrect = true;
													exercise.timer = 0L;
													playSound(32769, 1);
												} else {
													playSound(32770, 1);
												}
												exercise.nextState = 6;
												exercise.revealing = true;
											}
											exercise.answered = false;
											break;
										case 6:
											exercise.timer += deltaTime2;
											// The round closes once the chosen card's display
											// state reaches 1. That happens in the final branch
											// below, after revealing, fading and any blinking have
											// finished. Ten rounds are played.
											if (exercise.cards[exercise.choice][3] == 1) {
												exercise.round += 1;
												if (exercise.round < 10) {
													if (exercise.answeredRight) {
														exercise.level += 1;
													}
													exercise.answeredRight = false;
													exercise.nextState = 8;

													playSound(32771, 1);
												} else {
													exercise.canvas.record(1,
															(byte) exercise.score,
															exercise.difficulty);
													CardScreen.stop();
													GameCanvas.playMenuMusic();
													exercise.nextState = 7;
												}
											}
											// Reveal order: flip frames one per tick, then after 1
											// s every card except the correct and chosen ones
											// fades out in 100 ms steps, then a wrong choice
											// blinks every 500 ms six times.
											if (exercise.revealing) {
												if (exercise.flipStep < exercise.flipSteps) {
													exercise.flipStep += 1;
													exercise.timer = 0L;
												} else if (exercise.timer > 1000L) {
													for (int j = 0; j < exercise.cards.length; j++) {
														exercise.cards[j][3] = 2;
													}
													exercise.cards[exercise.correctIndex][3] = 0;
													exercise.cards[exercise.choice][3] = 0;

													exercise.revealing = false;
													exercise.fading = true;
													exercise.timer -= 1000L;
												}
											} else if (exercise.fading) {
												for (int j = 0; j < exercise.cards.length; j++) {
													if (exercise.cards[j][3] == 2) {
														if (exercise.timer < 100L) {
															exercise.cards[j][2] = 1;
														} else if (exercise.timer < 200L) {
															exercise.cards[j][2] = 2;
														} else if (exercise.timer < 300L) {
															exercise.cards[j][2] = 3;
														} else {
															exercise.cards[j][3] = 1;
														}
													}
												}
												if (exercise.timer > 500L) {
													if (exercise.choice != exercise.correctIndex) {
														exercise.cards[exercise.choice][3] = 0;
														exercise.blinking = true;
													}
													exercise.fading = false;
													exercise.timer -= 500L;
												}
											} else if (exercise.blinking) {
												if (exercise.timer > 500L) {
													if (exercise.cards[exercise.choice][3] == 0) {
														exercise.cards[exercise.choice][3] = 3;
													} else {
														exercise.cards[exercise.choice][3] = 0;
													}
													exercise.blinkCount += 1;
													exercise.timer -= 500L;
												}
												if (exercise.blinkCount == 6) {
													exercise.blinking = false;
												}
											} else {
												exercise.cards[exercise.correctIndex][3] = 1;
												exercise.cards[exercise.choice][3] = 1;
											}
											break;
										case 7:
											exercise.canvas.advanceCoach(deltaTime2);
											break;
										case 8:
											if (exercise.canvas.advanceBanner(deltaTime2)) {
												exercise.state = 0;
												exercise.enterState();
											}
											break;
										default:
											break;
									}

									break;
								}
								case 2: {
									SpriteBoard exercise = controller.keypadExercise;
									switch (exercise.state) {
										// Exercise 2 state 0 loads the frame image and the level,
										// where mode 1 adds 4 to the row. State 1 waits for the
										// banner (skipped in round 0), state 2 takes the answer,
										// state 3 runs the bar to the next sprite, state 4 judges
										// and waits 2 s, and state 5 shows the result.
										case 0:
											exercise.view.loadImage(GameCanvas.IMG_BIGWHITEBOX);
											exercise.view.initBounds();
											exercise.halfSize = (exercise.view.getImageWidth(GameCanvas.IMG_BIGWHITEBOX) >> 1);
											if (exercise.mode == 1) {
												exercise.initLevel(exercise.levelRow + 4);
											} else {
												exercise.initLevel(exercise.levelRow);
											}
											exercise.state = 1;
											break;
										case 1:
											if ((exercise.view.advanceBanner(deltaTime2))
													|| (exercise.round == 0)) {
												exercise.sprites[3][exercise.selected] = 0;
												exercise.state = 2;
											}
											break;
										case 2:
											exercise.answerCorrect = false;
											if (exercise.keyChosen) {
												// The answer is right when the selected sprite's
												// value equals the chosen key's number.
												if (exercise.sprites[2][exercise.selected] == exercise.choice) {
													playSound(32769, 1);
													exercise.state = 4;
													exercise.result += 1;
													exercise.foundCount += 1;
													exercise.choice = -1;
													exercise.answerCorrect = true;

													exercise.view.spawnParticles(
															exercise.sprites[0][exercise.selected]
															- exercise.halfSize,
															exercise.sprites[1][exercise.selected]
															- exercise.halfSize,
															exercise.halfSize << 1,
															exercise.halfSize << 1, true);
												} else {
													exercise.state = 4;
													playSound(32770, 1);
												}
												exercise.timer = 0L;
											}
											exercise.keyChosen = false;
											break;
										case 3:
											if (exercise.view.advanceBar(1, deltaTime2)) {
												exercise.barsRunning = false;
												exercise.view.restartTransition();
												exercise.state = 2;
											}
											break;
										case 4:
											exercise.timer += deltaTime2;
											if (exercise.foundCount == exercise.spriteCount) {
												exercise.spawnFlag = true;
											}
											if (exercise.timer >= 2000L) {
												exercise.spawnFlag = false;
												// A correct answer with sprites still to find moves
												// to the next sprite. Otherwise the round ends:
												// finding all sprites adds 10 points and raises the
												// level row, and after 4 rounds the result is scaled
												// by 100 / 90, so 45 becomes 50.
												if ((exercise.answerCorrect)
														&& (exercise.foundCount != exercise.spriteCount)) {
													exercise.barsRunning = true;
												} else {
													exercise.round += 1;
													if (exercise.round < 4) {
														if (exercise.foundCount == exercise.spriteCount) {
															exercise.result += 10;
															exercise.levelRow += 1;
														}
														exercise.state = 0;

														playSound(32771, 1);
													} else {
														if (exercise.foundCount == exercise.spriteCount) {
															exercise.result += 10;
														}
														exercise.result = (exercise.result * 100 / 90);

														exercise.view.record(2,
																(byte) exercise.result,
																exercise.mode);
														SpriteBoard.releaseSounds();
														GameCanvas.playMenuMusic();
														exercise.state = 5;
													}
												}
												if ((exercise.barsRunning)
														&& (exercise.view.advanceBar(0,
														deltaTime2))) {
													exercise.view.restartTransition();
													exercise.selected += 1;
													exercise.sprites[3][exercise.selected] = 0;

													exercise.state = 3;
												}
											}
											break;
										case 5:
											exercise.view.advanceCoach(deltaTime2);
											break;
										default:
											break;
									}

									break;
								}
								case 3:
								case 4:
									controller.exercise3.update(deltaTime2);
									break;
								case 5:
									controller.exercise5.update(deltaTime2);
									break;
								case 6:
									controller.exercise6.update(deltaTime2);
									break;
								case 7:
									controller.exercise7.update(deltaTime2);
									break;
								case 8:
									controller.exercise8.update(deltaTime2);
									break;
								case 9:
									controller.exercise9.update(deltaTime2);
									break;
								case 10:
									controller.exercise10.update(deltaTime2);
									break;
								case 11:
									controller.exercise11.update(deltaTime2);
									break;
								case 12:
									controller.exercise12.update(deltaTime2);
									break;
								case 13:
									controller.exercise13.update(deltaTime2);
									break;
								case 14:
									controller.exercise14.update(deltaTime2);
									break;
								case 15:
									controller.exercise15.update(deltaTime2);
									break;
								case 16:
									controller.exercise16.tick(deltaTime2);
									break;
								case 17:
									controller.exercise17.update(deltaTime2);
									break;
								case 18:
									controller.exercise18.update(deltaTime2);
									break;
								case 19:
									controller.exercise19.update(deltaTime2);
									break;
								case 20:
									controller.exercise20.update(deltaTime2);
									break;
								default:
									break;
							}
							view.updateParticles();
							break;
						}
						default:
							break;
					}

				} catch (Exception localException9) {
				}
			}
			// The next delta is measured from this tick even when its logic was skipped, and
			// events not handled this tick are dropped.
			lastTickTime = currentTime;
			pendingCount = 0;
			// Bit 3 of stateFlags is a request handled between ticks. This loop blocks until
			// another thread sets bits 0 and 1. It then keeps the font in suspendedFont, selects font 0 and clears bit
			// 3 (&= -9 clears 0x8 only).
			if ((stateFlags & 0x8) == 8) {
				while ((stateFlags & 3) != 3) {
					try {
						Thread.sleep(1L);
					} catch (Exception localException10) {
					}
				}
				suspendedFont = currentFont;
				setFont(0, -1, 1);
				stateFlags &= -9;
			}
			// serviceRepaints waits for paint, so paint never overlaps the next tick's logic.
			if ((stateFlags & 0x1) == 1) {
				repaint();
				serviceRepaints();
			}
		}
	}

    private static boolean started;
    private static boolean ready;
    private static int tickCounter;
    private static Image screenBuffer;
    private static boolean repaintPending;
    private static byte soundMode;
    private static String statusText;
    private static byte[][] textTable;
    private static byte[] textIndex;
    private static byte[] textBuffer;
    private static int loadStep;
    public static int selectedItem = -1;
    private static int menuOffset;
    private static int loadProgress = 0;
    private static InputStream soundStream;
    private static int trackId;
    private static int volume;
    /**
     * Time the current splash image has been shown, in ms.
     */
    private static long splashTime = 0L;
    private static Image splashImage = null;
    /**
     * -1 before the first splash image, then the number of the one shown.
     */
    private static short splashIndex = -1;
    private static int splashColor;
    public static String[] languageNames;
    /**
     * x of the title logo. resetTitle starts it off-screen at 360.
     */
    private short titleX;
    private boolean titleSettled;
    /**
     * When true, drawMenu draws no lock icons.
     */
    private boolean unlockAll = false;
    private boolean confirmPending = false;
    private int[] temp = new int[4];
    private int soundOption = 0;
    /**
     * Trend icon from computeChart: 3 times the score band plus the direction, 0..11, or -1 when
     * there are too few entries.
     */
    private byte trendIcon;
    /**
     * Number of the gated menu entries 39, 40 and 41 that screen 27 lets the cursor reach.
     */
    private int labelTotal = 0;
    private boolean hasLabels = false;
    private String[] labels;
    private int menuTop = 0;
    private static int pulseLevel;
    private static boolean pulseRising;
    
    /**
     * Pauses the game whenever the canvas is hidden.
     */
    public final void hideNotify() {
        pauseGame();
    }
    
    /**
     * Requests a pause unless the game is finished, still in splash or loading, not yet
     * constructed, without texts, not running, or already paused or pausing. It sets request bit
     * 3, suspends sound so that a held track keeps its remaining plays for resume, then sets bits
     * 0 and 1, which releases the tick loop's wait so it can switch to the dialog font.
     */
    public static void pauseGame() {
        if (GameCanvas.instance.isFinished() || GameUtil.currentScreen == 15 || GameUtil.currentScreen == 0) {
            return;
        }
        if ((GameUtil.stateFlags & 4) != 4 || !GameUtil.textsLoaded) {
            return;
        }
        if ((GameUtil.stateFlags & 1) != 1 || (GameUtil.stateFlags & 3) == 3 || (GameUtil.stateFlags & 8) == 8) {
            return;
        }
        GameUtil.stateFlags |= 8;
        if (!GameUtil.soundSuspended) {
            GameUtil.soundSuspended = true;
            // A looping track spends one of its remaining plays, and a non-looping one loses all
            // of them. When none are left, currentSound -1 marks that nothing is held for
            // resuming.
            if (GameUtil.isLooping) {
                if (GameUtil.loopCount != 0) {
                    --GameUtil.loopCount;
                }
            }
            else {
                GameUtil.loopCount = 0;
            }
            if (GameUtil.loopCount == 0) {
                GameUtil.currentSound = -1;
            }
            stopSound();
        }
        GameUtil.stateFlags |= 3;
    }
    
    /**
     * Stops sound and zeroes stateFlags, which ends the tick loop. A loop that has already stopped
     * is left alone.
     */
    public static void resetState() {
        if ((GameUtil.stateFlags & 1) == 1) {
            resetPlayer();
            GameUtil.stateFlags = 0;
        }
    }
    
    /**
     * Cycles pulseLevel from 13 up to 23, then from 12 down to 0 and back to 13, and repaints at
     * once.
     */
    public static void pulseLogo() {
        if (pulseRising) {
            pulseLevel++;
            if (pulseLevel > 23) {
                pulseLevel = 12;
                pulseRising = false;
            }
        }
        else {
            pulseLevel--;
            if (pulseLevel < 0) {
                pulseLevel = 13;
                pulseRising = true;
            }
        }
        GameUtil.instance.repaint();
        GameUtil.instance.serviceRepaints();
    }
    
    /**
     * delta is the time elapsed since the last call, in ms. Any queued key with bit 0x80000 quits.
     * Shows spl0.png, spl1.png and so on, 2000 ms each. Returns true once the next image can't be
     * loaded, which ends the sequence.
     */
    private static boolean loadSplash(final long delta) {
        GameUtil.splashTime += delta;
        for (int i = 0; i < GameUtil.pendingCount; ++i) {
            if ((GameUtil.pendingEvents[i] & 0x80000) > 0) {
                exitApp();
            }
        }
        // The first call loads image 0 at once. Later calls switch image every 2000 ms of
        // accumulated time.
        if (GameUtil.splashTime >= 2000L || GameUtil.splashIndex == -1) {
            GameUtil.splashTime = 0L;
            ++GameUtil.splashIndex;
            GameUtil.splashImage = null;
            int color = 0;
            try {
                int skip = 0;
                DataInputStream dataInputStream = openResource(new StringBuffer().append("spl").append(GameUtil.splashIndex).append(".png").toString());
                dataInputStream.skip(8L);
                // walk the PNG chunks up to the palette chunk
                for (int chunkType = 0; chunkType != 1347179589; chunkType = dataInputStream.readInt()) {
                    dataInputStream.skip(skip);
                    skip = dataInputStream.readInt() + 4;
                }
                // first palette entry as RGB
                for (int j = 0; j < 3; ++j) {
                    color = (color << 8) + dataInputStream.readUnsignedByte();
                }
                dataInputStream.close();
            }
            catch (Exception ex) {}
            // The splash colour comes from the image's first palette entry, as in
            // readPaletteColor, and stays 0 if it cannot be read.
            GameUtil.splashColor = color;
            try {
                GameUtil.splashImage = Image.createImage(new StringBuffer().append("/spl").append(GameUtil.splashIndex).append(".png").toString());
            }
            catch (Exception ex2) {}
            // tick() moves the clock past the loading time.
            tick();
            if (GameUtil.splashImage == null) {
                return true;
            }
        }
        return false;
    }
    
    protected final void sizeChanged(final int width, final int height) {
    }
    
    /**
     * Text for label slot. Unknown slots give "".
     */
    private static String getLabel(final int slot) {
        switch (slot) {
            case 0: {
                return "00.03.02";
            }
            // Labels 1 to 3 pick among consecutive texts by the puzzle's current figure, number
            // and colour index.
            case 1: {
                // The puzzle's current figure (0..2), shirt number (0..2) and colour (0..4).
                return getText(260 + PuzzleScreen.figureIndex);
            }
            case 2: {
                return getText(263 + PuzzleScreen.numberIndex);
            }
            case 3: {
                return getText(266 + PuzzleScreen.colorIndex);
            }
            // Label 4 names the last picked exercise from GameCanvas.lastPick, which holds
            // {category, position}. An unknown category falls back to the category name.
            case 4: {
                switch (GameCanvas.lastPick[0]) {
                    case 0: {
                        return getText(GameUtil.firstCategoryTexts[GameCanvas.lastPick[1]]);
                    }
                    case 1: {
                        return getText(GameUtil.secondCategoryTexts[GameCanvas.lastPick[1]]);
                    }
                    case 2: {
                        return getText(GameUtil.thirdCategoryTexts[GameCanvas.lastPick[1]]);
                    }
                    case 3: {
                        return getText(GameUtil.fourthCategoryTexts[GameCanvas.lastPick[1]]);
                    }
                    default: {
                        return getText(GameUtil.categoryTexts[GameCanvas.lastPick[0]]);
                    }
                }
            }
            // Label 5 shares the fallback after the switch: the category name of the last pick.
            case 5: {
                break;
            }
            case 6: {
                return "5";
            }
            case 7: {
                return decodeText(expandString(139));
            }
            case 8: {
                return decodeText(expandString(140));
            }
            // Label 9 is the name of the category whose page the view shows.
            case 9: {
                return getText(GameUtil.categoryTexts[GameCanvas.instance.getPage()]);
            }
            case 10: {
                return "1";
            }
            case 11: {
                return "2";
            }
            case 12: {
                return "3";
            }
            case 13: {
                return "4";
            }
            case 14: {
                return "5";
            }
            case 15: {
                return "6";
            }
            case 16: {
                return "7";
            }
            case 17: {
                return "8";
            }
            case 18: {
                return "9";
            }
            default: {
                return "";
            }
        }
        return getText(GameUtil.categoryTexts[GameCanvas.lastPick[0]]);
    }
    
    /**
     * Always draws ">>" anchored right and top, so x is its right edge. It needs a font in which
     * '>' has a glyph.
     */
    private static void drawArrowLabel(final Graphics graphics, final int x, final int y, final int anchor) {
        drawBytesAt(graphics, encodeText(">>"), x, y, 24);
    }
    
    /**
     * Draws pack text 90 anchored left and top at (x, y).
     */
    private static void drawLinkLabel(final Graphics graphics, final int x, final int y) {
        drawEncoded(graphics, 90, x, y, 20);
    }
    
    /**
     * Maps the selected language name to a logo by its first letter, with "EN" telling English
     * apart from other names starting with E. It also renumbers the language to that logo's
     * position. A name with any other first letter changes nothing.
     */
    private void pickLanguageLogo() {
        switch (GameUtil.languageNames[this.view.getLanguage()].charAt(0)) {
            case 'D':
                GameUtil.logoImage = GameUtil.languageLogos[3];
                this.view.setLanguage((byte)3);
                break;
            case 'F':
                GameUtil.logoImage = GameUtil.languageLogos[1];
                this.view.setLanguage((byte)1);
                break;
            case 'I':
                GameUtil.logoImage = GameUtil.languageLogos[2];
                this.view.setLanguage((byte)2);
                break;
            case 'E':
                if (GameUtil.languageNames[this.view.getLanguage()].charAt(1) == 'N') {
                    GameUtil.logoImage = GameUtil.languageLogos[0];
                    this.view.setLanguage((byte)0);
                    break;
                }
                GameUtil.logoImage = GameUtil.languageLogos[4];
                this.view.setLanguage((byte)4);
                break;
        }
    }
    
    /**
     * Replays the sound at its end while plays remain. loopCount counts the play just finished, so
     * loops 1 stops here and loops 3 plays three times. The player is rebuilt from its resource
     * and rewound before starting. The event is compared by reference, which matches the
     * END_OF_MEDIA constant string.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == "endOfMedia") {
            try {
                if (GameUtil.loopCount == 0) {
                    return;
                }
                if (--GameUtil.loopCount == 0) {
                    return;
                }
                try {
                    GameUtil.player.deallocate();
                    GameUtil.player.close();
                    createPlayer();
                    GameUtil.player.addPlayerListener(GameUtil.instance);
                }
                catch (Throwable t) {}
                try {
                    GameUtil.player.setMediaTime(0L);
                }
                catch (Throwable t) {}
                startPlayer();
            }
            catch (Throwable t) {
            }
        }
    }
    
    /**
     * Draws a vertical list of buttons with the selected one highlighted, the screen's soft keys,
     * its icons or lock marks, its title, and the item texts in font 2 (selected) or font 3. Entry
     * 111 is skipped with one language, so rows and items can differ.
     */
    private void drawMenu(final Graphics graphics, final int selected, final int[] items) {
        this.view.drawMenuBackground(graphics);
        switch (GameUtil.currentScreen) {
            case 28:
                if (this.view.isFirstRun()) {
                    // - binds tighter than >>, so this centres the list in 350 pixels. Four
                    // 30-pixel buttons with 4-pixel gaps give (350 - 132) >> 1 = 109.
                    this.menuTop = 350 - (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) * items.length + 4 * (items.length - 1)) >> 1;
                    break;
                }
                // falls through
            case 27:
                this.menuTop = 61 + (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) >> 1);
                break;
            case 32:
                if (GameUtil.multiLanguage) {
                    this.menuTop = 350 - (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) * items.length + 4 * (items.length - 1)) >> 1;
                    break;
                }
                // Without several languages the options list has one row fewer.
                this.menuTop = 350 - (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) * (items.length - 1) + 4 * (items.length - 2)) >> 1;
                break;
            default:
                this.menuTop = 350 - (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) * items.length + 4 * (items.length - 1)) >> 1;
                break;
        }
        // item 111 is only shown when more than one language is available
        int row = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != 111 || GameUtil.multiLanguage) {
                if (selected == i) {
                    graphics.drawImage(this.view.getImage(GameCanvas.IMG_BOUTON_ON), 120, this.menuTop + row * (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) + 4), 17);
                }
                else {
                    graphics.drawImage(this.view.getImage(GameCanvas.IMG_BOUTON_OFF), 120, this.menuTop + row * (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) + 4), 17);
                }
                ++row;
            }
        }
        // The menus on screens 27, 28, 18 and 19 show only the left soft key.
        if (GameUtil.currentScreen != 27 && GameUtil.currentScreen != 28 && GameUtil.currentScreen != 18 && GameUtil.currentScreen != 19) {
            this.view.drawSoftKeys(graphics, true, true, 1, 3, false);
        }
        else {
            this.view.drawSoftKeys(graphics, true, false, 1, -1, false);
        }
        // Icons and lock marks are placed by item index rather than drawn row, so they line up
        // only when no item is skipped.
        if (GameUtil.currentScreen == 31) {
            for (int i = 0; i < items.length; ++i) {
                if (selected == i) {
                    this.view.drawIcon(graphics, (240 + this.view.getImageWidth(GameCanvas.IMG_BOUTON_OFF) >> 1) - this.view.getIconWidth(), this.menuTop + i * (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) + 4) + 12, i + 4);
                }
                else {
                    this.view.drawIcon(graphics, (240 + this.view.getImageWidth(GameCanvas.IMG_BOUTON_OFF) >> 1) - this.view.getIconWidth(), this.menuTop + i * (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) + 4) + 12, i);
                }
            }
        }
        else if (GameUtil.currentScreen == 37) {
            for (int i = 0; i < items.length; ++i) {
                if (!this.view.unlocked[categoryIndex][i][0] && !this.unlockAll) {
                    GameCanvas.drawSprite(graphics, this.view.getImage(GameCanvas.IMG_PICTO_CADENA), selected == i ? this.view.lockIconSize[0] : 0, 0, this.view.lockIconSize[0], this.view.lockIconSize[1], 0,
                            (240 + this.view.getImageWidth(GameCanvas.IMG_BOUTON_OFF) >> 1) - this.view.getIconWidth() + 5,
                            this.menuTop + i * (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) + 4) + this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) / 2 - 2, 3);
                }
            }
        }
        if (GameUtil.currentScreen == 18) {
            setFont(2, -1, 1);
            drawEncoded(graphics, 102, 120, 10, 17);
            drawEncoded(graphics, 103, 120, this.menuTop - this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF), 17);
        }
        else if (GameUtil.currentScreen == 19) {
            setFont(2, -1, 1);
            drawEncoded(graphics, 106, 120, 10, 17);
            drawEncoded(graphics, 107, 120, this.menuTop - this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF), 17);
        }
        else {
            this.drawTitle(graphics);
        }
        int line = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != 111 || GameUtil.multiLanguage) {
                if (selected == i) {
                    setFont(2, -1, 1);
                }
                else {
                    setFont(3, -1, 1);
                }
                drawEncoded(graphics, items[i], 120, this.menuTop + line * (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) + 4) + (this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF) >> 1) - 2, 3);
                ++line;
            }
        }
        GameCanvas.clipFull(graphics);
        if (GameUtil.currentScreen == 27) {
            this.view.drawCoach(graphics, 72, 181);
        }
    }
    
    /**
     * Moves the logo 24 pixels left per frame from 360 down to 115, then 1 pixel right per frame
     * to 120, where it stops. For example 360 reaches 120 after ten steps, then jumps to 115 and
     * creeps back over five frames.
     */
    private void drawTitle(final Graphics graphics) {
        graphics.drawImage(this.view.getImage(GameUtil.logoImage), this.titleX, 7, 17);
        // slides in from the right, then settles at x = 120
        if (!this.titleSettled && !this.view.isFinished()) {
            if (this.titleX < 120) {
                ++this.titleX;
                if (this.titleX == 120) {
                    this.titleSettled = true;
                    return;
                }
            }
            else if (this.titleX > 115) {
                this.titleX = (short)Math.max(this.titleX - 24, 115);
            }
        }
    }
    
    /**
     * Draws a centred frame with the question in it. Text 119 is used when the dialog was opened
     * from screen 27, and text 120 otherwise.
     */
    private void drawConfirmDialog(final Graphics graphics, final int textId) {
        this.view.drawMenuBackground(graphics);
        this.view.drawSoftKeys(graphics, true, true, 1, 2, false);
        setFont(2, -1, 1);
        drawEncoded(graphics, textId, 120, 10, 17);
        GameCanvas.clipFull(graphics);
        this.view.drawFrame(graphics, 240 - (this.view.framePieces[5][2] + 8 * this.view.framePieces[2][2]) >> 1,
                320 - (2 * this.view.framePieces[5][3] + 6 * this.view.framePieces[0][3]) >> 1, 8, 5);
        setFont(3, -1, 1);
        if (GameUtil.prevScreen == 27) {
            drawWrappedText(graphics, 119, 120, 137, 8 * this.view.framePieces[0][2], 4 * this.view.framePieces[0][3], 0, 3);
            return;
        }
        drawWrappedText(graphics, 120, 120, 137, 8 * this.view.framePieces[0][2], 4 * this.view.framePieces[0][3], 0, 3);
    }
    
    /**
     * Draws a framed, scrollable help text with its title. The up arrow appears when scrolled and
     * the down arrow when more lines remain below the visible rows.
     */
    private void drawTextPage(final Graphics graphics, final int titleId, final int textId) {
        this.view.drawMenuBackground(graphics);
        this.view.drawFrame(graphics, this.view.leftX, this.view.centerY, 11, 8);
        // scroll arrows: 1 = up, 2 = down
        if (this.view.getScrollSteps() > 0 && this.view.textLineCount(textId, 10) - this.view.getScrollPos() > this.view.linesInRows(6)) {
            this.view.drawArrow(graphics, 1, this.view.leftX + 211 - 27, this.view.centerY + this.view.frameHeight(7) + 10, true);
            this.view.drawArrow(graphics, 2, this.view.leftX + 211, this.view.centerY + this.view.frameHeight(7) + 10, true);
        }
        else if (this.view.getScrollSteps() > 0) {
            this.view.drawArrow(graphics, 1, this.view.leftX + 211, this.view.centerY + this.view.frameHeight(7) + 10, true);
        }
        else if (this.view.textLineCount(textId, 10) - this.view.getScrollPos() > this.view.linesInRows(6)) {
            this.view.drawArrow(graphics, 2, this.view.leftX + 211, this.view.centerY + this.view.frameHeight(7) + 10, true);
        }
        this.view.drawSoftKeys(graphics, false, true, -1, 3, false);
        setFont(2, -1, 1);
        // - binds before >>, so the title's x is (34 - ascent) / 2: 10 for ascent 14.
        drawEncoded(graphics, titleId, 34 - GameUtil.ascent >> 1, 17, 6);
        this.view.drawText(graphics, textId, this.view.getScrollPos(), this.view.leftX, this.view.centerY, 10, 6);
    }
    
    /**
     * Draws a framed text with an optional tiled title strip. It also sets the view's hint flag:
     * true once no lines remain below. The text screens accept confirm only while that flag is
     * set, so the last paint decides whether a confirm is taken.
     */
    private void drawTextScreen(final Graphics graphics, final int titleId, final int textId) {
        this.view.drawMenuBackground(graphics);
        if (titleId != -1) {
            // 240 / w + 1 tiles cover the full width even when the tile width does not divide 240.
            for (int i = 0; i < 240 / this.view.getImageWidth(GameCanvas.IMG_BORDURE_UP) + 1; ++i) {
                graphics.drawImage(this.view.getImage(GameCanvas.IMG_BORDURE_UP), this.view.getImageWidth(GameCanvas.IMG_BORDURE_UP) * i, 0, 20);
            }
        }
        setFont(5, -1, 1);
        if (titleId != -1) {
            drawEncoded(graphics, titleId, 34, 17, 6);
        }
        GameCanvas.clipFull(graphics);
        this.view.drawFrame(graphics, 0, this.view.topY, 7, 8);
        this.view.drawText(graphics, textId, this.view.getScrollPos(), 0, this.view.topY, 6, 6);
        if (this.view.getScrollSteps() > 0 && this.view.textLineCount(textId, 6) - this.view.getScrollPos() > this.view.linesInRows(6)) {
            this.view.drawArrow(graphics, 1, 104, this.view.topY + this.view.frameHeight(8) - 12, true);
            this.view.drawArrow(graphics, 2, 131, this.view.topY + this.view.frameHeight(8) - 12, true);
            this.view.setHintVisible(false);
        }
        else if (this.view.getScrollSteps() > 0) {
            this.view.drawArrow(graphics, 1, 131, this.view.topY + this.view.frameHeight(8) - 12, true);
            this.view.setHintVisible(true);
        }
        else if (this.view.textLineCount(textId, 6) - this.view.getScrollPos() > this.view.linesInRows(6)) {
            this.view.drawArrow(graphics, 2, 131, this.view.topY + this.view.frameHeight(8) - 12, true);
            this.view.setHintVisible(false);
        }
        else {
            this.view.setHintVisible(true);
        }
        if (GameUtil.currentScreen == 30) {
            this.view.drawIcon(graphics, 17, 17, this.view.getPage());
        }
        this.view.drawCoach(graphics, 90, 274);
        switch (GameUtil.currentScreen) {
            case 11:
            case 20:
            case 21:
            case 22:
            case 23:
            case 34:
            case 46:
            case 49:
                if (this.view.isHintVisible()) {
                    this.view.drawSoftKeys(graphics, true, false, 1, -1, false);
                    return;
                }
                this.view.drawSoftKeys(graphics, false, false, -1, -1, false);
                return;
            case 30:
                if (!this.unlockAll && !this.confirmPending) {
                    if (this.view.isFirstRun()) {
                        if (this.view.isHintVisible()) {
                            this.view.drawSoftKeys(graphics, true, false, 1, -1, false);
                            return;
                        }
                        this.view.drawSoftKeys(graphics, false, false, -1, -1, false);
                        return;
                    }
                    if (this.view.isHintVisible()) {
                        this.view.drawSoftKeys(graphics, true, true, 1, 3, false);
                        return;
                    }
                    this.view.drawSoftKeys(graphics, false, true, -1, 3, false);
                    return;
                }
                this.view.drawSoftKeys(graphics, false, true, -1, 3, false);
                return;
            case 48:
                if (this.view.isHintVisible()) {
                    this.view.drawSoftKeys(graphics, true, true, 1, 2, false);
                    return;
                }
                this.view.drawSoftKeys(graphics, false, false, -1, -1, false);
                return;
            default:
                if (this.view.isHintVisible()) {
                    this.view.drawSoftKeys(graphics, true, true, 1, 3, false);
                    return;
                }
                this.view.drawSoftKeys(graphics, false, true, -1, 3, false);
                return;
        }
    }
    
    /**
     * Draws the progress chart with its title. Screens 14 and 24 show the left soft key only while
     * the hint flag is set, and 44 and 45 always show it.
     */
    private void drawResultScreen(final Graphics graphics, final boolean useDefaultTitle) {
        this.view.drawMenuBackground(graphics);
        this.view.drawChart(graphics, this.controller.gameType, useDefaultTitle);
        this.view.drawLines(graphics);
        setFont(4, -1, 1);
        if (useDefaultTitle) {
            drawEncoded(graphics, 96, 120, 17, 3);
        }
        else {
            drawEncoded(graphics, this.controller.titleTextId, 120, 17, 3);
        }
        GameCanvas.clipFull(graphics);
        switch (GameUtil.currentScreen) {
            case 14:
            case 24:
                if (!this.view.isHintVisible()) {
                    this.view.drawSoftKeys(graphics, false, false, -1, -1, false);
                    return;
                }
                // falls through
            case 44:
            case 45:
                this.view.drawSoftKeys(graphics, true, false, 1, -1, false);
                break;
            default:
                break;
        }
    }
    
    /**
     * Draws the screen that currentScreen names with its helper, the running exercise on screen 71, then
     * the page overlay of the current phase. The passing screens 29, 42, 43 and 47 leave the last frame.
     * A suspended game and a failed save show their dialog instead.
     */
    protected final void paint(final Graphics graphics) {
        // While suspended only key 5 resumes; after a failed save run() waits for key 5 or the left
        // soft key.
        if ((GameUtil.stateFlags & 3) == 3 && this.view != null) {
            // Nothing else is drawn while paused, so the dialog covers the whole screen.
            this.view.drawDialog1(graphics);
            return;
        }
        if (GameUtil.mode != 0) {
            this.view.drawDialog2(graphics);
            return;
        }
        switch (GameUtil.currentScreen) {
            case 0:
            case 15:
                graphics.setColor(GameUtil.splashColor);
                graphics.fillRect(0, 0, 240, 320);
                if (GameUtil.splashImage != null) {
                    graphics.drawImage(GameUtil.splashImage, 120, 160, 3);
                }
                break;
            case 13:
            case 16:
                this.view.drawMenuBackground(graphics);
                graphics.drawImage(this.view.getImage(GameCanvas.IMG_LOGO_BULKY), 120, 160, 3);
                break;
            case 17:
                this.drawLanguageMenu(graphics);
                break;
            case 18:
                this.drawMenu(graphics, this.soundOption, GameUtil.soundQuestionTexts);
                break;
            case 19:
                this.drawMenu(graphics, 0, GameUtil.secondQuestionTexts);
                break;
            case 2:
                this.drawConfirmDialog(graphics, 112);
                break;
            case 12:
                this.drawConfirmDialog(graphics, 97);
                break;
            case 35:
                this.drawConfirmDialog(graphics, 94);
                break;
            case 36:
                this.drawConfirmDialog(graphics, 101);
                break;
            case 9:
            case 33:
                this.drawMenu(graphics, this.modeIndex, GameUtil.helpMenuTexts);
                break;
            case 26:
                this.drawMenu(graphics, this.resetOption, GameUtil.soundMenuTexts);
                break;
            case 27:
                this.drawMenu(graphics, this.mainMenuIndex, GameUtil.mainMenuTexts);
                break;
            case 28:
                this.drawMenu(graphics, GameUtil.settingsIndex, this.view.isFirstRun() ? GameUtil.firstRunPauseTexts : GameUtil.pauseMenuTexts);
                break;
            case 31:
                this.drawMenu(graphics, this.categoryIndex, GameUtil.categoryTexts);
                break;
            case 32:
                this.drawMenu(graphics, this.optionsIndex, GameUtil.optionsTexts);
                break;
            case 37:
                this.drawMenu(graphics, this.itemIndex, this.categoryIndex == 0 ? GameUtil.firstCategoryTexts : this.categoryIndex == 1 ? GameUtil.secondCategoryTexts : this.categoryIndex == 2 ? GameUtil.thirdCategoryTexts : GameUtil.fourthCategoryTexts);
                break;
            case 38:
                this.drawMenu(graphics, this.variantIndex, GameUtil.seriesTexts);
                break;
            case 50:
                this.drawTextPage(graphics, 113, 115);
                break;
            case 51:
                this.drawTextPage(graphics, 116, 117);
                break;
            case 11:
            case 20:
                this.drawTextScreen(graphics, -1, this.controller.textId);
                break;
            case 21:
                this.drawTextScreen(graphics, -1, 197);
                break;
            case 22:
                this.drawTextScreen(graphics, -1, 202);
                break;
            case 23:
                this.drawTextScreen(graphics, -1, 199);
                break;
            case 30:
                this.drawTextScreen(graphics, this.controller.titleTextId, this.controller.textId);
                break;
            case 34:
                this.drawTextScreen(graphics, -1, 195);
                break;
            case 46:
                this.drawTextScreen(graphics, -1, 203);
                break;
            case 48:
                this.drawTextScreen(graphics, -1, 194);
                break;
            case 49:
                this.drawTextScreen(graphics, -1, 192);
                break;
            case 14:
            case 24:
                this.drawResultScreen(graphics, GameUtil.prevScreen != 44);
                this.view.drawStatus(graphics, GameUtil.currentScreen == 14 ? 224 + this.trendIcon : 201);
                break;
            case 44:
                this.drawResultScreen(graphics, false);
                break;
            case 45:
                this.drawResultScreen(graphics, true);
                break;
            case 25:
                this.view.drawResult(graphics, this.view.averageScore());
                break;
            case 55:
            case 60:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;
            case 71:
                this.paintExercise(graphics);
                this.view.drawParticles(graphics);
                break;
            default:
                break;
        }
        GameCanvas.clipFull(graphics);
        // The page overlay is drawn last, over whatever the screen drew.
        if (GameUtil.phase != 0) {
            paintPhase(graphics);
        }
    }

    /**
     * Calls the paint method of the exercise for the current game type. Types 3 and 4 share
     * exercise3.
     */
    private void paintExercise(final Graphics graphics) {
        switch (this.controller.gameType) {
            case 0:
                this.controller.reactionExercise.paint(graphics);
                break;
            case 1:
                this.controller.gridExercise.paint(graphics);
                break;
            case 2:
                this.controller.keypadExercise.paint(graphics);
                break;
            case 3:
            case 4:
                this.controller.exercise3.render(graphics);
                break;
            case 5:
                this.controller.exercise5.paint(graphics);
                break;
            case 6:
                this.controller.exercise6.paint(graphics);
                break;
            case 7:
                this.controller.exercise7.paint(graphics);
                break;
            case 8:
                this.controller.exercise8.render(graphics);
                break;
            case 9:
                this.controller.exercise9.paint(graphics);
                break;
            case 10:
                this.controller.exercise10.paint(graphics);
                break;
            case 11:
                this.controller.exercise11.paint(graphics);
                break;
            case 12:
                this.controller.exercise12.paint(graphics);
                break;
            case 13:
                this.controller.exercise13.paint(graphics);
                break;
            case 14:
                this.controller.exercise14.paint(graphics);
                break;
            case 15:
                this.controller.exercise15.paint(graphics);
                break;
            case 16:
                this.controller.exercise16.paint(graphics);
                break;
            case 17:
                this.controller.exercise17.paint(graphics);
                break;
            case 18:
                this.controller.exercise18.paint(graphics);
                break;
            case 19:
                this.controller.exercise19.paint(graphics);
                break;
            case 20:
                this.controller.exercise20.paint(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The language list of screen 17: the names that loadLanguages decoded, drawn like drawMenu's buttons.
     */
    private void drawLanguageMenu(final Graphics graphics) {
        this.view.drawMenuBackground(graphics);
        final int height = this.view.getImageHeight(GameCanvas.IMG_BOUTON_OFF);
        this.menuTop = 350 - (height * GameUtil.languageNames.length + 4 * (GameUtil.languageNames.length - 1)) >> 1;
        for (int i = 0; i < GameUtil.languageNames.length; ++i) {
            final boolean selected = i == this.view.getLanguage();
            graphics.drawImage(this.view.getImage(selected ? GameCanvas.IMG_BOUTON_ON : GameCanvas.IMG_BOUTON_OFF), 120, this.menuTop + i * (height + 4), 17);
            setFont(selected ? 2 : 3, -1, 1);
            drawString(graphics, GameUtil.languageNames[i], 120, this.menuTop + i * (height + 4) + (height >> 1) - 2, 3);
        }
        this.view.drawSoftKeys(graphics, true, this.view.isFirstRun() ? false : true, 1, this.view.isFirstRun() ? -1 : 3, false);
        this.drawTitle(graphics);
    }

    /**
     * Title text of an exercise type, from the category lists; -1 for a type in none of them.
     */
    static int titleText(final int type) {
        // Searches the categories in order, so a type listed twice takes its first category's
        // text.
        for (int category = 0; category < 4; ++category) {
            final byte slot = findGameIndex(category, type);
            if (slot >= 0) {
                return (category == 0 ? GameUtil.firstCategoryTexts : category == 1 ? GameUtil.secondCategoryTexts : category == 2 ? GameUtil.thirdCategoryTexts : GameUtil.fourthCategoryTexts)[slot];
            }
        }
        return -1;
    }

    /**
     * Decodes every language name and sets multiLanguage when there is more than one. With intro
     * pages present, one label is built from the alternate texts; otherwise there are none.
     */
    private void loadLanguages() {
        int length;
        GameUtil.languageNames = new String[length = GameUtil.indexStrings.length];
        if (length > 1) {
            GameUtil.multiLanguage = true;
        }
        for (int i = 0; i < length; ++i) {
            GameUtil.languageNames[i] = decodeText(GameUtil.indexStrings[i]);
        }
        this.labelTotal = GameUtil.introLength;
        if (GameUtil.introLength > 0) {
            this.labelTotal = 1;
            this.hasLabels = true;
            this.buildLabels();
            return;
        }
        this.labelTotal = 0;
        this.hasLabels = false;
    }
    
    /**
     * Builds labelTotal labels from the alternate texts in the current language's column. Unset
     * language -1 falls back to column 0, and a single language uses indexMap[0].
     */
    private void buildLabels() {
        this.labels = new String[this.labelTotal];
        for (byte b = 0; b < this.labelTotal; ++b) {
            if (GameUtil.multiLanguage) {
                if (this.view.getLanguage() != -1) {
                    this.labels[b] = decodeText(GameUtil.altTexts[b * GameUtil.columns + GameUtil.indexMap[this.view.getLanguage()]]);
                }
                else {
                    this.labels[b] = decodeText(GameUtil.altTexts[b * GameUtil.columns]);
                }
            }
            else {
                this.labels[b] = decodeText(GameUtil.altTexts[b * GameUtil.columns + GameUtil.indexMap[0]]);
            }
        }
    }
    
    /**
     * Applies the view's sound setting: it enables or disables both sound kinds and writes text
     * 104 (on) or 105 (off) into each menu entry whose target screen is 0. When sound is on and
     * playFeedback is set, menu music starts, except when coming from screen 28.
     */
    private void updateSoundOption(final boolean playFeedback) {
        if (this.view.isSoundOnFlag()) {
            this.temp[1] = 104;
            this.soundOption = 0;
            setAllowFlags(true, true);
            // No feedback sound when coming from the pause menu (28).
            if (GameUtil.prevScreen != 28 && playFeedback) {
                GameCanvas.playMenuMusic();
            }
        }
        else {
            this.temp[1] = 105;
            this.soundOption = 1;
            setAllowFlags(false, false);
        }
        // entries marked 0 show the current sound state text
        this.temp[0] = 0;
        while (this.temp[0] < GameUtil.optionsScreens.length) {
            if (GameUtil.optionsScreens[this.temp[0]] == 0) {
                GameUtil.optionsTexts[this.temp[0]] = this.temp[1];
            }
            this.temp[0]++;
        }
        this.temp[0] = 0;
        while (this.temp[0] < GameUtil.pauseMenuScreens.length) {
            if (GameUtil.pauseMenuScreens[this.temp[0]] == 0) {
                GameUtil.pauseMenuTexts[this.temp[0]] = this.temp[1];
            }
            this.temp[0]++;
        }
        this.temp[0] = 0;
        while (this.temp[0] < GameUtil.firstRunPauseScreens.length) {
            if (GameUtil.firstRunPauseScreens[this.temp[0]] == 0) {
                GameUtil.firstRunPauseTexts[this.temp[0]] = this.temp[1];
            }
            this.temp[0]++;
        }
    }
    
    /**
     * Only the first queued event reaches the screen each tick. -1 is passed when none is queued,
     * so handlers still run their per-tick parts, such as scrollByKey.
     */
    private void flushKeys() {
        if (GameUtil.pendingCount > 0) {
            this.handleKeyPress(GameUtil.pendingEvents[0]);
        }
        else {
            this.handleKeyPress(-1);
        }
        GameUtil.pendingCount = 0;
    }
    
    /**
     * Position of gameType in the game list of category 0..3, or -1 for an unknown category or type. The
     * position must fit in a byte.
     */
    private static byte findGameIndex(final int category, final int gameType) {
        switch (category) {
            case 0: {
                for (int i = 0; i < GameUtil.firstCategoryGames.length; ++i) {
                    if (GameUtil.firstCategoryGames[i] == gameType) {
                        return (byte)i;
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < GameUtil.secondCategoryGames.length; ++i) {
                    if (GameUtil.secondCategoryGames[i] == gameType) {
                        return (byte)i;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < GameUtil.thirdCategoryGames.length; ++i) {
                    if (GameUtil.thirdCategoryGames[i] == gameType) {
                        return (byte)i;
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < GameUtil.fourthCategoryGames.length; ++i) {
                    if (GameUtil.fourthCategoryGames[i] == gameType) {
                        return (byte)i;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return -1;
    }
    
    /**
     * Fills view.chartData for the chart screens. averaged builds one series of four-value daily
     * averages, otherwise two series copied from the history. The last row holds each series' last
     * index. This also derives the trend icon and scrolls the chart so that its last six entries
     * show.
     */
    private void computeChart(final boolean averaged) {
        this.view.loadImage(GameCanvas.IMG_CADRE_GRAPH);
        if (averaged) {
            // average of the four values per entry
            this.temp[0] = 0;
            while (this.temp[0] <= this.view.dayHistoryCursor()) {
                this.temp[2] = 0;
                this.temp[1] = 0;
                while (this.temp[1] < 4) {
                    this.temp[2] += this.view.historyValue(this.temp[1], this.temp[0]);
                    this.temp[1]++;
                }
                this.view.chartData[this.temp[0]][0] = (byte)(this.temp[2] / 4);
                this.temp[0]++;
            }
            this.view.chartData[this.view.chartData.length - 1][0] = this.view.dayHistoryCursor();
            this.view.chartData[this.view.chartData.length - 1][1] = 0;
        }
        else {
            for (int column = 0; column <= 1; ++column) {
                this.temp[0] = 0;
                while (this.temp[0] <= this.view.historyLast(column)) {
                    this.view.chartData[this.temp[0]][column] = this.view.historyAt(this.temp[0], column);
                    this.temp[0]++;
                }
                this.view.chartData[this.view.chartData.length - 1][column] = this.view.historyLast(column);
            }
        }
        for (byte b = 0; b < 7; ++b) {
            this.view.chartPoints[2][b] = -1;
            this.view.chartPoints[3][b] = -1;
        }
        // the last row holds the index of the last entry
        if (this.view.chartData[this.view.chartData.length - 1][this.view.lastSeries] > 1) {
            this.temp[0] = this.view.chartData[this.view.chartData.length - 1][this.view.lastSeries];
            this.temp[1] = this.view.chartData[this.temp[0]][this.view.lastSeries] - this.view.chartData[this.temp[0] - 1][this.view.lastSeries];
            if (this.temp[1] < -11) {
                this.temp[1] = 0;
            }
            else if (this.temp[1] > 11) {
                this.temp[1] = 2;
            }
            else {
                this.temp[1] = 1;
            }
            this.trendIcon = (byte)(Math.min(this.view.chartData[this.temp[0]][this.view.lastSeries] / 25, 3) * 3 + this.temp[1]);
        }
        else {
            this.trendIcon = -1;
        }
        // With last index 12 the offset becomes 7, showing entries 7 to 12.
        if (!averaged && this.view.lastSeries != 0) {
            this.menuTop = this.view.chartData[this.view.chartData.length - 1][1] - 5;
        }
        else {
            this.menuTop = this.view.chartData[this.view.chartData.length - 1][0] - 5;
        }
        this.view.setChartOffset(Math.max(0, this.menuTop));
    }
    
    /**
     * Enters the pause menu (28) with the first item selected and the game state reset.
     */
    public static void showPauseMenu() {
        setKeyInput(0);
        GameUtil.currentScreen = 28;
        GameUtil.settingsIndex = 0;
    }
    
    /**
     * Restarts the view's transition and the sliding logo, then opens screen 27.
     */
    private void openTitleMenu() {
        this.view.restartTransition();
        this.resetTitle();
        GameUtil.currentScreen = 27;
    }
    
    /**
     * Puts the logo back at its off-screen start so drawTitle slides it in again.
     */
    private void resetTitle() {
        this.titleX = 360;
        this.titleSettled = false;
    }

	private static Image screenImage;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static int canvasWidth;
	private static int canvasHeight;
	private static byte levelCount;
	private static String[] texts;
	private static String[] menuTexts;
	private static String message;
	private static byte[][] levelData;
	private static byte[][] levelTables;
	private static byte[] fontData;
	private static byte[] fontIndex;
	private static short[] glyphPositions;
	private static byte[] glyphWidths;
	private static int lineHeight;
	private static char[] glyphChars;
	private static byte[][][] frames;
	private static int[][] framePositions;
	private static short[][] frameRects;
	private static long[] soundDurations;
	/**
	 * Set when a text screen was opened from the help menu on screen 33, so that back returns
	 * there.
	 */
	private boolean modeMenuActive = false;
	/**
	 * Set when a text screen was opened from the help menu on screen 9, the one reached from the
	 * pause menu.
	 */
	private boolean freeMenuActive = false;
	private int[] exerciseParams = new int[4];
	/**
	 * Selected entry in the pause menu on screen 28.
	 */
	private static int settingsIndex;
	private int mainMenuIndex = 0;
	private int optionsIndex = 0;
	private int resetOption = 0;
	private int variantIndex = 0;
	private int modeIndex = 0;
	private int exerciseLevel = 0;
	private int maxRow = 0;

	/**
	 * Handles a key press for the current screen.
	 * 
	 * @param keyCode
	 *            bitmask of the key that was pressed
	 */
	private void handleKeyPress(int keyCode) {
		// currentScreen holds the current screen id. Across screens, key bits 32, 4096 and 16384
		// confirm; 4 and 131072 move to the previous entry; 256 and 262144 move to the next; and
		// 8192 goes back.
		switch (currentScreen) {
		// Confirming resets all saved progress, and either key returns to the options screen 32.
		case 2:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				currentScreen = 32;
				view.resetAll();
				return;
			case 8192:
				currentScreen = 32;
				break;
			default:
				break;
			}
			return;
		case 9:
			switch (keyCode) {
			case 4:
			case 131072:
				// Up and down wrap around: (i - 1 + n) % n turns 0 into n - 1, so with 3 items 0
				// becomes 2.
				modeIndex = (modeIndex - 1 + helpMenuTexts.length) % helpMenuTexts.length;
				return;
			case 32:
			case 4096:
			case 16384:
				currentScreen = pauseHelpScreens[modeIndex];
				freeMenuActive = true;
				return;
			case 256:
			case 262144:
				modeIndex = (modeIndex + 1) % helpMenuTexts.length;
				break;
			case 8192:
				currentScreen = prevScreen;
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
				currentScreen = 31;
				// The confirm saves the view's state before showing the category list.
				view.clearVibrate(false);
				view.saveState();
				return;
			case 8192:
				currentScreen = prevScreen;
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
				if (view.isHintVisible()) {
					backToMenu();
				}
				break;
			default:
				break;
			}
			// The text handler receives every key, including after a confirm has already left this
			// screen. trendIcon is above -1 whenever screens 44 and 45 come here.
			view.scrollByKey(keyCode, 224 + trendIcon, 2, 7);
			return;
		case 17:
			switch (keyCode) {
			case 4:
			case 131072:
				view.setLanguage((byte) ((view.getLanguage() - 1 + languageNames.length) % languageNames.length));
				return;
			case 32:
			case 4096:
			case 16384:
				// The pack is set and loaded before the text column is chosen and applied; the selected
				// index serves as both pack and column.
				pickLanguageLogo();
				setPack(view.getLanguage());
				loadPack(1);
				setTextColumn(view.getLanguage());
				loadGameData();
				if (view.isFirstRun()) {
					view.resetScores();
					currentScreen = 55;
				} else {
					currentScreen = 32;
				}
				resetTitle();
				return;
			case 256:
			case 262144:
				view.setLanguage((byte) ((view.getLanguage() + 1) % languageNames.length));
				break;
			case 8192:
				if (!view.isFirstRun()) {
					currentScreen = 32;
					return;
				}
				break;
			default:
				break;
			}
			return;
		// Option 1 turns sound off, and either choice is saved. A first run continues to text
		// screen 21 and other runs to 20.
		case 18:
			switch (keyCode) {
			case 4:
			case 131072:
				soundOption = (soundOption - 1 + soundQuestionTexts.length) % soundQuestionTexts.length;
				return;
			case 32:
			case 4096:
			case 16384:
				if (soundOption == 1) {
					setAllowFlags(false, false);
					view.setSoundOn(false);
					updateSoundOption(true);
					view.saveState();
				} else {
					setAllowFlags(true, true);
					view.setSoundOn(true);
					updateSoundOption(false);
					view.saveState();
					view.saveState();
				}
				if (view.isFirstRun()) {
					currentScreen = 21;
					return;
				}
				currentScreen = 20;
				return;
			case 256:
			case 262144:
				soundOption = (soundOption + 1) % soundQuestionTexts.length;
				break;
			default:
				break;
			}
			return;
		// Text screens 20 to 25 take confirm only once the hint flag shows the end has been
		// reached. Every key, including -1, is then passed to scrollByKey for scrolling.
		case 20:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					unloadPack(4);
					openTitleMenu();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, controller.textId, 6, 6);
			return;
		case 21:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					currentScreen = 23;
					view.resetScores();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 197, 6, 6);
			return;
		case 22:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					view.resetScores();
					currentScreen = 48;
					view.clearPickDone();
					view.setPendingReset(false);
					view.saveState();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 202, 6, 6);
			return;
		case 23:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					controller.select(20, 0);
					currentScreen = 71;
					controller.setSubScreen(0);
					view.resetScores();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 199, 6, 6);
			return;
		case 24:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					currentScreen = 22;
					view.resetScores();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 201, 2, 7);
			return;
		// Confirm starts the daily exercise on its second sub-screen and frees two images that are
		// no longer needed.
		case 25:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					controller.select(20, 0);
					currentScreen = 71;
					controller.setSubScreen(1);
					view.unloadImage(GameCanvas.IMG_TYPO_BLUE);
					view.unloadImage(GameCanvas.IMG_COMPTEUR);
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, view.getLabelIndex(), 5, 6);
			return;
		// A single entry that toggles sound and saves. Back returns to the screen that opened it.
		case 26:
			switch (keyCode) {
			case 4:
			case 131072:
				resetOption = (resetOption - 1 + soundMenuTexts.length) % soundMenuTexts.length;
				return;
			case 32:
			case 4096:
			case 16384:
				if (resetOption == 0) {
					view.toggleSound();
					updateSoundOption(false);
					view.saveState();
					return;
				}
				break;
			case 256:
			case 262144:
				resetOption = (resetOption + 1) % soundMenuTexts.length;
				break;
			case 8192:
				currentScreen = prevScreen;
				return;
			default:
				break;
			}
			return;
		case 27:
			switch (keyCode) {
			case 4:
			case 131072:
				mainMenuIndex = Math.max(mainMenuIndex - 1, 0);
				// skip entries that the current progress has not unlocked
				switch (mainMenuTexts[mainMenuIndex]) {
				// Moving up, each progress threshold not yet reached steps back one more entry.
				// For example, landing on 41 with labelTotal 0 steps back three more.
				case 39:
					if (labelTotal < 1) {
						mainMenuIndex--;
					}
					break;
				case 40:
					if (labelTotal < 2) {
						mainMenuIndex--;
					}
					if (labelTotal < 1) {
						mainMenuIndex--;
					}
					break;
				case 41:
					if (labelTotal < 3) {
						mainMenuIndex--;
					}
					if (labelTotal < 2) {
						mainMenuIndex--;
					}
					if (labelTotal < 1) {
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
				busy = false;
				switch (mainMenuIndex) {
				// Only index 2 starts a level directly, and it reads introPages[0]. The old phase is
				// kept in savedPhase before phase is overwritten. Resources are released before
				// the new level is loaded.
				case 2:
					savedPhase = phase;
					menuPage = introPages[mainMenuIndex - 2];
					backgroundImage = null;
					loadPageImage(menuPage);
					frameTime = -1500L;
					phase = 2;
					break;
				default:
					prevScreen = 27;
					// The chosen entry's target screen is assigned directly. Target 29 starts
					// daily training at game type 20 on screen 71.
					if ((currentScreen = mainMenuScreens[mainMenuIndex]) == 29) {
						view.setDailyTraining(true);
						controller.select(20, 0);
						currentScreen = 71;
						controller.setSubScreen(0);
					}
					break;
				}
				break;
			// Moving down jumps over locked entries to index 5. Landing on 39 with labelTotal 0
			// adds 3, on 40 below 2 adds 2, and on 41 below 3 adds 1.
			case 256:
			case 262144:
				mainMenuIndex = Math.min(mainMenuIndex + 1, mainMenuTexts.length - 1);
				// skip entries that the current progress has not unlocked
				switch (mainMenuTexts[mainMenuIndex]) {
				case 39:
					if (labelTotal < 1) {
						mainMenuIndex += 3;
					}
					break;
				case 40:
					if (labelTotal < 2) {
						mainMenuIndex += 2;
					}
					break;
				case 41:
					if (labelTotal < 3) {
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
			// The cheat bits act only while this menu receives keys and are cleared once used. Bit
			// 1 unlocks everything and marks the view loaded; bit 2 only marks it dirty.
			if ((actionFlags & 1) == 1) {
				view.markAllUnlocked();
				view.dirty = true;
				view.loaded = true;
				actionFlags = 0;
				return;
			}
			if ((actionFlags & 2) == 2) {
				view.dirty = true;
				actionFlags = 0;
				return;
			}
			break;
		// Pause menu; the first-run variant has its own lists. An entry whose target is 0 toggles
		// sound in place, and any other entry opens its screen with 28 as the screen to return to.
		case 28:
			switch (keyCode) {
			case 4:
			case 131072:
				if (view.isFirstRun()) {
					settingsIndex = (settingsIndex - 1 + firstRunPauseTexts.length) % firstRunPauseTexts.length;
					return;
				}
				settingsIndex = (settingsIndex - 1 + pauseMenuTexts.length) % pauseMenuTexts.length;
				return;
			case 32:
			case 4096:
			case 16384:
				if (view.isFirstRun() && firstRunPauseScreens[settingsIndex] == 0
						|| !view.isFirstRun() && pauseMenuScreens[settingsIndex] == 0) {
					view.toggleSound();
					updateSoundOption(false);
					view.saveState();
					return;
				}
				prevScreen = 28;
				if (view.isFirstRun()) {
					currentScreen = firstRunPauseScreens[settingsIndex];
					return;
				}
				currentScreen = pauseMenuScreens[settingsIndex];
				return;
			case 256:
			case 262144:
				if (view.isFirstRun()) {
					settingsIndex = (settingsIndex + 1) % firstRunPauseTexts.length;
					return;
				}
				settingsIndex = (settingsIndex + 1) % pauseMenuTexts.length;
				break;
			default:
				break;
			}
			return;
		case 30:
			switch (keyCode) {
			// With the view loaded, key bit 1 records a random score from 25 to 100: the masked
			// value % 76 gives 0..75, plus 25. Outside daily training it also picks series 0 or 1
			// at random.
			case 1:
				if (view.loaded) {
					if (view.isDailyTraining()) {
						view.validateScore(25 + (random.nextInt() & 0x7fffffff) % 76, exerciseLevel - 1, variantIndex);
					} else {
						exerciseParams[0] = 25 + (random.nextInt() & 0x7fffffff) % 76;
						exerciseParams[1] = (random.nextInt() & 0x7fffffff) % 2;
						view.record(MenuState.current.gameType, (byte) exerciseParams[0], exerciseParams[1]);
						view.validateScore(exerciseParams[0], categoryIndex, exerciseParams[1]);
					}
					view.resetScores();
				}
				break;
			case 32:
			case 4096:
			case 16384:
				// Confirm is taken only from the main path (not from a help menu) and once the
				// hint flag is set. Daily training goes straight to the exercise, an item whose
				// second series is unlocked first asks for the series on screen 38, and any other
				// item starts series 0.
				if (!modeMenuActive && !freeMenuActive && view.isHintVisible()) {
					if (view.isDailyTraining()) {
						currentScreen = 71;
						boolean[][] categoryState = view.unlocked[view.getPage()];
						if (categoryState[MenuState.current.exerciseIndex][1]) {
							controller.setSubScreen(1);
						} else {
							controller.setSubScreen(0);
						}
						view.resetBanner();
					} else if (view.unlocked[categoryIndex][itemIndex][1]) {
						currentScreen = 38;
					} else {
						currentScreen = 71;
						controller.setSubScreen(0);
						view.resetBanner();
					}
					view.resetScores();
					view.clearVibrate(false);
				}
				break;
			case 8192:
				// On a first run back does nothing unless the screen was opened from the pause
				// help menu.
				if (view.isFirstRun() && !freeMenuActive) {
					break;
				}
				if (freeMenuActive) {
					currentScreen = 9;
				} else if (view.isDailyTraining()) {
					currentScreen = 35;
					prevScreen = 30;
				} else {
					currentScreen = 37;
				}
				view.resetScores();
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, controller.textId, 6, 6);
			return;
		case 31:
			switch (keyCode) {
			case 4:
			case 131072:
				categoryIndex = (categoryIndex - 1 + categoryCodes.length) % categoryCodes.length;
				return;
			case 32:
			case 4096:
			case 16384:
				currentScreen = 37;
				itemIndex = 0;
				view.setPage(categoryIndex);
				return;
			case 256:
			case 262144:
				categoryIndex = (categoryIndex + 1) % categoryCodes.length;
				break;
			case 8192:
				if (modeMenuActive) {
					currentScreen = 33;
					return;
				}
				currentScreen = 27;
				return;
			default:
				break;
			}
			return;
		case 32:
			switch (keyCode) {
			case 4:
			case 131072:
				optionsIndex = (optionsIndex - 1 + optionsTexts.length) % optionsTexts.length;
				// With one language the language entry is stepped over. Moving down from 0 goes to
				// 2, and moving up from 2 goes to 0.
				if (optionsIndex == 1 && !multiLanguage) {
					optionsIndex = (optionsIndex - 1 + optionsTexts.length) % optionsTexts.length;
					return;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				if (optionsIndex == 2) {
					currentScreen = optionsScreens[optionsIndex];
					return;
				}
				if (optionsIndex == 0) {
					view.toggleSound();
					updateSoundOption(true);
					return;
				}
				if (optionsIndex == 1) {
					currentScreen = 17;
					return;
				}
				break;
			case 256:
			case 262144:
				optionsIndex = (optionsIndex + 1) % optionsTexts.length;
				if (optionsIndex == 1 && !multiLanguage) {
					optionsIndex = (optionsIndex + 1) % optionsTexts.length;
				}
				break;
			case 8192:
				currentScreen = prevScreen;
				view.saveState();
				return;
			default:
				break;
			}
			return;
		case 33:
			switch (keyCode) {
			case 4:
			case 131072:
				modeIndex = (modeIndex - 1 + helpMenuTexts.length) % helpMenuTexts.length;
				return;
			case 32:
			case 4096:
			case 16384:
				currentScreen = helpMenuScreens[modeIndex];
				modeMenuActive = true;
				return;
			case 256:
			case 262144:
				modeIndex = (modeIndex + 1) % helpMenuTexts.length;
				break;
			case 8192:
				currentScreen = prevScreen;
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
				if (view.isHintVisible()) {
					currentScreen = 37;
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 195, 6, 6);
			return;
		case 35:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				openTitleMenu();
				view.saveState();
				return;
			case 8192:
				currentScreen = prevScreen;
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
				// Only sets the flag. The next tick of this screen starts the bonus pages and the
				// exit.
				exitConfirmed = true;
				return;
			case 8192:
				currentScreen = prevScreen;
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
					itemIndex = (itemIndex - 1 + firstCategoryTexts.length) % firstCategoryTexts.length;
					return;
				case 1:
					itemIndex = (itemIndex - 1 + secondCategoryTexts.length) % secondCategoryTexts.length;
					return;
				case 2:
					itemIndex = (itemIndex - 1 + thirdCategoryTexts.length) % thirdCategoryTexts.length;
					break;
				case 3:
					itemIndex = (itemIndex - 1 + fourthCategoryTexts.length) % fourthCategoryTexts.length;
					return;
				default:
					break;
				}
				return;
			case 32:
			case 4096:
			case 16384:
				// A locked item opens its lock explanation on screen 34, unless the screen was
				// reached through the help menu.
				if (!view.unlocked[categoryIndex][itemIndex][0] && !modeMenuActive) {
					view.resetScores();
					currentScreen = 34;
					return;
				}
				currentScreen = 30;
				// The game table is chosen by categoryCodes[categoryIndex], while the item lists
				// above are chosen by categoryIndex itself.
				switch (categoryCodes[categoryIndex]) {
				case 0:
					controller.select(firstCategoryGames[itemIndex], itemIndex);
					return;
				case 1:
					controller.select(secondCategoryGames[itemIndex], itemIndex);
					return;
				case 2:
					controller.select(thirdCategoryGames[itemIndex], itemIndex);
					break;
				case 3:
					controller.select(fourthCategoryGames[itemIndex], itemIndex);
					return;
				default:
					break;
				}
				return;
			case 256:
			case 262144:
				switch (categoryIndex) {
				case 0:
					itemIndex = (itemIndex + 1) % firstCategoryTexts.length;
					return;
				case 1:
					itemIndex = (itemIndex + 1) % secondCategoryTexts.length;
					return;
				case 2:
					itemIndex = (itemIndex + 1) % thirdCategoryTexts.length;
					return;
				case 3:
					itemIndex = (itemIndex + 1) % fourthCategoryTexts.length;
					return;
				default:
					return;
				}
			case 8192:
				currentScreen = 31;
				return;
			default:
				break;
			}
			return;
		case 38:
			switch (keyCode) {
			case 4:
			case 131072:
				variantIndex = (variantIndex - 1 + seriesTexts.length) % seriesTexts.length;
				return;
			case 32:
			case 4096:
			case 16384:
				currentScreen = 71;
				controller.setSubScreen(variantIndex);
				view.resetBanner();
				return;
			case 256:
			case 262144:
				variantIndex = (variantIndex + 1) % seriesTexts.length;
				break;
			case 8192:
				currentScreen = 30;
				return;
			default:
				break;
			}
			return;
		case 44:
			switch (keyCode) {
			// Bits 16 and 32768 move the chart back six entries, and 64 and 65536 move it forward.
			// Forward stops so the last six stay visible: with last index 14 the offset goes 0, 6,
			// 9.
			case 16:
			case 32768:
				if (view.getChartOffset() > 0) {
					view.setChartOffset(Math.max(0, view.getChartOffset() - 6));
					return;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				// Confirm shows the trend screen 14 when a trend icon exists, and otherwise leaves
				// through backToMenu.
				prevScreen = 44;
				if (trendIcon > -1) {
					currentScreen = 14;
					view.resetScores();
					view.resetScrollX();
					return;
				}
				backToMenu();
				return;
			case 64:
			case 65536:
				maxRow = view.historyCursor(controller.gameType, 0);
				if (maxRow < view.historyCursor(controller.gameType, 1)) {
					maxRow = view.historyCursor(controller.gameType, 1);
				}
				if (view.getChartOffset() + 6 <= maxRow) {
					view.setChartOffset(Math.min(maxRow - 5, view.getChartOffset() + 6));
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
				if (view.getChartOffset() > 0) {
					view.setChartOffset(Math.max(0, view.getChartOffset() - 6));
					return;
				}
				break;
			case 32:
			case 4096:
			case 16384:
				prevScreen = 45;
				if (trendIcon > -1) {
					currentScreen = 14;
					view.resetScores();
					view.resetScrollX();
					return;
				}
				backToMenu();
				return;
			case 64:
			case 65536:
				if (view.getChartOffset() + 6 <= view.dayHistoryCursor()) {
					view.setChartOffset(Math.min(view.dayHistoryCursor() - 5, view.getChartOffset() + 6));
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
				if (view.isHintVisible()) {
					// Starts the exercise the view last picked, with lastPick holding {category,
					// position}, and shows its description on screen 30.
					switch (GameCanvas.lastPick[0]) {
					case 0:
						controller.select(firstCategoryGames[GameCanvas.lastPick[1]], GameCanvas.lastPick[1]);
						break;
					case 1:
						controller.select(secondCategoryGames[GameCanvas.lastPick[1]], GameCanvas.lastPick[1]);
						break;
					case 2:
						controller.select(thirdCategoryGames[GameCanvas.lastPick[1]], GameCanvas.lastPick[1]);
						break;
					case 3:
						controller.select(fourthCategoryGames[GameCanvas.lastPick[1]], GameCanvas.lastPick[1]);
						break;
					default:
						break;
					}
					view.resetScores();
					view.setPage(GameCanvas.lastPick[0]);
					categoryIndex = GameCanvas.lastPick[0];
					itemIndex = GameCanvas.lastPick[1];
					currentScreen = 30;
				}
				break;
			case 8192:
				if (view.isHintVisible()) {
					openTitleMenu();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 194, 6, 6);
			return;
		case 49:
			switch (keyCode) {
			case 32:
			case 4096:
			case 16384:
				if (view.isHintVisible()) {
					openTitleMenu();
				}
				break;
			default:
				break;
			}
			view.scrollByKey(keyCode, 192, 6, 6);
			return;
		case 50:
		case 51:
			switch (keyCode) {
			case 8192:
				if (freeMenuActive) {
					currentScreen = 9;
				} else {
					currentScreen = 33;
				}
				view.resetScores();
				break;
			default:
				break;
			}
			// currentScreen is read after the back key may have changed it, so a back press from
			// screen 50 passes text 117, not 115.
			if (currentScreen == 50) {
				view.scrollByKey(keyCode, 115, 6, 10);
				return;
			}
			view.scrollByKey(keyCode, 117, 6, 10);
			return;
		/* Running exercise: keys go to the active exercise. */
		case 71:
			// Keys go to the running exercise. In the first three types the back key (8192) pauses
			// and cancels the exercise's sounds, except on the result state, where the view's
			// result handler takes the key instead.
			switch (controller.gameType) {
			case 0: {
				StageScreen reaction = controller.reactionExercise;
				if (keyCode == 8192 && reaction.state != 4) {
					StageScreen.cancelSounds();
					showPauseMenu();
				}
				switch (reaction.state) {
				case 2:
					switch (keyCode) {
					case 32:
					case 16384:
						reaction.checkHits = true;
						break;
					default:
						break;
					}
					return;
				case 4:
					reaction.canvas.onKeyPress(keyCode, reaction.score, 3, reaction.startLevel);
					break;
				default:
					break;
				}
				return;
			}
			case 1: {
				CardScreen grid = controller.gridExercise;
				if (keyCode == 8192 && grid.state != 7) {
					CardScreen.stop();
					showPauseMenu();
					grid.aborted = true;
				}
				switch (grid.state) {
				case 5:
					if (!grid.answered) {
						// number keys pick one of the nine cells
						switch (keyCode) {
						case 2:
							grid.choice = 0;
							grid.answered = true;
							return;
						case 4:
							grid.choice = 1;
							grid.answered = true;
							return;
						case 8:
							grid.choice = 2;
							grid.answered = true;
							return;
						case 16:
							grid.choice = 3;
							grid.answered = true;
							return;
						case 32:
							grid.choice = 4;
							grid.answered = true;
							return;
						case 64:
							grid.choice = 5;
							grid.answered = true;
							return;
						case 128:
							grid.choice = 6;
							grid.answered = true;
							return;
						case 256:
							grid.choice = 7;
							grid.answered = true;
							return;
						case 512:
							grid.choice = 8;
							grid.answered = true;
							break;
						default:
							break;
						}
						return;
					}
					break;
				case 7:
					grid.canvas.onKeyPress(keyCode, grid.score, 0, grid.difficulty);
					break;
				default:
					break;
				}
				return;
			}
			case 2: {
				SpriteBoard keypad = controller.keypadExercise;
				if (keyCode == 8192 && keypad.state != 5) {
					SpriteBoard.releaseSounds();
					showPauseMenu();
				}
				switch (keypad.state) {
				case 2:
					// Digit keys 0 to 9 (bits 1 to 512) choose 0 to 9. Bits 1024 and 2048 choose
					// 15 and 14, and the remaining direction bits choose 10 to 13.
					switch (keyCode) {
					case 1:
						keypad.choice = 0;
						keypad.keyChosen = true;
						return;
					case 2:
						keypad.choice = 1;
						keypad.keyChosen = true;
						return;
					case 4:
						keypad.choice = 2;
						keypad.keyChosen = true;
						return;
					case 8:
						keypad.choice = 3;
						keypad.keyChosen = true;
						return;
					case 16:
						keypad.choice = 4;
						keypad.keyChosen = true;
						return;
					case 32:
						keypad.choice = 5;
						keypad.keyChosen = true;
						return;
					case 64:
						keypad.choice = 6;
						keypad.keyChosen = true;
						return;
					case 128:
						keypad.choice = 7;
						keypad.keyChosen = true;
						return;
					case 256:
						keypad.choice = 8;
						keypad.keyChosen = true;
						return;
					case 512:
						keypad.choice = 9;
						keypad.keyChosen = true;
						return;
					case 1024:
						keypad.choice = 15;
						keypad.keyChosen = true;
						break;
					case 2048:
						keypad.choice = 14;
						keypad.keyChosen = true;
						return;
					case 32768:
						keypad.choice = 13;
						keypad.keyChosen = true;
						return;
					case 65536:
						keypad.choice = 10;
						keypad.keyChosen = true;
						return;
					case 131072:
						keypad.choice = 11;
						keypad.keyChosen = true;
						return;
					case 262144:
						keypad.choice = 12;
						keypad.keyChosen = true;
						return;
					default:
						break;
					}
					return;
				case 5:
					keypad.view.onKeyPress(keyCode, keypad.result, 2, keypad.mode);
					break;
				default:
					break;
				}
				return;
			}
			case 3:
			case 4:
				controller.exercise3.keyPressed(keyCode);
				return;
			case 5:
				controller.exercise5.handleKey(keyCode);
				return;
			case 6:
				controller.exercise6.keyPressed(keyCode);
				return;
			case 7:
				controller.exercise7.keyPressed(keyCode);
				return;
			case 8:
				controller.exercise8.handleKey(keyCode);
				return;
			case 9:
				controller.exercise9.keyPressed(keyCode);
				return;
			case 10:
				controller.exercise10.handleKey(keyCode);
				return;
			case 11:
				controller.exercise11.keyPressed(keyCode);
				return;
			case 12:
				controller.exercise12.onKey(keyCode);
				return;
			case 13:
				controller.exercise13.handleKey(keyCode);
				return;
			case 14:
				controller.exercise14.onKey(keyCode);
				return;
			case 15:
				controller.exercise15.handleKey(keyCode);
				return;
			case 16:
				controller.exercise16.keyPressed(keyCode);
				return;
			case 17:
				controller.exercise17.onKey(keyCode);
				return;
			case 18:
				controller.exercise18.handleKey(keyCode);
				return;
			case 19:
				controller.exercise19.onKey(keyCode);
				return;
			case 20:
				controller.exercise20.keyPressed(keyCode);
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
		// Pending pages are shown in order: the picked exercise page 48 first, then the level page
		// 49. Each flag is cleared as its page opens, and the title menu follows when neither is
		// set.
		if (view.isPickDone()) {
			currentScreen = 48;
			view.clearPickDone();
			return;
		}
		if (view.isLevelPassed()) {
			currentScreen = 49;
			view.clearLevelPassed();
			return;
		}
		openTitleMenu();
	}

	/**
	 * Leaves the result screen that was entered from screen 44 or 45.
	 */
	private void backToMenu() {
		view.resetScores();

		// From the per-exercise chart the flow goes through the practice limit and the pending
		// pages. From the daily chart it goes to screen 24 on a first run, the picked exercise
		// page, or the next daily exercise. Any other previous screen leaves everything unchanged.
		if (prevScreen == 44) {
			// practiceCount grows only while the view is unlocked and is capped at 4. Once it reaches
			// 4, every later return from screen 44 goes to screen 46 and shows no messages.
			if (!view.isDailyTraining()) {
				practiceCount = Math.min(practiceCount + 1, 4);
				if (practiceCount == 4) {
					currentScreen = 46;
					return;
				}
			}
			openPendingScreen();
		} else {
			if (prevScreen != 45) {
				return;
			}
			if (view.isFirstRun()) {
				currentScreen = 24;
				view.clearFirstRun();
				return;
			}
			if (view.isPickDone()) {
				currentScreen = 48;
				view.clearPickDone();
			} else {
				controller.select(20, 0);
				currentScreen = 71;
				controller.setSubScreen(0);
			}
		}
		// The chart images are freed only on the paths that leave the charts without returning
		// early.
		view.unloadImage(GameCanvas.IMG_CADRE_GRAPH);
		view.unloadImage(GameCanvas.IMG_PUCE);
	}
}
