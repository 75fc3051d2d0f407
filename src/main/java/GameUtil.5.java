import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas that runs the menu screens, splash sequence, text pages and sound playback.
 * Most state is static and shared through the single instance.
 */
public final class GameUtil extends FullCanvas implements Runnable, PlayerListener
{
    private static boolean started;
    private static boolean ready;
    private static long startTime;
    private static int tickCounter;
    private static Image screenBuffer;
    private static boolean repaintPending;
    private static byte soundMode;
    private static byte entryStride;
    private static String statusText;
    private static byte[][] textTable;
    private static byte[][] labelData;
    private static byte[] textIndex;
    private static byte[] textBuffer;
    private static byte labelCount;
    private static int loadStep;
    public static int selectedItem = -1;
    private static int menuOffset;
    public static int titleOffset;
    private static Image[] images;
    private static int loadProgress = 0;
    private static byte[][] languageData;
    private static int[] languageColumns;
    private static boolean soundAvailable;
    private static boolean soundStopped = false;
    private static int currentTrack = -1;
    private static Player player;
    private static InputStream soundStream;
    private static int trackId;
    private static boolean looping = false;
    private static int loopCount;
    private static int volume;
    private static int[] keyQueue;
    private static int keyCount = 0;
    private static GameUtil instance;
    private static int stateFlags = 1;
    private static long splashTime = 0L;
    private static Image splashImage = null;
    private static short splashIndex = -1;
    private static int splashColor;
    public static int state;
    private static int previousState;
    private static final int[] optionMenu;
    private static int[] categoryTexts;
    public static final int[] firstCategoryTexts;
    public static final int[] secondCategoryTexts;
    public static final int[] thirdCategoryTexts;
    public static final int[] fourthCategoryTexts;
    private static final int[] pauseMenu;
    private static final int[] gameMenu;
    private static final int[] pauseMenuKinds;
    private static final int[] gameMenuKinds;
    private static int[] languageLogos;
    private static final int[] optionMenuKinds;
    public static final int[] firstIds;
    public static final int[] fourthIds;
    public static final int[] secondIds;
    public static final int[] thirdIds;
    public static String[] languageNames;
    private short titleX;
    private boolean titleSettled;
    private boolean unlockAll = false;
    private boolean confirmPending = false;
    private int[] temp = new int[4];
    private static int menuIndex;
    private int pageIndex = 0;
    private int soundOption = 0;
    private byte trendIcon;
    private static int logoImage;
    private int labelTotal = 0;
    private static boolean multiLanguage;
    private boolean hasLabels = false;
    private String[] labels;
    private int menuTop = 0;
    private Renderer renderer;
    private GameSession session;
    
    /**
     * The platform calls this when the canvas leaves the screen, so sound is paused and the pause
     * flags are set.
     */
    public final void hideNotify() {
        pauseGame();
    }
    
    /**
     * Does nothing during a transition, in states 15 and 0, without bit 4 or sound, without bit 1,
     * or once bits 1 and 2 or bit 8 are set. Afterwards bits 1 and 2 are both set, so a repeated
     * call returns at the third guard.
     */
    public static void pauseGame() {
        if (Renderer.current.isTransitioning() || GameUtil.state == 15 || GameUtil.state == 0) {
            return;
        }
        if ((GameUtil.stateFlags & 4) != 4 || !GameUtil.soundAvailable) {
            return;
        }
        if ((GameUtil.stateFlags & 1) != 1 || (GameUtil.stateFlags & 3) == 3 || (GameUtil.stateFlags & 8) == 8) {
            return;
        }
        // Bit 8 is set before stopping so the pause is recorded even if stopSound fails.
        GameUtil.stateFlags |= 8;
        if (!GameUtil.soundStopped) {
            GameUtil.soundStopped = true;
            // A looping track spends one of its remaining plays, and a non-looping one loses all
            // of them. When none are left, currentTrack -1 marks that nothing is held for
            // resuming.
            if (GameUtil.looping) {
                if (GameUtil.loopCount != 0) {
                    --GameUtil.loopCount;
                }
            }
            else {
                GameUtil.loopCount = 0;
            }
            if (GameUtil.loopCount == 0) {
                GameUtil.currentTrack = -1;
            }
            stopSound();
        }
        GameUtil.stateFlags |= 3;
    }
    
