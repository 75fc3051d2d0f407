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

public final class GameUtil extends FullCanvas implements Runnable, PlayerListener {

    private static boolean isPlaying;
    private static boolean paused;
    private static long startTime;
    private static long frameTime;
    private static int frameCount;
    private static boolean canAdvance;
    private static boolean finished;
    private static boolean dirty;
    private static int level;
    private static int currentLevel;
    private static byte phase;
    private static byte difficulty;
    private static int currentIndex;
    private static byte maxLevel;
    private static byte endIndex;
    private static String[] hintLabels;
    private static String currentText;
    private static byte[][] encodedTexts;
    private static byte[] data;
    private static byte[] answerBytes;
    private static byte[] buffer;
    private static byte[] bonusPages;
    private static byte[] bonusDurations;
    private static boolean hasHeader;
    private static byte[] data2;
    private static int counter;
    private static char[] charBuffer;
    public static int NO_SELECTION = -1;
    private static int charCount;
    private static int glyphCount;
    public static int ascent;
    private static byte[][][] mapLayers;
    private static int[][] coords;
    private static short[][] frameTable;
    private static Image[] images;
    private static int activeSlot = 0;
    private static byte[][] activeSprites;
    private static boolean muted = false;
    private static byte mode = 0;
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
    private static String[] mimeTypes = {"audio/midi", "audio/amr"};
    private static int[] keyMasks = null;
    private static int keySequence;
    private static int playerIndex;
    private static boolean autoAdvance = true;
    private static long[] timestamps;
    private static int[] durations;
    private static int eventCount = 0;
    private static byte keyInputMode;
    private static int keyPos;
    private static final short[][] keyCodes = {{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'#'}, {'*'}, {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, {}};
    private static int[] pendingEvents;
    private static int eventCount2 = 0;
    private static int actionFlags;
    private static GameUtil instance;
    private static long currentTime;
    private static long accumulatedTime = 0;
    private static int stateFlags = 1;
    public static Random random;
    private static TickThread gameState;
    private static EyeTraining midlet;
    private static int command;

    /**
     * Returns true when every line from startLine on was drawn, or startLine is past the end.
     * Returns false when the area filled up first, so a caller can continue later with a higher
     * startLine.
     */
    public static boolean drawWrappedText(Graphics graphics, int textId, int x, int y, int width, int height, int startLine, int anchor) {
        byte[] bs = getTextBytes(textId);
        short[] breaks;
        // The break table holds 4 header entries, then one pair per line: the index of the line's
        // last char, and the line's pixel width. A table of length 10 gives (10 - 4) / 2 = 3
        // lines.
        int lineCount = ((breaks = getLineBreaks(textId, width)).length - 4) / 2;
        if (startLine >= lineCount) {
            return true;
        }
        int lineHeight = ascent;
        int charStart = 0;
        int centered = 0;
        int rightAligned = 0;
        // bottom is the lowest y at which a whole line still fits: y 0, height 50 and ascent 10
        // give 40.
        int bottom = height + (y - lineHeight);
        // Bit 1 centres each line on x, using half its width. Bit 8 moves x to the right edge and
        // right-aligns each line.
        if ((anchor & 1) != 0) {
            centered = 1;
        } else if ((anchor & 8) != 0) {
            x += width;
            rightAligned = 1;
        }
        if ((anchor & 2) != 0) {
            // Bit 2 centres the block vertically on y: 3 lines of ascent 10 move y up by 10.
            y -= lineHeight * (lineCount - 1) / 2;
        }
        if (startLine != 0) {
            // Resumes one char after the previous line's end index, which skips the break char
            // itself.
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
            drawTextLine(graphics, bs, x - shift, y, charStart, breaks[entry]);
            // stop when the next line would fall below the area and more lines remain
            if ((y += lineHeight) > bottom && line < lineCount - 1) {
                return false;
            }
            charStart = breaks[entry] + 1;
        }
        return true;
    }

    public static int getLineCount(int textId, int width) {
        return (getLineBreaks(textId, width).length - 4) / 2;
    }

    public static String getText(int i) {
        return decodeText(activeSprites[i]);
    }

    /**
     * Opens the store without creating it when it is already listed; otherwise it is created. If
     * every open fails, store stays null, the call below throws inside the try, and null is
     * returned.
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
                RecordStore newStore = store;
                try {
                    for (int i = 0; i < 1; i++) {
                        newStore.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e1) {
                }
            }
        } catch (Exception e1) {
        }
        return store;
    }

    public static ByteArrayInputStream loadData(int i) {
        ByteArrayInputStream input = null;
        if (muted) {
            return null;
        }
        RecordStore store = openRecordStore("eyetraining");
        try {
            byte[] record;
            // The empty placeholder record added at creation counts as no saved data, so null is
            // returned. The slot argument is never used; record 1 is always read.
            if ((record = store.getRecord(1)) != null && record.length != 0) {
                input = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e1) {
        }
        return input;
    }

    public static boolean saveData(int i, ByteArrayOutputStream output) {
        if (muted) {
            return false;
        }
        boolean saved = false;
        try {
            byte[] bs = output.toByteArray();
            RecordStore store;
            (store = openRecordStore("eyetraining")).setRecord(1, bs, 0, bs.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e1) {
        }
        // After one failed save, muted stays set, so every later loadData and saveData returns
        // without touching storage. mode 1 records that failure.
        muted |= !saved;
        mode = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    private static void resetPlayer() {
        activePack = -1;
        playCount = -1;
        loopCount = 0;
        closePlayer();
        isLooping = false;
    }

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
            // playCount holds the mimeTypes index set in createPlayer. Type 0 uses the maxEnergy
            // level and type 1 the maxScore level; both are 100 unless c.p overrides them.
            VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (playCount == 0) {
                volumeControl.setLevel(maxEnergy);
            } else {
                volumeControl.setLevel(maxScore);
            }
            player.start();
        } catch (Throwable ignore) {
        }
    }

    private static void createPlayer() {
        try {
            // pack layout: the low 9 bits pick resource "/a<n>", bits 13-14 index mimeTypes, and
            // bit 15 marks priority. 40965 = 32768 + 8192 + 5 gives "/a5" as audio/amr, with
            // priority.
            stream = openResource("a" + (activePack & 0x1ff));
            playCount = (activePack >> 13) & 3;
            player = Manager.createPlayer(stream, mimeTypes[playCount]);
            player.prefetch();
        } catch (Throwable ignore) {
        }
    }

    private static void stopPlayer() {
        try {
            player.stop();
        } catch (Throwable ignore) {
        }
        loopCount = 0;
    }

    public static void playSound(int pack, int loops) {
        long now = System.currentTimeMillis();
        // Calls within 200 ms of the last accepted one are dropped unless the priority bit makes
        // pack 32768 or more.
        if (now - lastPlayTime < 200 && pack < 32768) {
            return;
        }
        lastPlayTime = now;
        if (exiting) {
            return;
        }
        int type = (pack >> 13) & 3;
        // Only types 0 and 1 have a mimeTypes entry; 2 and 3 would index past the array.
        if (type >= 2) {
            return;
        }
        // 400 is Player.STARTED. A player that is no longer started is released, so only a
        // sounding player blocks the checks below.
        if (player != null && player.getState() != 400) {
            resetPlayer();
        }
        boolean isPriority = (pack & 32768) != 0;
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
        // When the same pack is requested again, its prefetched player is reused and only rewound.
        if (activePack != pack && !exiting && activePack != pack) {
            if (activePack > 0) {
                resetPlayer();
            }
            activePack = pack;
            createPlayer();
        }
        loopCount = loops;
        // Relies on the constructor having set instance.
        player.addPlayerListener(instance);
        try {
            player.setMediaTime(0);
        } catch (Throwable ignore) {
        }
        startPlayer();
    }

    public static void stopSound() {
        if (exiting) {
            return;
        }
        if (player != null) {
            resetPlayer();
        }
        isLooping = false;
    }

    /**
     * If that pack is not started, clearing loopCount is enough to keep it from replaying;
     * otherwise it is stopped as well.
     */
    public static void stopIfCurrent(int i) {
        if (activePack == i) {
            if (player == null || player.getState() != 400) {
                loopCount = 0;
            } else {
                stopPlayer();
            }
        }
    }

    private static void setAllowFlags(boolean priority, boolean normal) {
        // Stops the current sound first, so a sound of a class that is now disallowed does not
        // keep playing.
        stopSound();
        allowPriority = priority;
        allowNormal = normal;
    }

    public static void play(int i) {
        playSound(i, 1);
    }

    /**
     * Maps a key code to its row in keyCodes; unknown codes fall to the last, empty row (19).
     * Digits give flags 1..512, '#' 1024, '*' 2048, -6 4096 and -7 8192; the phase handlers test
     * the last two.
     */
    private static int handleIfCurrent(int i) {
        for (int i2 = 0; i2 < keyCodes.length; i2++) {
            for (int i3 = 0; i3 < keyCodes[i2].length; i3++) {
                if (keyCodes[i2][i3] == i) {
                    return i2;
                }
            }
        }
        return (keyCodes.length - 1) - 0;
    }

    public final void keyPressed(int i) {
        int flag = 1 << handleIfCurrent(i);
        // In state 3 only the key in row 5 ('5', flag 32) resumes; every other key is ignored.
        if ((stateFlags & 3) == 3) {
            boolean found = false;
            for (int i3 = 0; i3 < keyCodes.length; i3++) {
                if ((1 << i3) == 32) {
                    int i4 = 0;
                    while (true) {
                        if (i4 < keyCodes[i3].length) {
                            if (keyCodes[i3][i4] != i) {
                                i4++;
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
                eventCount = 0;
                if ((stateFlags & 3) == 3) {
                    System.gc();
                    // Playback cut off by the suspend restarts only while loops remain, and the
                    // restart uses up one.
                    if (exiting) {
                        exiting = false;
                        if (loopCount != 0) {
                            loopCount--;
                            createPlayer();
                            startPlayer();
                            player.addPlayerListener(instance);
                        }
                    }
                    System.gc();
                    setFont(command, -1, 1);
                    GameCanvas.view.setActive(true);
                    stateFlags = 1;
                    stateFlags = 5;
                    // Resets the time base, so the suspended period is not counted as elapsed
                    // time.
                    tick();
                }
                return;
            }
            return;
        }
        // digits typed in a row are matched against fixed sequences that set action flags
        if (autoAdvance && flag >= 1 && flag <= 512) {
            keySequence *= 10;
            keySequence += handleActionKey(flag) - handleActionKey(1);
            // playerIndex is 10^8 from initKeys, so only the last 8 digits are kept. Typing 1 then
            // 2 gives 12. Without initKeys this modulo would divide by zero.
            keySequence %= playerIndex;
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
                            // The buffer entry is the step to the next page; 0 means this page
                            // cannot be advanced.
                            if (buffer[currentIndex] != 0) {
                                difficulty = phase;
                                phase = 0;
                                currentIndex += buffer[currentIndex];
                                if (currentIndex >= endIndex) {
                                    finished = true;
                                } else {
                                    resetPhase();
                                }
                            }
                        } else if (key == 4096 && answerBytes[currentIndex] < maxLevel && hintLabels[answerBytes[currentIndex]].compareTo("") != 0) {
                            enterTitlePhase(hintLabels[answerBytes[currentIndex]]);
                        }
                    }
                    break;
                case 2:
                    if (key == 8192) {
                        // With a header, 8192 shows text 238 and moves to phase 4; otherwise it
                        // leaves the phase.
                        if (hasHeader) {
                            enterTitlePhase(getText(238));
                            phase = 4;
                        } else {
                            phase = 0;
                        }
                    }
                    break;
                case 3:
                    if (canAdvance) {
                        if (key == 8192) {
                            if (bonusDurations[currentIndex] != 0) {
                                difficulty = phase;
                                phase = 0;
                                currentIndex += bonusDurations[currentIndex];
                                if (currentIndex >= 0) {
                                    finished = true;
                                } else {
                                    resetPhase();
                                }
                            }
                        } else if (key == 4096 && bonusPages[currentIndex] < maxLevel && hintLabels[bonusPages[currentIndex]].compareTo("") != 0) {
                            enterTitlePhase(hintLabels[bonusPages[currentIndex]]);
                        }
                    }
                    break;
                case 4:
                    if (key == 4096) {
                        try {
                            ((MIDlet) midlet).platformRequest(currentText);
                        } catch (Exception e1) {
                        }
                        // Set even if the platform request throws.
                        isPlaying = true;
                    } else if (key == 8192) {
                        phase = 0;
                    }
                    break;
            }
        }
        if (keyMasks == null) {
            return;
        }
        // At most 6 held-key entries fit, matching the arrays of 6 made in initKeys. Each mask
        // that contains the key adds one entry.
        if (eventCount < 6) {
            for (int i5 = 0; i5 < keyMasks.length; i5++) {
                if ((keyMasks[i5] & flag) > 0) {
                    durations[eventCount] = keyMasks[i5];
                    timestamps[eventCount] = 0;
                    eventCount++;
                }
            }
        }
    }

    public final void keyRepeated(int i) {
    }

    public final void keyReleased(int i) {
        // In mode 0, releases remove nothing; setKeyInput(0) clears all entries at once.
        if (keyInputMode == 0) {
            return;
        }
        if (keyMasks == null) {
            return;
        }
        int flag = 1 << handleIfCurrent(i);
        for (int i2 = 0; i2 < eventCount; i2++) {
            if ((durations[i2] & flag) > 0) {
                // The last slot (index 5) has nothing after it to shift; decrementing eventCount
                // drops it. i2-- rechecks the entry shifted into this slot.
                if (i2 < 5) {
                    System.arraycopy(durations, i2 + 1, durations, i2, eventCount - i2 - 1);
                    System.arraycopy(timestamps, i2 + 1, timestamps, i2, eventCount - i2 - 1);
                }
                eventCount--;
                i2--;
            }
        }
    }

    private static void initKeys() {
        playerIndex = 1;
        actionFlags = 0;
        keySequence = 0;
        for (int i = 0; i < 8; i++) {
            playerIndex *= 10;
        }
        timestamps = new long[6];
        durations = new int[6];
        pendingEvents = new int[6];
    }

    /**
     * Passing null stops held keys from being recorded; every counter restarts from zero.
     */
    private static void setKeyMasks(int[] iArr) {
        keyMasks = iArr;
        keyPos = 0;
        eventCount2 = 0;
        eventCount = 0;
    }

    public static void setKeyInput(int i) {
        keyInputMode = (byte) i;
        if (keyInputMode == 0) {
            eventCount = 0;
        }
    }

    private static void setSequenceEnabled(boolean enabled) {
        autoAdvance = enabled;
        keySequence = 0;
    }

    /**
     * Inverse of 1 << row. A value that is not a single row bit gives Integer.MIN_VALUE.
     */
    private static int handleActionKey(int key) {
        for (int i = 0; i < keyCodes.length; i++) {
            if ((1 << i) == key) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    protected GameUtil() {
    }

    public GameUtil(EyeTraining midlet, Display display) {
        GameUtil.midlet = midlet;
        instance = this;

        // The first two bytes of c.p override the two volume levels, and 0 keeps the default of
        // 100. The third byte is read and ignored. A missing or short file leaves the defaults.
        try {
            int i;
            DataInputStream dataInputStream = openResource("c.p");
            if ((i = dataInputStream.readByte()) != 0) {
                maxEnergy = (byte) i;
            }
            if ((i = dataInputStream.readByte()) != 0) {
                maxScore = (byte) i;
            }
            dataInputStream.readByte();
            dataInputStream.close();
        } catch (Throwable ignore) {
        }

        random = new Random();
        initKeys();
        gameState = new TickThread(instance);
        tick();
        stateFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call and updates both currentTime and
     * accumulatedTime. The first call returns the full clock value, because accumulatedTime starts
     * at 0.
     */
    private static long tick() {
        long lastAccumulatedTime = accumulatedTime;
        accumulatedTime = currentTime = System.currentTimeMillis();
        return accumulatedTime - lastAccumulatedTime;
    }

    private static void exitApp() {
        try {
            cleanup();
            ((MIDlet) midlet).notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * The leading slash makes the path absolute within the EyeTraining class's resources; a
     * missing resource throws IOException, not null.
     */
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        String path = "/" + name;
        InputStream resourceStream;
        if ((resourceStream = Class.forName("EyeTraining").getResourceAsStream(path)) == null) {
            throw new IOException("File not found: " + path);
        }
        return new DataInputStream(resourceStream);
    }

}
