import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameUtil extends FullCanvas
  implements Runnable, PlayerListener {
    private static boolean isPlaying;
    private static boolean paused;
    private static long startTime;
    private static long lastTime;
    private static long frameTime;
    private static int counter;
    private static byte currentTrack;

    private static Image backgroundImage;

    private static boolean glyphsReady;

    private static boolean canAdvance;

    private static boolean finished;

    private static boolean dirty;

    private static int level2;

    private static int bonus;

    private static int currentLevel;

    private static byte phase;

    private static byte difficulty;

    private static int currentIndex;

    private static byte level;

    private static byte columns;

    private static byte maxLevel;

    private static byte extraStringCount;

    private static byte endIndex;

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

    private static byte difficulty2;

    private static int barHeight;

    private static int titleBarHeight;

    private static int count;

    private static boolean hasHeader;

    private static byte[] glyphWidth;

    private static byte[] glyphHeight;

    private static byte[] glyphBaseline;

    private static byte[] glyphKinds;

    private static byte[] glyphExtras;

    private static short[] frameDurations;

    private static byte[] buffer2;

    private static byte[] data2;

    private static byte[] glyphAux3;

    private static Image fontImage;

    private static int baseline;

    private static int lineGap;

    private static int counter2;
    /**
     * Parallel caches for 19 labels: the text the entry was built from, its encoded bytes and its
     * measured width. Valid indexes are 0 to 18.
     */
    private static byte[][] cachedData = new byte[19][];
    private static int[] cachedSize = new int[19];
    private static String[] cachedKeys = new String[19];

    private static char[] charBuffer;

    public static int NO_SELECTION = -1;

    private static int charCount;

    private static int glyphCount;

    private static boolean extendedFormat;

    private static int extraGlyphs;

    private static byte iconIndex;

    public static int ascent;

    private static byte[] encodedText;

    private static boolean slotsInitialized;

    private static byte[][][] mapLayers;

    private static byte[][][] altPageLayers;

    private static int[][] coords;

    private static int[][] frameSizes;

    private static short[][] frameTable;

    private static Image[] images;

    private static byte[][] spriteData;

    private static short[] spriteIds;

    private static int activeSlot = 0;

    private static byte[][] activeSprites;

    private static byte currentPack;

    private static short[] packLoaded = new short[15];

    private static short[][] lineCache = new short[5][];

    private static byte levelIndex = 0;

    private static byte[][] indexStrings;

    private static int[] indexMap;

    private static boolean active2;

    private static boolean muted = false;

    private static byte mode = 0;

    private static int[] pendingOptions = null;

    private static byte maxEnergy = 100;

    private static byte maxScore = 100;

    private static long lastPlayTime = System.currentTimeMillis();

    private static boolean allowPriority = true;

    private static boolean allowNormal = true;

    private static boolean exiting = false;

    private static int activePack = -1;

    private static Player player;

    private static InputStream stream;

    private static int playCount;

    private static boolean isLooping = false;

    private static int loopCount;

    private static String[] mimeTypes = { "audio/midi", "audio/amr" };

    private static int[] keyMasks = null;

    private static int keySequence;

    private static int playerIndex;

    private static boolean autoAdvance = true;

    private static long[] timestamps;

    private static int[] durations;

    private static int eventCount = 0;

    private static byte keyInputMode;

    private static int keyPos;

    /**
     * The digits 0 to 9 are char codes 48 to 57, followed by # (35) and * (42). The last, empty
     * row matches no key.
     */
    private static final short[][] keyCodes = {
        {48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, new short[0]
    };

    private static int[] pendingEvents;

    private static int eventCount2 = 0;

    private static int actionFlags;

    private static GameUtil instance;

    private static long currentTime;

    private static long accumulatedTime = 0L;

    private static int stateFlags = 1;

    public static Random random;

    private static int screenWidth = 240;

    private static int screenHeight = 320;

    private static TickThread gameState;

    private static long elapsedTime = 0L;

    private static Image background = null;

    private static short pendingKey = -1;

    private static int backColor;

    private static EyeTraining midlet;

    private static boolean isInitialized;

    public static int fontScale;

    private static int prevScreen;

    private static int[] keyBitMasks;

    private static final int[] commandOrder;

    private static final int[] defaultSlots;

    private static final int[] backKeyCodes;

    private static final int[] altSoftKeys;

    private static final int[] pageRowCodes;

    private static final int[] bottomOrder;

    private static final int[] centerOrder;

    private static int[] gameKeys;

    public static final int[] bonusIconIds;

    public static final int[] armorIds;

    public static final int[] accessoryIds;

    public static final int[] optionsD;

    private static final int[] advanceCodes;

    private static final int[] advanceCodesAlt;

    private static final int[] alternateOrder;

    private static final int[] alternateOrder2;

    private static int[] paletteIndexes;

    private static final int[] screenCodes;

    private static final int[] channelIds;

    private static final int[] menuItems;

    private static final int[] lockScreenCodes;

    private static final int[] categoryCodes;

    public static final int[] itemsOne;

    public static final int[] itemsFour;

    public static final int[] itemsTwo;

    public static final int[] itemsThree;

    private static int[][] frameTiming;

    public static String[] helpText;

    public static String[] loadingLabels;

    private static boolean initialized;
    /**
     * Sized from screenCodes, which the static block fills before any instance exists.
     */
    private short[] sequence =
        new short[screenCodes.length];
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

    private int[] choices = new int[4];
    private int[] scratch = new int[4];

    private static int lastScreen;
    private int cursorRow = 0;
    private int cursorRow2 = 0;
    private int comboCount = 0;
    private int bestCombo = 0;
    private int hitsLeft = 0;
    private int categoryIndex = 0;
    private int itemIndex = 0;
    private int cursorY = 0;
    private int choiceIndex = 0;
    private int clickCount = 0;
    private byte columnKey;
    private byte chosenIndex;
    private byte chosenSlot;

    private static int defaultColor;
    private static int command;
    private int lineCount = 0;
    private int lastResponse = 0;
    private int correctCount = 0;
    private long idleTicks = 0L;
    private long frameDelta = 0L;

    private boolean isAnswered = false;

    private static boolean hasExtraPage;

    private boolean active = false;

    private String[] choiceTexts;
    private int answerIndex = 0;

    private GameCanvas view;

    private MenuState controller;
    static {
        short[] cosTable =
            {
                1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913,
                898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642,
                615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0
            };
        isInitialized = false;
        // Each mask is a distinct single bit, so masks can be OR-ed into one int and tested
        // separately.
        keyBitMasks =
            new int[] {
                131072, 262144, 32768, 65536, 4096, 8192, 16384, 1, 2, 4, 8, 16,
                32, 64, 128, 256, 512, 1024, 2048
            };
        commandOrder = new int[] { 96, 97, 39, 40, 41, 98, 99, 101 };
        defaultSlots = new int[] { 104, 111, 112 };
        backKeyCodes = new int[] { 104 };
        altSoftKeys = new int[] { 121, 122 };
        pageRowCodes = new int[] { 113, 118, 116 };
        bottomOrder = new int[] { 92, 93 };
        centerOrder = new int[] { 92, 93 };
        gameKeys = new int[] { 141, 143, 144, 142 };
        bonusIconIds = new int[] { 161, 178, 151, 169, 180 };
        armorIds = new int[] { 182, 163, 159, 175, 184 };
        accessoryIds = new int[] { 188, 155, 173, 186, 153 };
        optionsD = new int[] { 167, 149, 165, 157, 171 };
        advanceCodes = new int[] { 95, 97, 104, 99, 94, 101 };
        advanceCodesAlt = new int[] { 95, 104, 99, 101 };
        alternateOrder = new int[] { 71, 12, 0, 9, 35, 36 };
        alternateOrder2 = new int[] { 71, 0, 9, 36 };
        paletteIndexes =
            new int[] {
                GameCanvas.colorBase, GameCanvas.colorA, GameCanvas.colorB,
                GameCanvas.colorC, GameCanvas.colorD
            };
        screenCodes = new int[] { 29, 31, 39, 40, 41, 32, 33, 36 };
        channelIds = new int[] { 0, 1, 2 };
        int[] dummy = new int[1];
        dummy[0] = 0;
        int[] pairA = { 0, 1 };
        menuItems = new int[] { 50, 31, 51 };
        lockScreenCodes = new int[] { 50, 30, 51 };
        int[] pairB = { 0, 1 };
        categoryCodes = new int[] { 0, 1, 2, 3 };
        itemsOne = new int[] { 6, 14, 1, 10, 15 };
        itemsFour = new int[] { 9, 0, 8, 5, 11 };
        itemsTwo = new int[] { 16, 7, 4, 13, 17 };
        itemsThree = new int[] { 19, 3, 12, 18, 2 };
        frameTiming = new int[][] { { 3, 2 }, { 4, 1 }, { 8, 3 }, { 5, 3 }, { 9, 3 }, { 16, 1 } };
        loadingLabels =
            new String[] { "LOADING", "CHARGEMENT", "CARICAMENTO", "LÄDT", "CARGANDO" };
        initialized = false;
        lastScreen = 0;
        defaultColor = GameCanvas.colorBase;
        hasExtraPage = false;
    }

    /**
     * Reads the first palette entry (PLTE chunk) of a PNG resource as an RGB value.
     */
    private static int readMetaValue(String name) {
        int value = 0;
        try {
            DataInputStream stream;
            (stream = openResource(name)).skip(8L);
            int tag = 0;
            // Walks the PNG chunk list until the PLTE chunk type. The 8 skipped bytes are the PNG
            // signature; blockSize is the chunk length plus its 4-byte CRC, so each skip passes
            // the previous chunk's data and CRC before the next length and type are read.
            for(int blockSize = 0; tag != 1347179589; tag = stream.readInt()) {
                stream.skip(blockSize);
                blockSize = stream.readInt() + 4;
            }
            // Packs the first three palette bytes as 0xRRGGBB. If the read fails partway, the
            // bytes read so far are returned; if the PLTE chunk is never found, the result is 0.
            for(int idx = 0; idx < 3; ++idx) {
                value = (value << 8) + stream.readUnsignedByte();
            }
            stream.close();
        } catch(Exception e) {
            // ignored
        }
        return value;
    }

    private static void drawPageBackground(Graphics graphics, byte page, byte flag) {
        if(backgroundImage != null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(counter);
            graphics.fillRect(0, 0, 240, 320);
            int y;
            if(page < maxLevel) {
                // Centres the image vertically in the space left above whichever bar is shown.
                // Extra pages with no footer use the full-screen centre.
                if(flag == 0 && hintLabels[page].compareTo("") == 0) {
                    y = (320 - titleBarHeight) / 2;
                } else {
                    y = (320 - barHeight) / 2;
                }
            } else if(flag != 0) {
                y = (320 - barHeight) / 2;
            } else {
                y = 160;
            }
            // Anchor 3 is HCENTER|VCENTER, so the image is centred at x 120.
            graphics.drawImage(backgroundImage, 120, y, 3);
        }
    }

    private static void loadPageImage(byte page) {
        try {
            backgroundImage = Image.createImage(new StringBuffer().append("/").append(imageNames[page]).toString());
            // The fill colour for this page comes from the first palette entry of its PNG.
            counter = readMetaValue(imageNames[page]);
            if(page < maxLevel) {
                // Measures the page's text for the current column. drawTitleBar and updatePhase
                // compare this width with 240 to decide whether to scroll.
                bonus = measureWidth(encodedTexts[page * columns + currentLevel]);
            }
        } catch(Exception ignored) {}
    }

    private static void updatePhase(byte page, boolean allowAdvance, long delta) {
        if(phase != 4) {
            if(glyphsReady) {
                loadPageImage(page);
                if(page < maxLevel) {
                    startTime = 3000L;
                    lastTime = 1500L;
                } else {
                    startTime = 2000L;
                }
                glyphsReady = false;
                phase = difficulty;
                canAdvance = false;
            }
            startTime -= delta;
            if(page < maxLevel && bonus >= 240) {
                // Scrolling starts only once startTime has fallen 30 ms below lastTime, about 1.5
                // s into a 3 s page, and then moves one pixel per 30 ms. For example, lastTime
                // 1500 and startTime 1435 give 2 steps with 5 ms left over.
                int steps = (int)(lastTime - startTime) / 30;
                long remainder = (lastTime - startTime) % 30L;
                if(steps >= 1) {
                    level2 -= steps;
                    if(bonus + level2 >= 0) {
                        // Keeps the leftover milliseconds so that uneven frame deltas do not lose
                        // scroll distance.
                        lastTime = startTime + remainder;
                    } else {
                        // Once the text has fully left the left edge, the offset is reset and the
                        // timer is forced to expire. The page can then advance on the same call.
                        level2 = 2;
                        startTime = 0L;
                        lastTime = -1500L;
                        paused = true;
                    }
                }
            } else {
                paused = true;
            }
            // A page advances only when the caller allows it, scrolling is done or was never
            // needed, and the countdown has reached zero.
            if(allowAdvance && paused && startTime <= 0L) {
                // Phase 0 means "load the next page". difficulty holds the mode that phase returns
                // to after the load at 501.
                difficulty = phase;
                phase = 0;
                ++currentIndex;
                switch(difficulty) {
                    case 1:
                        if(currentIndex >= endIndex) {
                            phase = 0;
                            finished = true;
                        }
                        break;
                    case 3:
                        if(currentIndex >= 0) {
                            phase = 0;
                            finished = true;
                        }
                        break;
                }
                // Sets glyphsReady, so the next call loads the page at the new currentIndex.
                resetPhase();
            }
        }
    }

    private static void setCurrentLevel(int index) {
        currentLevel = indexMap[index];
    }

    /**
     * Makes the next updatePhase reload the page image and restarts the scroll offset at 2.
     */
    private static void resetPhase() {
        glyphsReady = true;
        paused = false;
        level2 = 2;
    }

    private static void drawTitleBar(Graphics graphics, byte page) {
        int unused = 0;
        setFont(1, -1, 1);
        if(page >= maxLevel) {
            return;
        }
        int barY;
        if(dirty) {
            // With a footer, the title bar sits directly above it. For example, with ascent 14 the
            // footer is 28 px and the title bar 42 px, so barY = 320 - 70 = 250.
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
        // Text no wider than the 240 px screen is centred. Wider text is drawn at the scroll
        // offset that updatePhase moves.
        if(bonus < 240) {
            drawBytesAt(graphics, encodedTexts[page * columns + currentLevel], 120, barY + Math.min(3 * ascent, 48) / 3 - 2, 17);
        } else {
            drawBytes(graphics, encodedTexts[page * columns + currentLevel], level2, barY + Math.min(3 * ascent, 48) / 3 - 2);
        }
    }

    private static void drawFooterBar(Graphics graphics, byte page, byte flag) {
        boolean hasText;
        if(page < maxLevel) {
            hasText = hintLabels[page].compareTo("") != 0;
        } else {
            hasText = false;
        }
        if(flag == 0 && !hasText) {
            dirty = false;
            return;
        }
        dirty = true;
        // drawFooterBar sets dirty, which drawTitleBar reads to lift the title bar above the
        // footer. paintPhase therefore calls this one first.
        graphics.setClip(0, count, 240, barHeight);
        graphics.setColor(7804174);
        graphics.fillRect(0, count, 240, barHeight);
        setFont(0, -1, 1);
        if(flag != 0) {
            drawArrowLabel(graphics, 240 - iconIndex, count + (barHeight - ascent) / 2, 24);
        }
        if(hasText) {
            drawPanelFrame(graphics, iconIndex, count + (barHeight - ascent) / 2);
        }
    }

    private static void refreshSprites() {
        for(int idx = 0; idx < 3; ++idx) {
            if(enabled[idx]) {
                // Slots 343 to 345 take the alternate text for the enabled entries, from the
                // column that indexMap gives for currentPack.
                activeSprites[idx + 343] = altImageData[columns * idx + indexMap[currentPack]];
            }
        }
    }

    private static void enterTitlePhase(String title) {
        // Saves the current phase before switching to phase 4. updatePhase does nothing while
        // phase is 4.
        difficulty = phase;
        phase = 4;
        currentText = title;
    }

    private static void loadGameData() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(Class.forName("EyeTraining").getResourceAsStream("gmg2"))).readByte();
            stream.readUTF();
            stream.readByte();
            hasHeader = stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            columns = stream.readByte();
            level = stream.readByte();
            maxLevel = stream.readByte();
            // imageNames must hold the maxLevel main pages followed by the extraStringCount extra
            // pages, so the stored level has to cover both.
            imageNames = new String[level];
            hintLabels = new String[maxLevel];
            // Text table with one row per page and one column per entry of columns. An entry is
            // found as page * columns + column.
            encodedTexts = new byte[columns * maxLevel][];
            for(int idx = 0; idx < maxLevel; ++idx) {
                imageNames[idx] = stream.readUTF();
                hintLabels[idx] = stream.readUTF();
                for(int j = idx * columns; j < (idx + 1) * columns; ++j) {
                    encodedTexts[j] = encodeText(stream.readUTF());
                }
            }
            extraStringCount = stream.readByte();
            for(int packIndex = maxLevel; packIndex < maxLevel + extraStringCount; ++packIndex) {
                imageNames[packIndex] = stream.readUTF();
            }
            altImageData = new byte[3 * columns][];
            enabled = new boolean[3];
            data = new byte[3];
            altNames = new String[3];
            for(int idx = 0; idx < 3; ++idx) {
                enabled[idx] = stream.readBoolean();
                if(enabled[idx]) {
                    altNames[idx] = stream.readUTF();
                    // The extra byte is present in the stream only when the name is empty.
                    if(altNames[idx].compareTo("") == 0) {
                        data[idx] = stream.readByte();
                    }
                    for(int j = idx * columns; j < (idx + 1) * columns; ++j) {
                        altImageData[j] = encodeText(stream.readUTF());
                    }
                } else {
                    // A disabled entry disables every later one and ends the loop, so enabled is
                    // always a prefix of true values.
                    for(int j = idx + 1; j < 3; ++j) {
                        enabled[j] = false;
                    }
                    idx = 4;
                }
            }
            // difficulty2 keeps the sequence length because endIndex is reset to 0 below.
            difficulty2 = endIndex = stream.readByte();
            answerBytes = new byte[endIndex];
            buffer = new byte[endIndex];
            flipX = new boolean[endIndex];
            for(int idx = 0; idx < endIndex; ++idx) {
                answerBytes[idx] = stream.readByte();
                buffer[idx] = stream.readByte();
                flipX[idx] = stream.readBoolean();
            }
            // With endIndex 0, advanceStep finishes at once unless endIndex is set to a positive
            // value later.
            endIndex = 0;
            bonusPages = new byte[0];
            bonusDurations = new byte[0];
            bonusVisible = new boolean[0];
            stream.close();
            // Bar heights scale with the font ascent and are capped. For example, ascent 14 gives
            // 28 and 42 and count 292, while ascent 20 hits the caps of 32 and 48.
            barHeight = Math.min(2 * ascent, 32);
            titleBarHeight = Math.min(3 * ascent, 48);
            count = 320 - barHeight;
            if(active2) {
                refreshSprites();
            }
        } catch(Exception ignored) {}
    }

    private static void advanceStep() {
        if(endIndex == 0) {
            phase = 0;
            finished = true;
        } else {
            // Restarts the sequence in mode 1. Phase 0 together with resetPhase makes the next
            // updatePhase load the first page.
            currentIndex = 0;
            finished = false;
            resetPhase();
            difficulty = 1;
            phase = 0;
        }
    }

    private static void paintPhase(Graphics graphics) {
        switch(phase) {
            case 1:
                drawPageBackground(graphics, answerBytes[currentIndex], buffer[currentIndex]);
                drawFooterBar(graphics, answerBytes[currentIndex], buffer[currentIndex]);
                drawTitleBar(graphics, answerBytes[currentIndex]);
                // Set only after the page has been painted, so advancing is possible only once the
                // page is on screen.
                canAdvance = true;
                break;
            case 2: {
                drawPageBackground(graphics, currentTrack, (byte) 1);
                dirty = true;
                graphics.setClip(0, count, 240, barHeight);
                graphics.setColor(7804174);
                graphics.fillRect(0, count, 240, barHeight);
                int unused = 0;
                setFont(0, -1, 1);
                drawArrowLabel(graphics, 240 - iconIndex, count + (barHeight - ascent) / 2, 24);
                break;
            }
            case 3:
                drawPageBackground(graphics, bonusPages[currentIndex], bonusDurations[currentIndex]);
                drawFooterBar(graphics, bonusPages[currentIndex], bonusDurations[currentIndex]);
                drawTitleBar(graphics, bonusPages[currentIndex]);
                canAdvance = true;
                break;
            case 4: {
                int unused = 0;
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
                // Title screen: a grey backdrop with a bordered light panel, text block 89, and a
                // footer holding text 91 and the panel frame.
                drawLines(graphics, 89, 240 / 2, 160 - barHeight, 180 - 1, 240 - barHeight / 2, 0, 3);
                graphics.setClip(0, count, 240, barHeight);
                graphics.setColor(7804174);
                graphics.fillRect(0, count, 240, barHeight);
                setFont(0, -1, 1);
                drawEncoded(graphics, 91, 240 - iconIndex, count + (barHeight - ascent) / 2, 24);
                drawPanelFrame(graphics, iconIndex, count + (barHeight - ascent) / 2);
                break;
            }
        }
    }

    private static void loadFontData(DataInputStream stream) {
        short slot = 0;
        try {
            // The stored count excludes two reserved entries. The loop below starts at 2, so
            // exactly the stored number of simple glyphs is read.
            glyphCount = stream.readShort() + 2;
            if (extendedFormat) {
                extraGlyphs = stream.readShort();
            } else {
                extraGlyphs = 0;
            }
            initBuffers(false);
            for (int idx = 2; idx < glyphCount; idx++) {
                char ch = stream.readChar();
                int unused = 0;
                int index;
                // The arrays are grown on demand when a character maps past their current length.
                if ((index = charIndex(ch)) >= glyphWidth.length) {
                    growBuffers(index + 1);
                }
                glyphWidth[index] = stream.readByte();
                glyphHeight[index] = stream.readByte();
                glyphKinds[index] = stream.readByte();
                glyphExtras[index] = stream.readByte();
                glyphBaseline[index] = stream.readByte();
                // -1 marks a simple glyph. drawGlyph treats any other value as the first of two
                // component slots.
                frameDurations[index] = -1;
            }
            for (int idx = 0; idx < extraGlyphs; idx++) {
                char ch = stream.readChar();
                int unused = 0;
                int index;
                if ((index = charIndex(ch)) >= glyphWidth.length) {
                    growBuffers(index + 1);
                }
                glyphWidth[index] = stream.readByte();
                glyphHeight[index] = stream.readByte();
                glyphBaseline[index] = stream.readByte();
                // Each composite glyph takes two consecutive slots in buffer2, data2 and
                // glyphAux3. slot counts them across all composites.
                frameDurations[index] = slot;
                for (int sub = 0; sub < 2; sub++) {
                    buffer2[slot] = encodeText("" + stream.readChar())[0];
                    data2[slot] = stream.readByte();
                    glyphAux3[slot] = stream.readByte();
                    slot++;
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private static void drawGlyph(Graphics graphics, int index, int x, int y) {
        if (frameDurations[index] != -1) {
            int slot = frameDurations[index];
            int dx;
            byte dy;
            if (data2[slot + 1] < 0) {
                dx = -data2[slot + 1];
                dy = 0;
            } else {
                dx = data2[slot];
                dy = data2[slot + 1];
            }
            // Composite glyph: its two slots name the component glyphs, each with its own y
            // offset. When the second slot's x byte is negative, its magnitude shifts the first
            // component and the second is drawn at x. Components are drawn through this same
            // method, so a component may itself be composite.
            drawGlyph(graphics, buffer2[slot], x + dx, y + glyphAux3[slot]);
            slot++;
            drawGlyph(graphics, buffer2[slot], x + dy, y + glyphAux3[slot]);
            return;
        }
        int glyphX = x;
        // The baseline byte lifts the glyph so that y is its baseline, not its top edge.
        int glyphY = y - glyphBaseline[index];
        byte glyphW = glyphWidth[index];
        byte glyphH = glyphHeight[index];
        int originX = glyphKinds[index] & 255;
        int originY = glyphExtras[index] & 255;
        // Skips glyphs that are entirely off the 240x320 screen or have zero width or height.
        if (glyphX <= 240 && glyphY <= 320 && glyphX + glyphW >= 0 && glyphY + glyphH >= 0
                && glyphW != 0 && glyphH != 0) {
            // Clips to the glyph rectangle and draws the whole font sheet shifted so that the
            // glyph's sheet origin lands at glyphX, glyphY. Sheet origins are read unsigned, 0 to
            // 255. Anchor 20 is TOP|LEFT.
            graphics.setClip(glyphX, glyphY, glyphW, glyphH);
            graphics.drawImage(fontImage, glyphX - originX, glyphY - originY, 20);
        }
    }

    private static int getCachedSize(int index) {
        ensureCached(index);
        return cachedSize[index];
    }

    private static byte[] getCachedData(int index) {
        ensureCached(index);
        return cachedData[index];
    }

    private static boolean ensureCached(int index) {
        String s = getLabel(index);
        boolean same = s.equals(cachedKeys[index]);
        // Re-encodes when the label text changed or no width is cached yet. The return value says
        // only whether the text matched, even if a zero width forced a re-encode.
        if (!same || cachedSize[index] == 0) {
            byte[] bytes = encodeText(s);
            cachedKeys[index] = s;
            cachedSize[index] = measureWidth(bytes);
            cachedData[index] = bytes;
        }
        return same;
    }
}