    public static void resetState() {
        // Clears every flag, but only when bit 1 was set.
        if ((GameUtil.stateFlags & 1) == 1) {
            releaseAudio();
            GameUtil.stateFlags = 0;
        }
    }
    
    /**
     * Moves the logo pulse one step and repaints at once. Rising goes past 23 and jumps to 12,
     * falling; falling goes below 0 and jumps to 13, rising. So the level cycles 13..23, then
     * 12..0.
     */
    public static void pulseLogo() {
        if (Renderer.current.pulseRising) {
            Renderer.current.pulseLevel++;
            if (Renderer.current.pulseLevel > 23) {
                Renderer.current.pulseLevel = 12;
                Renderer.current.pulseRising = false;
            }
        }
        else {
            Renderer.current.pulseLevel--;
            if (Renderer.current.pulseLevel < 0) {
                Renderer.current.pulseLevel = 13;
                Renderer.current.pulseRising = true;
            }
        }
        // serviceRepaints blocks until the paint has run, so each step is drawn before the caller
        // goes on.
        GameUtil.instance.repaint();
        GameUtil.instance.serviceRepaints();
    }
    
    /**
     * n is the time elapsed since the last call, in ms. Any queued key with bit 0x80000 quits.
     * Shows spl0.png, spl1.png and so on, 2000 ms each. Returns true once the next image can't be
     * loaded, which ends the sequence.
     */
    private static boolean loadSplash(final long n) {
        GameUtil.splashTime += n;
        for (int i = 0; i < GameUtil.keyCount; ++i) {
            if ((GameUtil.keyQueue[i] & 0x80000) > 0) {
                exitApp();
            }
        }
        // splashIndex -1 forces the first image to load on the very first call.
        if (GameUtil.splashTime >= 2000L || GameUtil.splashIndex == -1) {
            GameUtil.splashTime = 0L;
            ++GameUtil.splashIndex;
            GameUtil.splashImage = null;
            int color = 0;
            try {
                int skip = 0;
                DataInputStream dataInputStream = openResource(new StringBuffer().append("spl").append(GameUtil.splashIndex).append(".png").toString());
                // Skips the 8-byte PNG signature.
                dataInputStream.skip(8L);
                // walk the PNG chunks up to the palette chunk
                for (int chunkType = 0; chunkType != 1347179589; chunkType = dataInputStream.readInt()) {
                    dataInputStream.skip(skip);
                    // Chunk length plus the 4-byte CRC, skipped once the type is read. For a
                    // 13-byte IHDR chunk this skips 17 bytes to reach the next length field.
                    skip = dataInputStream.readInt() + 4;
                }
                // first palette entry as RGB
                for (int j = 0; j < 3; ++j) {
                    // Packs three bytes as 0xRRGGBB. If the file is missing or has no palette
                    // chunk, the exception leaves the color at 0.
                    color = (color << 8) + dataInputStream.readUnsignedByte();
                }
                dataInputStream.close();
            }
            catch (Exception ex) {}
            GameUtil.splashColor = color;
            try {
                GameUtil.splashImage = Image.createImage(new StringBuffer().append("/spl").append(GameUtil.splashIndex).append(".png").toString());
            }
            catch (Exception ex2) {}
            // Restarts the tick clock so image decode time isn't counted into the next 2000 ms.
            tick();
            if (GameUtil.splashImage == null) {
                return true;
            }
        }
        return false;
    }
    
    protected final void sizeChanged(final int n, final int n2) {
    }
    
