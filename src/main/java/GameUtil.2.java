import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameUtil extends FullCanvas implements Runnable, PlayerListener {

    private static boolean isPlaying;

    private static long lastTime;
    private static long frameTime;

    private static byte currentTrack;

    private static Image backgroundImage;

    private static boolean glyphsReady;

    private static boolean dirty;
    private static int currentLevel;

    private static byte phase;

    private static String currentText;

    private static byte[][] encodedTexts;
    private static boolean[] enabled;

    private static byte[] data;

    private static byte[][] altImageData;

    private static byte[] answerBytes;

    private static byte difficulty2;

    private static int count;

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

    // Extra horizontal spacing added after each glyph.
    private static int counter2;

    private static int[] cachedSize = new int[19];

    private static char[] charBuffer;

    public static int NO_SELECTION = -1;

    private static int charCount;

    private static int glyphCount;

    private static boolean extendedFormat;

    private static int extraGlyphs;

    // Advance used for line breaks and space characters.
    private static byte iconIndex;

    public static int ascent;

    // Font id held by each of the 7 font slots, -1 when free.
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

    private static int selectedIndex = -1;

    private static Player player;

    /**
     * Linear lookup that appends unknown chars and grows the table by 10. Indices 254 and 255 mark
     * line breaks and escapes, so a font must hold fewer than 254 distinct chars.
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

    private static void initBuffers(boolean reset) {
        if (!slotsInitialized) {
            encodedText = new byte[7];
            for (int i = 0; i < 7; i++) encodedText[i] = -1;
            mapLayers = new byte[7][5][];
            altPageLayers = new byte[7][3][];
            coords = new int[7][6];
            frameSizes = new int[7][];
            frameTable = new short[7][];
            images = new Image[7];
            slotsInitialized = true;
        }
        if (glyphCount == 0) return;
        glyphWidth = new byte[glyphCount + extraGlyphs];
        glyphHeight = new byte[glyphCount + extraGlyphs];
        glyphKinds = new byte[glyphCount];
        glyphExtras = new byte[glyphCount];
        glyphBaseline = new byte[glyphCount + extraGlyphs];
        fontImage = null;
        frameDurations = new short[glyphCount + extraGlyphs];
        if (extendedFormat) {
            buffer2 = new byte[extraGlyphs << 1];
            data2 = new byte[extraGlyphs << 1];
            glyphAux3 = new byte[extraGlyphs << 1];
        }
        // The char table is not saved per slot, so all fonts share one char-to-index mapping.
        if (charBuffer == null) {
            charBuffer = new char[glyphCount + extraGlyphs];
            if (glyphCount + extraGlyphs >= 10) {
                // Digits take indices 0-9 and '-' index 10, so they encode the same regardless of
                // load order.
                for (int i = 0; i < 10; i++) {
                    charBuffer[i] = (char) ('0' + i);
                }
                charBuffer[10] = '-';
                charCount = 11;
            }
        }
        NO_SELECTION = -1;
        fontImage = null;
        glyphWidth = new byte[glyphCount + extraGlyphs];
        glyphHeight = new byte[glyphCount + extraGlyphs];
        glyphKinds = new byte[glyphCount + extraGlyphs];
        glyphExtras = new byte[glyphCount + extraGlyphs];
        glyphBaseline = new byte[glyphCount + extraGlyphs];
        frameDurations = new short[glyphCount + extraGlyphs];
        if (extendedFormat) {
            buffer2 = new byte[extraGlyphs << 1];
            data2 = new byte[extraGlyphs << 1];
            glyphAux3 = new byte[extraGlyphs << 1];
        }
    }

    /**
     * Takes the first free slot of 7 and returns false when all are taken. The slot keeps the font
     * id even if reading the file fails, and the method still returns true.
     */
    private static boolean loadFont(int resId, int pendingAction) {
        if (findSlot(resId) == -1) {
            int slot = -1;
            for (int i = 0; i < 7; i++) {
                if (encodedText[i] == -1) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) return false;
            saveAndSelectSlot(slot);
            // The id is recorded before loading so that findSlot locates this slot from now on.
            encodedText[slot] = (byte) resId;
            try {
                int fontId = resId;
                DataInputStream in = openResource(new StringBuffer().append("fn").append(fontId).append(".bin").toString());
                int firstByte = in.readByte();
                int secondByte = in.readByte();
                GameUtil.iconIndex = (byte) in.readByte();
                // Optional "FAC" header marks the extended format
                if (firstByte == 70 && secondByte == 65 && GameUtil.iconIndex == 67) {
                    extendedFormat = true;
                    firstByte = in.readByte();
                    secondByte = in.readByte();
                    GameUtil.iconIndex = (byte) in.readByte();
                }
                // Header bytes in order: ascent, baseline, then the advance for spaces and line
                // breaks.
                baseline = secondByte;
                ascent = firstByte;
                loadFontData(in);
                // Space and no-break space draw no glyph. They only advance by the header's width,
                // and frameDurations -1 marks them.
                if ((pendingAction = charIndex(' ')) >= glyphWidth.length) {
                    growBuffers(pendingAction + 1);
                }
                glyphWidth[pendingAction] = GameUtil.iconIndex;
                frameDurations[pendingAction] = -1;
                if ((pendingAction = charIndex('\u00a0')) >= glyphWidth.length) {
                    growBuffers(pendingAction + 1);
                }
                glyphWidth[pendingAction] = GameUtil.iconIndex;
                frameDurations[pendingAction] = -1;
                in.close();
                String imageName = new StringBuffer().append("fn").append(fontId).append(".png").toString();
                try {
                    // If the image fails to load, fontImage stays null.
                    fontImage = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
                } catch (Exception e) {
                }
                System.gc();
            } catch (Exception e) {
            }
        } else {
            setFont(resId, -1, 0);
        }
        // The first font ever loaded becomes current only when none is selected yet.
        if (NO_SELECTION == -1) {
            NO_SELECTION = resId;
        }
        return true;
    }

    public static boolean selectFont(int fontId) {
        return setFont(fontId, -1, 1);
    }

    /**
     * pendingAction sets the inter-glyph spacing; -1 leaves it unchanged. selectFont passes 1, and
     * a reselect from loadFont passes 0.
     */
    private static boolean setFont(int fontId, int charIndex, int pendingAction) {
        boolean success = true;
        if (fontId != NO_SELECTION) {
            int slot;
            if ((slot = findSlot(fontId)) == -1) {
                success = loadFont(fontId, -1);
                if (success) NO_SELECTION = fontId;
            } else {
                saveAndSelectSlot(slot);
                NO_SELECTION = fontId;
            }
        }
        if (pendingAction != -1) {
            counter2 = pendingAction;
        }
        return success;
    }

    /**
     * Byte 255 is followed by an id whose cached data is drawn at the top y. Byte 254 advances by
     * iconIndex. Other glyphs are drawn on the baseline.
     */
    private static void drawGlyphs(Graphics g, byte[] text, int x, int y, int first, int last) {
        int baseY = y + baseline;
        for (int i = first; i <= last; i++) {
            int ch = text[i] & 0xFF;
            if (ch == 255) {
                i++;
                byte stickerId = text[i];
                byte[] bitmap = getCachedData(stickerId);
                int drawY = y;
                int drawX = x;
                int stickerRef = stickerId;
                drawBytes(g, bitmap, drawX, drawY);
                x += getCachedSize(stickerRef);
            } else if (ch == 254) {
                x += iconIndex;
            } else {
                drawGlyph(g, ch, x, baseY);
                x += ch == 254 ? (int) iconIndex : glyphWidth[ch] + counter2;
            }
        }
    }

    /**
     * Vertical flags: 64 moves up by the baseline, 32 by the ascent, and 2 by half the ascent.
     * Horizontal flags: 1 centres and 8 right-aligns, so a 40-pixel string centred at x=100 starts
     * at 80.
     */
    private static void drawAligned(Graphics g, byte[] text, int x, int y, int first, int last, int flags) {
        if ((flags & 64) != 0) y -= baseline;
        else if ((flags & 32) != 0) y -= ascent;
        else if ((flags & 2) != 0) y -= ascent >> 1;
        if ((flags & 1) != 0) x -= measureRange(text, 0, last) >> 1;
        else if ((flags & 8) != 0) x -= measureRange(text, 0, last);
        drawGlyphs(g, text, x, y, 0, last);
    }

    public static void drawString(Graphics g, String text, int x, int y, int flags) {
        byte[] encoded;
        // Text with any char missing from the table draws nothing.
        if ((encoded = encodeText(text)) == null) return;
        drawBytesAt(g, encoded, x, y, flags);
    }

    private static void drawBytesAt(Graphics g, byte[] encoded, int x, int y, int flags) {
        drawAligned(g, encoded, x, y, 0, encoded.length - 1, flags);
    }

    private static void drawBytes(Graphics g, byte[] encoded, int x, int y) {
        drawGlyphs(g, encoded, x, y, 0, encoded.length - 1);
    }

    private static int measureWidth(byte[] text) {
        if (text == null) return 0;
        return measureRange(text, 0, text.length - 1);
    }

    /**
     * Both ends are inclusive. An escape takes two bytes, and every glyph adds counter2, including
     * the last.
     */
    private static int measureRange(byte[] text, int first, int last) {
        if (text == null) return 0;
        int width = 0;
        for (int i = first; i <= last; i++) {
            if ((text[i] & 0xFF) == 255) {
                width += getCachedSize(text[++i]);
            } else {
                width += (text[i] & 0xFF) == 254 ? (int) iconIndex : glyphWidth[text[i] & 0xFF] + counter2;
            }
        }
        return width;
    }

    // Maps characters to glyph indices: '\n' becomes 254, '\uFFFF' escapes the next char as 255 + code.
    private static byte[] encodeText(String raw) {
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

    private static String decodeText(byte[] encoded) {
        StringBuffer sb = new StringBuffer();
        // Null gives an empty string. Escapes decode to getLabel of the following byte.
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
     * Stores the current font's arrays and metrics into the slot of NO_SELECTION, then makes slot
     * addr current. Arrays are stored by reference, so one font's arrays are never shared with
     * another slot.
     */
    private static void saveAndSelectSlot(int addr) {
        int slot;
        if ((slot = findSlot(NO_SELECTION)) != -1) {
            mapLayers[slot][0] = glyphHeight;
            mapLayers[slot][1] = glyphWidth;
            mapLayers[slot][2] = glyphBaseline;
            mapLayers[slot][3] = data2;
            mapLayers[slot][4] = glyphAux3;
            altPageLayers[slot][0] = glyphKinds;
            altPageLayers[slot][1] = glyphExtras;
            altPageLayers[slot][2] = buffer2;
            frameSizes[slot] = cachedSize;
            frameTable[slot] = frameDurations;
            coords[slot][0] = iconIndex;
            coords[slot][1] = ascent;
            coords[slot][2] = lineGap;
            coords[slot][3] = baseline;
            coords[slot][4] = extraGlyphs;
            coords[slot][5] = extendedFormat ? 1 : 0;
            images[slot] = fontImage;
        }
        glyphHeight = mapLayers[addr][0];
        glyphWidth = mapLayers[addr][1];
        glyphBaseline = mapLayers[addr][2];
        data2 = mapLayers[addr][3];
        glyphAux3 = mapLayers[addr][4];
        glyphKinds = altPageLayers[addr][0];
        glyphExtras = altPageLayers[addr][1];
        buffer2 = altPageLayers[addr][2];
        cachedSize = frameSizes[addr];
        frameDurations = frameTable[addr];
        iconIndex = (byte) coords[addr][0];
        ascent = coords[addr][1];
        lineGap = coords[addr][2];
        baseline = coords[addr][3];
        extraGlyphs = coords[addr][4];
        extendedFormat = coords[addr][5] == 1;
        fontImage = images[addr];
        // Cached sizes are zeroed on every switch because widths depend on the font.
        if (cachedSize != null) {
            for (int i = 0; i < cachedSize.length; i++) cachedSize[i] = 0;
        } else cachedSize = new int[19];
    }

    private static int findSlot(int resId) {
        if (resId != -1) {
            for (int i = 0; i < 7; i++) {
                if (encodedText[i] == resId) return i;
            }
        }
        return -1;
    }

    // Enlarges the per-glyph arrays to newSize, keeping their contents.
    private static void growBuffers(int newSize) {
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
        System.arraycopy(glyphKinds, 0, newData, 0, glyphKinds.length);
        glyphKinds = newData;
        newData = new byte[newSize];
        System.arraycopy(glyphExtras, 0, newData, 0, glyphExtras.length);
        glyphExtras = newData;
        short[] newFrame = new short[newSize];
        System.arraycopy(frameDurations, 0, newFrame, 0, frameDurations.length);
        frameDurations = newFrame;
    }

    private static byte[] expandString(int packIndex) {
        byte[] original = activeSprites[packIndex];
        byte[] expanded;
        if (hasEscapes(packIndex)) {
            int cacheIndex = findCacheSlot(packIndex);
            expanded = original;
            byte[] composed = null;
            int i = 0;
            // The first pass works out the expanded length. Each 2-byte escape is replaced by its
            // label, so 5 bytes with one escape and a 3-char label give 5 - 2 + 3 = 6. This sizing
            // relies on getLabel's length matching getCachedData's byte length.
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
            if (spriteData[cacheIndex] != null) {
                if (lineCache[cacheIndex] == null) {
                    return result;
                }
                // Byte-by-byte comparison with the stored expansion. Setting len to -1 stops the
                // loop at the first difference.
                boolean unchanged = false;
                byte[] old = spriteData[cacheIndex];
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
            // The expansion is stored, and the line entry is reset to a placeholder, only when the
            // text is new or changed, so that line breaks are computed again.
            spriteData[cacheIndex] = result;
            lineCache[cacheIndex] = new short[2];
            lineCache[cacheIndex][0] = (short) packIndex;
            lineCache[cacheIndex][1] = -1;
            return result;
        } else {
            return original;
        }
    }

    /**
     * The answer is memoised in a 5-entry ring. The low 15 bits hold the string index and bit 15
     * marks that it contains escapes.
     */
    private static boolean hasEscapes(int packIndex) {
        boolean hasEscape = false;
        for (int i = 0; i < spriteIds.length; i++) {
            if ((spriteIds[i] & 0x7FFF) == packIndex) {
                hasEscape = (spriteIds[i] & 0x8000) == 32768;
                return hasEscape;
            }
        }
        byte[] data = activeSprites[packIndex];
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) == 255) {
                hasEscape = true;
                break;
            }
        }
        spriteIds[activeSlot] = (short) packIndex;
        if (hasEscape) spriteIds[activeSlot] |= 0x8000;
        // The oldest memo is overwritten once all 5 are used.
        activeSlot = (activeSlot + 1) % 5;
        return hasEscape;
    }

    /**
     * Returns null on a read failure.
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
        // A cached entry is reused only if it was built for the same width, font (NO_SELECTION)
        // and spacing (counter2), and the text has no escapes, because escaped text can expand
        // differently each time.
        int slot = findCacheSlot(text);
        if (lineCache[slot] != null && lineCache[slot][1] == width && lineCache[slot][2] == NO_SELECTION && lineCache[slot][3] == counter2 && !hasEscapes(text)) {
            return lineCache[slot];
        } else {
            byte[] breakChars = encodeText(" ");
            byte breakChar = breakChars[0];
            // The short placeholder is stored before expandString runs, so findCacheSlot inside it
            // finds this same slot for the text and does not evict another entry.
            lineCache[slot] = new short[2];
            lineCache[slot][0] = (short) text;
            lineCache[slot][1] = -1;
            byte[] line = expandString(text);
            // At most one break per byte, two ints each, plus the 4-entry header; a 10-byte line
            // needs at most 24 ints.
            int[] temp = new int[(line.length << 1) + 4];
            temp[0] = text;
            temp[1] = width;
            temp[2] = NO_SELECTION;
            temp[3] = counter2;
            int lineIdx = 4, lineStart = 0, curWidth = 0, lastBreak = 0, lastBreakWidth = 0;
            for (short i = (short) 0; i < line.length; i++) {
                byte ch = line[i];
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
                    curWidth += (ch & 0xFF) == 254 ? (int) iconIndex : glyphWidth[ch & 0xFF] + counter2;
                    // The spacing after the last glyph does not count against the width, so the
                    // test allows width + counter2.
                    if (curWidth > width + counter2) {
                        // If no space has been seen on this line yet, the line is cut just before
                        // the current glyph and its width is measured again.
                        if (lastBreak == 0 || lineIdx > 4 && lastBreak == temp[lineIdx - 2]) {
                            lastBreak = i - 1;
                            lastBreakWidth = measureRange(line, lineStart, i - 1);
                        }
                        // The break index is inclusive, so a space at lastBreak ends the old line
                        // and the next line starts after it.
                        temp[lineIdx++] = lastBreak;
                        temp[lineIdx++] = lastBreakWidth;
                        lineStart = lastBreak + 1;
                        curWidth = measureRange(line, lineStart, i);
                    }
                }
            }
            // The last line is added unless the text ended exactly at a break. Empty text gives
            // just the 4-entry header.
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
     * Returns the slot already holding this text. Otherwise it evicts slots round-robin
     * (0,1,2,3,4,0,...) and clears the evicted one.
     */
    private static final int findCacheSlot(int text) {
        for (int i = 0; i < 5; i++) {
            if (lineCache[i] != null && lineCache[i][0] == text) {
                return i;
            }
        }
        lineCache[levelIndex] = null;
        byte cacheIndex = levelIndex;
        levelIndex = (byte) (++levelIndex % 5);
        return cacheIndex;
    }

    private static void initCaches() {
        // Room for 346 strings across all packs. Indices come from each pack's header.
        activeSprites = new byte[346][];
        for (int i = 0; i < 5; i++) {
            packLoaded[i] = -1;
        }
        spriteData = new byte[5][];
        spriteIds = new short[5];
        for (int i = 0; i < 5; i++) spriteIds[i] = -1;
    }

    private static void loadIndex() {
        try {
            // The format is a count byte, then for each entry a UTF string and one index byte.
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
     * pack must be 0-4. packLoaded[pack] holds the currentPack it was loaded for (-1 when none),
     * [pack+5] its first string index, and [pack+10] its string count.
     */
    public static void loadPack(int pack) {
        if (packLoaded[pack] == currentPack) return;
        try {
            DataInputStream in = openResource(new StringBuffer().append("PACK").append(currentPack).toString());
            // The file begins with one 2-byte offset per pack. After reading this pack's entry,
            // the offset is skipped from that point.
            in.skip(pack << 1);
            int offset = in.readUnsignedShort();
            in.skip(offset);
            short spriteIndex = 0;
            short spriteCount = 0;
            // If the header cannot be read, the count stays 0 and no strings load, but the pack is
            // still marked loaded.
            try {
                spriteIndex = in.readShort();
                spriteCount = in.readShort();
            } catch (Exception ignored) {
            }
            packLoaded[pack + 5] = spriteIndex;
            packLoaded[pack + 10] = spriteCount;
            for (int i = 0; i < spriteCount; i++) {
                String data = readUtf(in);
                activeSprites[spriteIndex++] = encodeText(data);
            }
            in.close();
            System.gc();
            packLoaded[pack] = (short) currentPack;
            if (enabled != null) refreshSprites();
            if (!active2) active2 = true;
        } catch (Exception ignored) {
        }
    }

    public static void unloadPack(int packSlot) {
        if (packLoaded[packSlot] == -1) return;
        int spriteIndex = packLoaded[packSlot + 5];
        short spriteCount = packLoaded[packSlot + 10];
        for (int i = 0; i < (int) spriteCount; i++) {
            activeSprites[spriteIndex++] = null;
        }
        packLoaded[packSlot] = -1;
    }

    /**
     * Every loaded pack is reread for the new currentPack, and the line and expansion caches are
     * dropped because their text is stale.
     */
    private static void setPack(int packIndex) {
        setCurrentLevel(currentPack = (byte) packIndex);
        for (int i = 0; i < 5; i++) {
            if (packLoaded[i] != -1) loadPack(i);
        }
        for (int i = 0; i < 5; i++) lineCache[i] = null;
        spriteData = new byte[5][];
        spriteIds = new short[5];
        for (int i = 0; i < 5; i++) spriteIds[i] = -1;
    }

    public static void drawEncoded(Graphics g, int index, int x, int y, int flags) {
        int first = 0, last = activeSprites[index].length - 1;
        int origFlags = flags, origY = y, origX = x, origLast = last, origFirst = first;
        int origIndex = index;
        Graphics origG = g;
        // The x offset is applied here and bits 1 and 8 are cleared before drawAligned, so the
        // text is not shifted twice.
        x = (flags & 1) != 0 ? x - (measureRange(activeSprites[index], 0, last) >> 1) : (flags & 8) != 0 ? x - measureRange(activeSprites[index], 0, last) : origX;
        drawAligned(origG, activeSprites[origIndex], x, origY, origFirst, origLast, (origFlags & 1) != 0 ? origFlags & -2 | 16 : (origFlags & 8) != 0 ? origFlags & -9 | 16 : origFlags | 16);
    }
}