    /**
     * Text for label slot n. Unknown slots give "".
     */
    private static String getLabel(final int n) {
        switch (n) {
            case 0: {
                return "00.03.02";
            }
            case 1: {
                // Bases 260, 263 and 266 are three apart, so each setting is expected in 0..2.
                return getText(260 + Settings.firstSetting);
            }
            case 2: {
                return getText(263 + Settings.secondSetting);
            }
            case 3: {
                return getText(266 + Settings.thirdSetting);
            }
            case 4: {
                // Selection[0] picks the category table and selection[1] the entry in it.
                // Categories above 3 show only the category name.
                switch (Renderer.selection[0]) {
                    case 0: {
                        return getText(GameUtil.firstCategoryTexts[Renderer.selection[1]]);
                    }
                    case 1: {
                        return getText(GameUtil.secondCategoryTexts[Renderer.selection[1]]);
                    }
                    case 2: {
                        return getText(GameUtil.thirdCategoryTexts[Renderer.selection[1]]);
                    }
                    case 3: {
                        return getText(GameUtil.fourthCategoryTexts[Renderer.selection[1]]);
                    }
                    default: {
                        return getText(GameUtil.categoryTexts[Renderer.selection[0]]);
                    }
                }
            }
            case 5: {
                // Slot 5 drops to the category-name fallback after the switch.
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
            case 9: {
                return getText(GameUtil.categoryTexts[Catalog.selectedCategory]);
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
        return getText(GameUtil.categoryTexts[Renderer.selection[0]]);
    }
    
    private static void drawArrowLabel(final Graphics graphics, final int n, final int n2, final int n3) {
        drawBytesAt(graphics, encodeText(">>"), n, n2, 24);
    }
    
    private static void drawPanelFrame(final Graphics graphics, final int n, final int n2) {
        drawEncoded(graphics, 90, n, n2, 20);
    }
    
    private void selectTab() {
        // Picks the logo and language index from the first letter of the name. "EN..." gives 0;
        // any other name starting with 'E' gives 4, so such names need at least two characters.
        // Names starting with another letter leave both unchanged.
        switch (GameUtil.languageNames[this.renderer.getLanguageIndex()].charAt(0)) {
            case 'D':
                GameUtil.logoImage = GameUtil.languageLogos[3];
                this.renderer.setLanguage((byte)3);
                break;
            case 'F':
                GameUtil.logoImage = GameUtil.languageLogos[1];
                this.renderer.setLanguage((byte)1);
                break;
            case 'I':
                GameUtil.logoImage = GameUtil.languageLogos[2];
                this.renderer.setLanguage((byte)2);
                break;
            case 'E':
                if (GameUtil.languageNames[this.renderer.getLanguageIndex()].charAt(1) == 'N') {
                    GameUtil.logoImage = GameUtil.languageLogos[0];
                    this.renderer.setLanguage((byte)0);
                    break;
                }
                GameUtil.logoImage = GameUtil.languageLogos[4];
                this.renderer.setLanguage((byte)4);
                break;
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // loopCount is the number of plays still owed, including the one just finished. With 3 it
        // replays twice, then stops when it reaches 0.
        if (event == "endOfMedia") {
            try {
                if (GameUtil.loopCount == 0) {
                    return;
                }
                if (--GameUtil.loopCount == 0) {
                    return;
                }
                // The player is rebuilt and re-registered before restarting. Errors here are
                // swallowed so a start is still tried on the old or new player.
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
     * Draws a button list. Item 111 takes no row unless several languages exist, so the rows below
     * it close up.
     */
    private void drawMenu(final Graphics graphics, final int selected, final int[] items) {
        this.renderer.drawBackground(graphics);
        switch (GameUtil.state) {
            case 28:
                if (this.renderer.isInGame()) {
                    // Shift binds looser than minus, so this is (350 - listHeight) / 2. For
                    // example 4 buttons 30 high: 30*4 + 4*3 = 132 and (350 - 132) >> 1 = 109.
                    this.menuTop = 350 - (this.renderer.getImageHeight(Renderer.buttonImage) * items.length + 4 * (items.length - 1)) >> 1;
                    break;
                }
                // falls through
            case 27:
                this.menuTop = 61 + (this.renderer.getImageHeight(Renderer.buttonImage) >> 1);
                break;
            case 32:
                if (GameUtil.multiLanguage) {
                    this.menuTop = 350 - (this.renderer.getImageHeight(Renderer.buttonImage) * items.length + 4 * (items.length - 1)) >> 1;
                    break;
                }
                // Sizes for one row fewer, because item 111 is hidden when only one language
                // exists.
                this.menuTop = 350 - (this.renderer.getImageHeight(Renderer.buttonImage) * (items.length - 1) + 4 * (items.length - 2)) >> 1;
                break;
            default:
                this.menuTop = 350 - (this.renderer.getImageHeight(Renderer.buttonImage) * items.length + 4 * (items.length - 1)) >> 1;
                break;
        }
        // item 111 is only shown when more than one language is available
        int row = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != 111 || GameUtil.multiLanguage) {
                if (selected == i) {
                    // Anchor 17 is HCENTER|TOP: buttons are centred on x = 120, spaced by button
                    // height plus 4.
                    graphics.drawImage(this.renderer.getImage(Renderer.buttonSelectedImage), 120, this.menuTop + row * (this.renderer.getImageHeight(Renderer.buttonImage) + 4), 17);
                }
                else {
                    graphics.drawImage(this.renderer.getImage(Renderer.buttonImage), 120, this.menuTop + row * (this.renderer.getImageHeight(Renderer.buttonImage) + 4), 17);
                }
                ++row;
            }
        }
        // Title, main and states 18/19 show only the left soft key.
        if (GameUtil.state != 27 && GameUtil.state != 28 && GameUtil.state != 18 && GameUtil.state != 19) {
            this.renderer.drawSoftKeys(graphics, true, true, 1, 3, false);
        }
        else {
            this.renderer.drawSoftKeys(graphics, true, false, 1, -1, false);
        }
        if (GameUtil.state == 31) {
            for (int i = 0; i < items.length; ++i) {
                if (selected == i) {
                    // Selected entries use icon i + 4 and the others icon i.
                    this.renderer.drawIcon(graphics, (240 + this.renderer.getImageWidth(Renderer.buttonImage) >> 1) - this.renderer.getIconOffset(), this.menuTop + i * (this.renderer.getImageHeight(Renderer.buttonImage) + 4) + 12, i + 4);
                }
                else {
                    this.renderer.drawIcon(graphics, (240 + this.renderer.getImageWidth(Renderer.buttonImage) >> 1) - this.renderer.getIconOffset(), this.menuTop + i * (this.renderer.getImageHeight(Renderer.buttonImage) + 4) + 12, i);
                }
            }
        }
        else if (GameUtil.state == 37) {
            for (int i = 0; i < items.length; ++i) {
                // The lock shows on locked entries unless everything is unlocked. The selected
                // entry takes the second lock frame, one frame width into the strip.
                if (!this.renderer.unlocked[this.pageIndex][i][0] && !this.unlockAll) {
                    Renderer.drawRegion(graphics, this.renderer.getImage(Renderer.lockImage), selected == i ? this.renderer.lockFrame[0] : 0, 0, this.renderer.lockFrame[0], this.renderer.lockFrame[1], 0,
                            (240 + this.renderer.getImageWidth(Renderer.buttonImage) >> 1) - this.renderer.getIconOffset() + 5,
                            this.menuTop + i * (this.renderer.getImageHeight(Renderer.buttonImage) + 4) + this.renderer.getImageHeight(Renderer.buttonImage) / 2 - 2, 3);
                }
            }
        }
        if (GameUtil.state == 18) {
            setTextStyle(2, -1, 1);
            drawEncoded(graphics, 102, 120, 10, 17);
            drawEncoded(graphics, 103, 120, this.menuTop - this.renderer.getImageHeight(Renderer.buttonImage), 17);
        }
        else if (GameUtil.state == 19) {
            setTextStyle(2, -1, 1);
            drawEncoded(graphics, 106, 120, 10, 17);
            drawEncoded(graphics, 107, 120, this.menuTop - this.renderer.getImageHeight(Renderer.buttonImage), 17);
        }
        else {
            this.drawTitle(graphics);
        }
        int line = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != 111 || GameUtil.multiLanguage) {
                if (selected == i) {
                    setTextStyle(2, -1, 1);
                }
                else {
                    setTextStyle(3, -1, 1);
                }
                drawEncoded(graphics, items[i], 120, this.menuTop + line * (this.renderer.getImageHeight(Renderer.buttonImage) + 4) + (this.renderer.getImageHeight(Renderer.buttonImage) >> 1) - 2, 3);
                ++line;
            }
        }
        Renderer.resetClip(graphics);
        if (GameUtil.state == 27) {
            this.renderer.drawHint(graphics, 72, 181);
        }
    }
    
    /**
     * Drawn before it moves, so a new position shows on the next frame. Frozen while a transition
     * runs.
     */
    private void drawTitle(final Graphics graphics) {
        graphics.drawImage(this.renderer.getImage(GameUtil.logoImage), this.titleX, 7, 17);
        // slides in from the right, then settles at x = 120
        if (!this.titleSettled && !this.renderer.isTransitioning()) {
            if (this.titleX < 120) {
                ++this.titleX;
                if (this.titleX == 120) {
                    this.titleSettled = true;
                    return;
                }
            }
            else if (this.titleX > 115) {
                // From 360 it steps 24 left, 360, 336 ... 120, then clamps to 115. After that the
                // branch above adds 1 per frame until 120 and stops.
                this.titleX = (short)Math.max(this.titleX - 24, 115);
            }
        }
    }
    
    private void drawConfirmDialog(final Graphics graphics, final int textId) {
        this.renderer.drawBackground(graphics);
        this.renderer.drawSoftKeys(graphics, true, true, 1, 2, false);
        setTextStyle(2, -1, 1);
        drawEncoded(graphics, textId, 120, 10, 17);
        Renderer.resetClip(graphics);
        // Centres an 8-wide, 5-high frame panel on the 240x320 screen. Shift again applies to the
        // whole difference.
        this.renderer.drawPanel(graphics, 240 - (this.renderer.frameSizes[5][2] + 8 * this.renderer.frameSizes[2][2]) >> 1,
                320 - (2 * this.renderer.frameSizes[5][3] + 6 * this.renderer.frameSizes[0][3]) >> 1, 8, 5);
        setTextStyle(3, -1, 1);
        // A dialog opened from the title screen uses text 119, all others 120.
        if (GameUtil.previousState == 27) {
            drawTextBox(graphics, 119, 120, 137, 8 * this.renderer.frameSizes[0][2], 4 * this.renderer.frameSizes[0][3], 0, 3);
            return;
        }
        drawTextBox(graphics, 120, 120, 137, 8 * this.renderer.frameSizes[0][2], 4 * this.renderer.frameSizes[0][3], 0, 3);
    }
    
    private void drawTextPage(final Graphics graphics, final int titleId, final int textId) {
        this.renderer.drawBackground(graphics);
        this.renderer.drawPanel(graphics, this.renderer.panelX, this.renderer.panelY, 11, 8);
        // scroll arrows: 1 = up, 2 = down
        if (this.renderer.getScrollPosition() > 0 && this.renderer.getLineCount(textId, 10) - this.renderer.getFirstLine() > this.renderer.getVisibleLines(6)) {
            this.renderer.drawArrow(graphics, 1, this.renderer.panelX + 211 - 27, this.renderer.panelY + this.renderer.getPanelHeight(7) + 10, true);
            this.renderer.drawArrow(graphics, 2, this.renderer.panelX + 211, this.renderer.panelY + this.renderer.getPanelHeight(7) + 10, true);
        }
        else if (this.renderer.getScrollPosition() > 0) {
            this.renderer.drawArrow(graphics, 1, this.renderer.panelX + 211, this.renderer.panelY + this.renderer.getPanelHeight(7) + 10, true);
        }
        else if (this.renderer.getLineCount(textId, 10) - this.renderer.getFirstLine() > this.renderer.getVisibleLines(6)) {
            this.renderer.drawArrow(graphics, 2, this.renderer.panelX + 211, this.renderer.panelY + this.renderer.getPanelHeight(7) + 10, true);
        }
        this.renderer.drawSoftKeys(graphics, false, true, -1, 3, false);
        setTextStyle(2, -1, 1);
        // Equals (34 - titleOffset) >> 1, since shift binds looser than minus.
        drawEncoded(graphics, titleId, 34 - GameUtil.titleOffset >> 1, 17, 6);
        this.renderer.drawWrappedText(graphics, textId, this.renderer.getFirstLine(), this.renderer.panelX, this.renderer.panelY, 10, 6);
    }
    
    private void drawTextScreen(final Graphics graphics, final int titleId, final int textId) {
        this.renderer.drawBackground(graphics);
        if (titleId != -1) {
            // One extra tile covers the right edge when 240 isn't a multiple of the tile width.
            // With width 50 that is 5 tiles, covering 250.
            for (int i = 0; i < 240 / this.renderer.getImageWidth(Renderer.headerImage) + 1; ++i) {
                graphics.drawImage(this.renderer.getImage(Renderer.headerImage), this.renderer.getImageWidth(Renderer.headerImage) * i, 0, 20);
            }
        }
        setTextStyle(5, -1, 1);
        if (titleId != -1) {
            drawEncoded(graphics, titleId, 34, 17, 6);
        }
        Renderer.resetClip(graphics);
        this.renderer.drawPanel(graphics, 0, this.renderer.textTop, 7, 8);
        this.renderer.drawWrappedText(graphics, textId, this.renderer.getFirstLine(), 0, this.renderer.textTop, 6, 6);
        if (this.renderer.getScrollPosition() > 0 && this.renderer.getLineCount(textId, 6) - this.renderer.getFirstLine() > this.renderer.getVisibleLines(6)) {
            this.renderer.drawArrow(graphics, 1, 104, this.renderer.textTop + this.renderer.getPanelHeight(8) - 12, true);
            this.renderer.drawArrow(graphics, 2, 131, this.renderer.textTop + this.renderer.getPanelHeight(8) - 12, true);
            // atEnd is true only when no lines remain below the visible part.
            this.renderer.setAtEnd(false);
        }
        else if (this.renderer.getScrollPosition() > 0) {
            this.renderer.drawArrow(graphics, 1, 131, this.renderer.textTop + this.renderer.getPanelHeight(8) - 12, true);
            this.renderer.setAtEnd(true);
        }
        else if (this.renderer.getLineCount(textId, 6) - this.renderer.getFirstLine() > this.renderer.getVisibleLines(6)) {
            this.renderer.drawArrow(graphics, 2, 131, this.renderer.textTop + this.renderer.getPanelHeight(8) - 12, true);
            this.renderer.setAtEnd(false);
        }
        else {
            this.renderer.setAtEnd(true);
        }
        if (GameUtil.state == 30) {
            this.renderer.drawIcon(graphics, 17, 17, this.renderer.getTopicIcon());
        }
        this.renderer.drawHint(graphics, 90, 274);
        switch (GameUtil.state) {
            case 11:
            case 20:
            case 21:
            case 22:
            case 23:
            case 34:
            case 46:
            case 49:
                if (this.renderer.canContinue()) {
                    this.renderer.drawSoftKeys(graphics, true, false, 1, -1, false);
                    return;
                }
                this.renderer.drawSoftKeys(graphics, false, false, -1, -1, false);
                return;
            case 30:
                // Once unlockAll or confirmPending is set, only the back key shows.
                if (!this.unlockAll && !this.confirmPending) {
                    if (this.renderer.isInGame()) {
                        if (this.renderer.canContinue()) {
                            this.renderer.drawSoftKeys(graphics, true, false, 1, -1, false);
                            return;
                        }
                        this.renderer.drawSoftKeys(graphics, false, false, -1, -1, false);
                        return;
                    }
                    if (this.renderer.canContinue()) {
                        this.renderer.drawSoftKeys(graphics, true, true, 1, 3, false);
                        return;
                    }
                    this.renderer.drawSoftKeys(graphics, false, true, -1, 3, false);
                    return;
                }
                this.renderer.drawSoftKeys(graphics, false, true, -1, 3, false);
                return;
            case 48:
                if (this.renderer.canContinue()) {
                    this.renderer.drawSoftKeys(graphics, true, true, 1, 2, false);
                    return;
                }
                this.renderer.drawSoftKeys(graphics, false, false, -1, -1, false);
                return;
            default:
                if (this.renderer.canContinue()) {
                    this.renderer.drawSoftKeys(graphics, true, true, 1, 3, false);
                    return;
                }
                this.renderer.drawSoftKeys(graphics, false, true, -1, 3, false);
                return;
        }
    }
    
    private void drawResultScreen(final Graphics graphics, final boolean useDefaultTitle) {
        this.renderer.drawBackground(graphics);
        this.renderer.drawScoreboard(graphics, this.session.results, useDefaultTitle);
        this.renderer.drawOverlay(graphics);
        setTextStyle(4, -1, 1);
        if (useDefaultTitle) {
            drawEncoded(graphics, 96, 120, 17, 3);
        }
        else {
            drawEncoded(graphics, this.session.titleTextId, 120, 17, 3);
        }
        Renderer.resetClip(graphics);
        switch (GameUtil.state) {
            case 14:
            case 24:
                // States 14 and 24 show no keys until continuing is allowed. Otherwise they fall
                // through to the single left key of 44/45.
                if (!this.renderer.canContinue()) {
                    this.renderer.drawSoftKeys(graphics, false, false, -1, -1, false);
                    return;
                }
                // falls through
            case 44:
            case 45:
                this.renderer.drawSoftKeys(graphics, true, false, 1, -1, false);
                break;
            default:
                break;
        }
    }
    
    private void loadLanguages() {
        int length;
        // multiLanguage is only ever set here, and never cleared.
        GameUtil.languageNames = new String[length = GameUtil.languageData.length];
        if (length > 1) {
            GameUtil.multiLanguage = true;
        }
        for (int i = 0; i < length; ++i) {
            GameUtil.languageNames[i] = decodeText(GameUtil.languageData[i]);
        }
        this.labelTotal = GameUtil.labelCount;
        if (GameUtil.labelCount > 0) {
            // Whatever labelCount is, at most one label is built.
            this.labelTotal = 1;
            this.hasLabels = true;
            this.buildLabels();
            return;
        }
        this.labelTotal = 0;
        this.hasLabels = false;
    }
    
    /**
     * labelData holds entryStride columns per entry, so entry b in column c is at b*entryStride +
     * c. Without a chosen language (-1), column 0 of the entry is used.
     */
    private void buildLabels() {
        this.labels = new String[this.labelTotal];
        for (byte b = 0; b < this.labelTotal; ++b) {
            if (GameUtil.multiLanguage) {
                if (this.renderer.getLanguageIndex() != -1) {
                    this.labels[b] = decodeText(GameUtil.labelData[b * GameUtil.entryStride + GameUtil.languageColumns[this.renderer.getLanguageIndex()]]);
                }
                else {
                    this.labels[b] = decodeText(GameUtil.labelData[b * GameUtil.entryStride]);
                }
            }
            else {
                this.labels[b] = decodeText(GameUtil.labelData[b * GameUtil.entryStride + GameUtil.languageColumns[0]]);
            }
        }
    }
    
    private void updateSoundOption(final boolean playFeedback) {
        // temp[1] is the sound-state text id (104 on, 105 off). It goes into every menu slot whose
        // kind is 0. temp is scratch shared with computeChart.
        if (this.renderer.isSoundOn()) {
            this.temp[1] = 104;
            this.soundOption = 0;
            applySoundSetting(true, true);
            // No feedback sound when coming from the main menu (28).
            if (GameUtil.previousState != 28 && playFeedback) {
                Renderer.playSelectSound();
            }
        }
        else {
            this.temp[1] = 105;
            this.soundOption = 1;
            applySoundSetting(false, false);
        }
        // entries marked 0 show the current sound state text
        this.temp[0] = 0;
        while (this.temp[0] < GameUtil.optionMenuKinds.length) {
            if (GameUtil.optionMenuKinds[this.temp[0]] == 0) {
                GameUtil.optionMenu[this.temp[0]] = this.temp[1];
            }
            this.temp[0]++;
        }
        this.temp[0] = 0;
        while (this.temp[0] < GameUtil.pauseMenuKinds.length) {
            if (GameUtil.pauseMenuKinds[this.temp[0]] == 0) {
                GameUtil.pauseMenu[this.temp[0]] = this.temp[1];
            }
            this.temp[0]++;
        }
        this.temp[0] = 0;
        while (this.temp[0] < GameUtil.gameMenuKinds.length) {
            if (GameUtil.gameMenuKinds[this.temp[0]] == 0) {
                GameUtil.gameMenu[this.temp[0]] = this.temp[1];
            }
            this.temp[0]++;
        }
    }
    
    /**
     * Only the oldest queued key is handled and the rest are dropped. -1 means a frame with no
     * key.
     */
    private void flushKeys() {
        if (GameUtil.keyCount > 0) {
            this.processKey(GameUtil.keyQueue[0]);
        }
        else {
            this.processKey(-1);
        }
        GameUtil.keyCount = 0;
    }
    
    /**
     * Position of textId in the id table for table 0..3, or -1 for an unknown table or id. The
     * position must fit in a byte.
     */
    private static byte findTextIndex(final int table, final int textId) {
        switch (table) {
            case 0: {
                for (int i = 0; i < GameUtil.firstIds.length; ++i) {
                    if (GameUtil.firstIds[i] == textId) {
                        return (byte)i;
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < GameUtil.secondIds.length; ++i) {
                    if (GameUtil.secondIds[i] == textId) {
                        return (byte)i;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < GameUtil.thirdIds.length; ++i) {
                    if (GameUtil.thirdIds[i] == textId) {
                        return (byte)i;
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < GameUtil.fourthIds.length; ++i) {
                    if (GameUtil.fourthIds[i] == textId) {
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
     * Fills chartValues, where the last row keeps the last used index per column, then sets the
     * trend icon and initial scroll.
     */
    private void computeChart(final boolean averaged) {
        this.renderer.loadImage(Renderer.chartImage);
        if (averaged) {
            // average of the four values per entry
            this.temp[0] = 0;
            while (this.temp[0] <= this.renderer.getLastIndex()) {
                this.temp[2] = 0;
                this.temp[1] = 0;
                while (this.temp[1] < 4) {
                    this.temp[2] += this.renderer.getValue(this.temp[1], this.temp[0]);
                    this.temp[1]++;
                }
                // Integer division truncates: 10+20+30+41 = 101 gives 25.
                this.renderer.chartValues[this.temp[0]][0] = (byte)(this.temp[2] / 4);
                this.temp[0]++;
            }
            this.renderer.chartValues[this.renderer.chartValues.length - 1][0] = this.renderer.getLastIndex();
            this.renderer.chartValues[this.renderer.chartValues.length - 1][1] = 0;
        }
        else {
            for (int column = 0; column <= 1; ++column) {
                this.temp[0] = 0;
                while (this.temp[0] <= this.renderer.getLastIndexFor(column)) {
                    this.renderer.chartValues[this.temp[0]][column] = this.renderer.getValueFor(this.temp[0], column);
                    this.temp[0]++;
                }
                this.renderer.chartValues[this.renderer.chartValues.length - 1][column] = this.renderer.getLastIndexFor(column);
            }
        }
        for (byte b = 0; b < 7; ++b) {
            this.renderer.markers[2][b] = -1;
            this.renderer.markers[3][b] = -1;
        }
        // the last row holds the index of the last entry
        if (this.renderer.chartValues[this.renderer.chartValues.length - 1][this.renderer.chartColumn] > 1) {
            this.temp[0] = this.renderer.chartValues[this.renderer.chartValues.length - 1][this.renderer.chartColumn];
            this.temp[1] = this.renderer.chartValues[this.temp[0]][this.renderer.chartColumn] - this.renderer.chartValues[this.temp[0] - 1][this.renderer.chartColumn];
            // Changes within ±11 count as flat (1). Bigger drops give 0, bigger rises give 2.
            if (this.temp[1] < -11) {
                this.temp[1] = 0;
            }
            else if (this.temp[1] > 11) {
                this.temp[1] = 2;
            }
            else {
                this.temp[1] = 1;
            }
            // Level band (value/25, capped at 3) times 3 plus trend gives 0..11. A value of 60
            // rising by 15 gives 2*3 + 2 = 8.
            this.trendIcon = (byte)(Math.min(this.renderer.chartValues[this.temp[0]][this.renderer.chartColumn] / 25, 3) * 3 + this.temp[1]);
        }
        else {
            this.trendIcon = -1;
        }
        if (!averaged && this.renderer.chartColumn != 0) {
            // menuTop is reused as scratch: scroll starts 5 before the last entry, never below 0.
            this.menuTop = this.renderer.chartValues[this.renderer.chartValues.length - 1][1] - 5;
        }
        else {
            this.menuTop = this.renderer.chartValues[this.renderer.chartValues.length - 1][0] - 5;
        }
        this.renderer.setScroll(Math.max(0, this.menuTop));
    }
    
    /**
     * Enters the main menu (28) with the first item selected and the game state reset.
     */
    public static void showMainMenu() {
        prepareScreen(0);
        GameUtil.state = 28;
        GameUtil.menuIndex = 0;
        Renderer.current.resetGame();
    }
    
    private void openTitleMenu() {
        this.renderer.resetMenu();
        this.resetTitle();
        GameUtil.state = 27;
    }
    
    private void resetTitle() {
        // Starts right of the 240-wide screen, so drawTitle slides it in.
        this.titleX = 360;
        this.titleSettled = false;
    }
}
