/*
 * Runs a timed observation quiz of five rounds. In each round three figures, each a recoloured
 * base image with random overlay parts, stand on one of three backdrops while a countdown runs.
 * Then a two-option question appears and is judged against the generated figures and backdrop.
 * keyPressed and the timers only write pendingState; the next tick copies it into state and runs
 * that state's entry work once, and paint draws nothing until then. Levels 0 to 4 belong to mode 0
 * and 5 to 9 to mode 1, and each right answer adds 20 points. The drawing helpers share the
 * scratch array for counters and coordinates, so they must run one after another from paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
{
	/**
	 * Only optionBoxes[0][3], 27, is read: it is the height of each option box, and its quarter
	 * and half place the arrow and the option text inside the box.
	 */
	private static final int[][] optionBoxes = { { 0, 0, 5, 27 }, { 6, 0, 11, 27 } };
	
    /**
     * Set by a right answer and cleared by paintMenu once it has spawned particles over the
     * correct option.
     */
    private boolean showSparkle;
    /**
     * Top-left corner of the question frame, computed during setup so that a frame nine pieces
     * wide is centred in the 240-pixel width and in the play area height.
     */
    private short frameX, frameY;

    /**
     * Width, height and vertical offset of the ellipse drawn under each figure; with baseLayout's
     * 56 by 159 size the ellipse spans x+1 to x+55 and is centred at top+157.
     */
    private static final short[] arcDimensions = { 54, 12, -2 };
    /**
     * Ellipse colour, indexed by stageType.
     */
    private static final int[] arcColors = { 0xB26D40, 0xB26D40, 0x022832 };
    /**
     * Passed to recolor with one row of paletteRows to build each of the five colour variants of
     * the base figure; slot 0 of a figure row picks the variant.
     */
    private static final int[] paletteColors = { 0xFFFFFF00, 0xFF0000FF, 0xFFFF00FF, 0xFF00FF18 };
    private static final int[][] paletteRows = { { 0xFFCE4242, 0xFFBD3131, 0xFFA52929, 0x00FF00 }, { 0xFF2C76E6, 0xFF1564C0, 0xFF0C57A4, 0x00FF00 }, { 0xFFED9A1D, 0xFFD27614, 0xFFBC6610, 0x00FF00 }, { 0xFF9840CD, 0xFF8C33BC, 0xFF762AA3, 0x00FF00 }, { 0xFF43CD40, 0xFF33BC33, 0xFF2DA32A, 0x00FF00 } };
    private static final int ballId = GameCanvas.IMG_DIFF_BOULE;
    private static final int hairId = GameCanvas.IMG_DIFF_CHEVEUX;
    private static final int greyItemsId = GameCanvas.IMG_DIFF_OBJETSGRIS;
    private static final int appleId = GameCanvas.IMG_DIFF_POMME;
    private static final int tattooId = GameCanvas.IMG_DIFF_TATOUAGE;
    private static final int objectsId = GameCanvas.IMG_OBJETS;
    private static final int digitsId = GameCanvas.IMG_TYPO_YELLOW;
    private static final int bodyPartsId = GameCanvas.IMG_DIFF_BODYPARTS;
    /**
     * Regions as {image id, source x, source y, width, height, offset x, offset y}, with offsets
     * relative to a figure's top-left.
     */
    private static final int[][] baseLayout = { { 0, 0, 0, 56, 159, 0, 0 }, { bodyPartsId, 50, 0, 13, 14, 0, 102 }, { bodyPartsId, 50, 14, 13, 14, 43, 102 } };
    /**
     * Each entry lists the drawings for one overlay choice. A three-value drawing is {image id,
     * offset x, offset y} and draws the whole image; a seven-value drawing uses baseLayout's
     * format, and a negative id means the image of its absolute value drawn with transform
     * argument 2 instead of 0.
     */
    private static final int[][][] pieceLayouts = { { { 0, 0, 0 } }, { { 1, 0, 0 } }, { { 2, 0, 0 } }, { { 3, 0, 0 } }, { { 4, 0, 0 } }, { {hairId, 10, 0} }, { { bodyPartsId, 0, 0, 13, 23, 15, 110 }, { bodyPartsId, 13, 0, 13, 23, 28, 110 } }, { { bodyPartsId, 30, 30, 11, 17, 10, 55 }, { bodyPartsId, 42, 30, 10, 16, 36, 55 } }, { { greyItemsId, 20, 84, 8, 10, 39, 65 } }, { { -greyItemsId, 20, 84, 8, 10, 9, 65 } }, { { greyItemsId, 0, 121, 34, 8, 11, 9 } }, { { bodyPartsId, 0, 23, 24, 8, 17, 17 } }, { { bodyPartsId, 13, 31, 17, 9, 20, 32 } }, { { bodyPartsId, 26, 0, 24, 30, 17, 30 } }, { { bodyPartsId, 0, 31, 6, 10, 8, 21 }, { bodyPartsId, 7, 31, 5, 10, 43, 21 } }, { { ballId, 39, 101 } }, { { greyItemsId, 0, 106, 14, 15, 6, 144 }, { greyItemsId, 15, 106, 14, 15, 36, 144 } }, { { tattooId, 49, 81 } }, { { -tattooId, 0, 0, 7, 15, 1, 81 } }, { { objectsId, 68, 0, 27, 27, 1, 99 } }, { { appleId, 39, 97 } }, { { greyItemsId, 0, 84, 10, 22, 15, 126 }, { greyItemsId, 10, 84, 10, 22, 31, 126 } }, { { greyItemsId, 0, 75, 29, 8, 14, 16 } }, { { greyItemsId, 0, 39, 27, 28, 1, 97 } }, { { greyItemsId, 0, 0, 34, 38, 32, 107 } }, { { greyItemsId, 0, 67, 29, 7, 14, 17 } }, { { greyItemsId, 27, 38, 7, 5, 50, 97 } }, { { -greyItemsId, 27, 38, 7, 5, 0, 97 } }, { { digitsId, 53, 0, 9, 16, 25, 72 } }, { { digitsId, 72, 0, 10, 16, 24, 72 } }, { { digitsId, 82, 0, 10, 16, 24, 72 } } };
    /**
     * For slot i, the pieceLayouts indices it may show; slotValues[row][i] indexes into
     * pieceSlots[i], or is -1 for nothing. Slot 0 is the colour and is drawn from pieceImages, not
     * through pieceLayouts.
     */
    private static final byte[][] pieceSlots = { { 0, 1, 2, 3, 4 }, { 13 }, { 5 }, { 11, 22 }, { 12 }, { 6, 21 }, { 19, 23 }, { 20, 24 }, { 7 }, { 17 }, { 28, 29, 30 }, { 8 }, { 16 }, { 9 }, { 18 }, { 10 }, { 26 }, { 27 }, { 14 } };
    /**
     * Images loaded for each stageType; index 0 is the backdrop that paintStage draws for types 1
     * and 2, while type 0 combines all three into stageImage.
     */
    private static final int[][] stageImageIds = { { GameCanvas.IMG_BASKET_DECOR, GameCanvas.IMG_BASKET_PANNEAU, GameCanvas.IMG_BASKET_FILET }, { GameCanvas.IMG_TENNIS_DECOR }, { GameCanvas.IMG_DANCE_FLOOR } };
    /**
     * Colour of the band filled below the backdrop, by stageType.
     */
    private static final int[] stageColors = { 0xFAC988, 0x000000, 0x000000 };
    /**
     * Highest slot that may be filled, by difficultyIndex; with levelConfig as shown,
     * difficultyIndex is 2 for every row, so slots 1 to 18 are all eligible.
     */
    private static final byte[] maxSlot = { 4, 12, 18 };
    /**
     * One row per configLevel: seconds the figures stay visible, difficultyIndex and maxKind. For
     * example row 4, {4, 2, 2}, gives a 4000 ms view and question kinds 7 to 13.
     */
    private static final byte[][] levelConfig = { { 6, 2, 1 }, { 6, 2, 1 }, { 6, 2, 1 }, { 5, 2, 1 }, { 4, 2, 2 }, { 6, 2, 2 }, { 5, 2, 2 }, { 4, 2, 3 }, { 4, 2, 3 }, { 3, 2, 3 } };

    private GameCanvas owner;
    /**
     * Current state: 0 setup, 1 figures shown with a countdown, 2 question, 3 answer feedback, 4
     * level banner, 5 result.
     */
    private int state;
    /**
     * State to enter on the next tick, or -1 when none; every transition goes through this field.
     */
    private int pendingState;
    /**
     * Shared temporary storage: loop counters in tick and paintPiece, the countdown frame in
     * paint, and the y (index 0) and x (index 1) of the option that paintOption draws.
     */
    private int[] scratch;
    private int[][] currentLayout;
    private int mode;
    private int level;
    private int configLevel;
    private boolean answeredRight;
    /**
     * Milliseconds spent in the current state; reset on entering states 1 and 2 and advanced by
     * tick only in states 1 and 3.
     */
    private long elapsed;
    /**
     * Set when the pause menu opens so that tick restarts the looping cue afterwards.
     */
    private boolean cuePending;
    private short[] boxPos;
    private short[] boxSize;
    /**
     * Figure coordinates: index 0 is the top of the centre figure, 1 the top of the side figures,
     * and 2 to 4 the x of the centre, left and right figures.
     */
    private int[] piecePos;
    /**
     * The five colour variants of the base figure, indexed by slot 0 of a row.
     */
    private Image[] pieceImages;
    /**
     * Three rows, one per figure (0 left, 1 centre, 2 right), each with one value per pieceSlots
     * entry.
     */
    private byte[][] slotValues;

    /**
     * Prerendered backdrop used only when stageType is 0; stageGraphics draws into it.
     */
    private Image stageImage;
    private Graphics stageGraphics;

    private byte stageType;
    /**
     * Height of the coloured band under the backdrop; 0 draws no band.
     */
    private short bandHeight;
    /**
     * Question shown, 0 to 20; it selects both the text id in paintMenu and the check in tick.
     */
    private byte questionKind;
    /**
     * True when the first option is correct, false for the second; selectedSide uses the same
     * meaning and starts true.
     */
    private boolean correctSide;
    private boolean selectedSide;

    /**
     * Public indices chosen each round for questions 14 to 20: figureIndex is a row from 0 to 2,
     * numberIndex is 0 to 2 and colorIndex is 0 to 4.
     */
    public static byte figureIndex;
    public static byte numberIndex;
    public static byte colorIndex;

    /**
     * View time in milliseconds for the current configLevel.
     */
    private short timeLimit;
    private short difficultyIndex;
    private short maxKind;

    /**
     * Repaint requests: redrawNeeded for the question menu, hudNeeded for bar and level text,
     * infoNeeded for the bar alone; paint clears each one after drawing.
     */
    private boolean redrawNeeded;
    private boolean hudNeeded;
    private boolean infoNeeded;
    private int score;

    /**
     * Leaves state at -1 and sets pendingState to 0, so nothing is painted until the first tick
     * runs setup; configLevel -1 lets the first setLevel fix where difficulty starts.
     */
    public PuzzleScreen(GameCanvas owner, int mode)
    {
        this.state = -1;
        pendingState = -1;
        configLevel = -1;
        elapsed = 0L;
        score = 0;
        cuePending = false;

        scratch = new int[4];
        boxPos = new short[2];
        boxSize = new short[2];
        piecePos = new int[5];
        pieceImages = new Image[5];
        this.owner = owner;
        pendingState = 0;
        this.mode = mode;
        GameUtil.stopSound();
    }

    /**
     * Draws only what the current state and the repaint flags require. When the owner marks the
     * whole screen dirty, the HUD is redrawn at full clip and redrawNeeded brings the menu back
     * too.
     */
    public final void paint(Graphics graphics)
    {
        if(pendingState != -1)
            return;
        if(owner.dirty)
        {
            GameCanvas.clipFull(graphics);
            paintHud(graphics);
            redrawNeeded = true;
            owner.dirty = false;
        }
        if(hudNeeded)
        {
            paintHud(graphics);
            hudNeeded = false;
        }
        if(infoNeeded)
        {
            paintBar(graphics);
            infoNeeded = false;
        }
        switch(state)
        {
        case 2:
            if(redrawNeeded)
            {
                paintMenu(graphics);
                redrawNeeded = false;
            }
            return;

        case 1:
        {
            paintStage(graphics);
            paintPiece(graphics, 0, piecePos[3], piecePos[1]);
            paintPiece(graphics, 1, piecePos[2], piecePos[0]);
            paintPiece(graphics, 2, piecePos[4], piecePos[1]);
            PuzzleScreen self = this;
            // Countdown frame from 12 down to about -2. With a 6000 ms limit, at 0 ms
            // (6000*15)/6000 = 15 is capped to 14, giving 12; at 5000 ms 1000*15/6000 = 2, giving
            // 0.
            self.scratch[0] = (int)(Math.min(((self.timeLimit - self.elapsed) * 15L) / self.timeLimit, 14L) - 2L);
            self.owner.drawBarPanel(graphics, 2, 120, self.owner.getBound(0) + 10 + 17, 3);
            // At frame 3 or below the chrono blinks, visible for the first 250 ms of each 500 ms.
            if(self.scratch[0] > 3 || self.scratch[0] <= 3 && self.elapsed % 500L < 250L)
                self.owner.drawChrono(graphics, self.scratch[0], self.owner.getBound(0) + 10);
            return;
        }

        case 3:
            // Feedback lasts 4000 ms in tick: the menu with the judged options for the first 2000
            // ms, then the figures again so the answer can be checked.
            if(elapsed < 2000L)
            {
                paintMenu(graphics);
                return;
            }
            paintStage(graphics);
            paintPiece(graphics, 0, piecePos[3], piecePos[1]);
            paintPiece(graphics, 1, piecePos[2], piecePos[0]);
            paintPiece(graphics, 2, piecePos[4], piecePos[1]);
            return;

        case 4:
        {
            paintStage(graphics);
            PuzzleScreen self = this;
            GameCanvas.clipFull(graphics);
            // The banner index and the level text both use the round within the mode, level -
            // mode*5, so mode 1's levels 5 to 9 count as rounds 1 to 5.
            self.owner.drawBanner(graphics, (self.level - self.mode * 5) + 2);
            paintLevelText(graphics);
            return;
        }

        case 5:
            owner.drawResult(graphics, score);
            break;
        }
    }

    /**
     * Bar followed by the level text; used after a full-screen dirty repaint and on entering
     * states 1 and 2.
     */
    private void paintHud(Graphics graphics)
    {
        paintBar(graphics);
        paintLevelText(graphics);
    }

    private void paintBar(Graphics graphics)
    {
        owner.drawSoftKeys(graphics, false, true, -1, 4, true);
    }

    private void paintLevelText(Graphics graphics)
    {
        // Shows the round as "n/5"; for example level 7 in mode 1 gives "3/5".
        owner.drawHeader(graphics, new StringBuffer().append(String.valueOf((level - mode * 5) + 1)).append("/").append(5).toString(), 182, false);
    }

    /**
     * Clips to the play area, draws the backdrop centred at x 120, then fills bandHeight pixels up
     * from the play area's lower bound with the stage colour.
     */
    private void paintStage(Graphics graphics)
    {
        graphics.setClip(0, owner.getBound(0), 240, owner.getAreaHeight());
        switch(stageType)
        {
        case 0:
            graphics.drawImage(stageImage, 120, owner.getBound(0), 17);
            break;

        case 1:
        case 2:
            graphics.drawImage(owner.getImage(stageImageIds[stageType][0]), 120, owner.getBound(0), 17);
            break;
        }
        if(bandHeight > 0)
        {
            graphics.setColor(stageColors[stageType]);
            graphics.fillRect(0, owner.getBound(1) - bandHeight, 240, bandHeight);
        }
    }

    /**
     * Draws one figure at (x, top): its ellipse, its colour variant, and each filled overlay slot
     * in slot order, so that later slots paint over earlier ones. The baseLayout regions are drawn
     * last, over everything else.
     */
    private void paintPiece(Graphics graphics, int slot, int x, int top)
    {
        // stageType 2 draws no ellipse under the figures.
        if(stageType != 2)
        {
            graphics.setColor(arcColors[stageType]);
            graphics.fillArc((baseLayout[0][3] / 2 + x) - arcDimensions[0] / 2, (baseLayout[0][4] + top + arcDimensions[2]) - arcDimensions[1] / 2, arcDimensions[0], arcDimensions[1], 0, 360);
        }
        graphics.drawImage(pieceImages[slotValues[slot][0]], x, top, 20);
        scratch[0] = 1;
        while(scratch[0] < slotValues[slot].length) 
        {
            if(slotValues[slot][scratch[0]] != -1)
            {
                // Example: slot 3 holding 1 gives pieceSlots[3][1] = 22, and pieceLayouts[22]
                // draws one region of greyItemsId at offset (14, 16).
                currentLayout = pieceLayouts[pieceSlots[scratch[0]][slotValues[slot][scratch[0]]]];
                scratch[1] = 0;
                while(scratch[1] < currentLayout.length) 
                {
                    // A three-value drawing puts the whole image at its offset; otherwise a source
                    // region is drawn, and a negative id selects transform argument 2.
                    if(currentLayout[scratch[1]].length == 3)
                        graphics.drawImage(owner.getImage(currentLayout[scratch[1]][0]), currentLayout[scratch[1]][1] + x, currentLayout[scratch[1]][2] + top, 20);
                    else
                        GameCanvas.drawSprite(graphics, owner.getImage(Math.abs(currentLayout[scratch[1]][0])), currentLayout[scratch[1]][1], currentLayout[scratch[1]][2], currentLayout[scratch[1]][3], currentLayout[scratch[1]][4], currentLayout[scratch[1]][0] >= 0 ? 0 : 2, currentLayout[scratch[1]][5] + x, currentLayout[scratch[1]][6] + top, 20);
                    scratch[1]++;
                }
            }
            scratch[0]++;
        }
        scratch[0] = 1;
        // Entry 0 of baseLayout only supplies the base piece size; the rest are regions drawn on
        // top of every piece.
        while(scratch[0] < baseLayout.length) 
        {
            GameCanvas.drawSprite(graphics, owner.getImage(baseLayout[scratch[0]][0]), baseLayout[scratch[0]][1], baseLayout[scratch[0]][2], baseLayout[scratch[0]][3], baseLayout[scratch[0]][4], 0, baseLayout[scratch[0]][5] + x, baseLayout[scratch[0]][6] + top, 20);
            scratch[0]++;
        }
    }

    /**
     * Draws the frame, the question text and two options at y 190, x 65 and 130; each option's
     * text is drawn only when paintOption returns true, and the clip goes back to the play area
     * after each drawn option and at the end.
     */
    private void paintMenu(Graphics graphics)
    {
        owner.drawFloor(graphics);
        GameUtil.selectFont(1);
        owner.drawFrame(graphics, frameX, frameY, 9, 6);
        // The question text id is offset by questionKind, so text ids 239..259 must match the 21
        // kinds.
        GameUtil.drawWrappedText(graphics, 239 + questionKind, 120, frameY + owner.framePieces[0][3], 9 * owner.framePieces[0][2], (owner.getAreaHeight() / 3) << 1, 0, 17);
        graphics.setClip(0, owner.getBound(0), 240, owner.getBound(1) - owner.getBound(0));
        // scratch[0] and scratch[1] are the y and x of the option that paintOption reads; they
        // must be set before each call.
        scratch[0] = 190;
        scratch[1] = 65;
        if(paintOption(graphics, true))
        {
            // Text id 92 belongs to the first option and 93 to the second; each is centred at x+28
            // and y+13 of its 45-wide box.
            GameUtil.drawEncoded(graphics, 92, scratch[1] + 22 + optionBoxes[0][3] / 4, scratch[0] + optionBoxes[0][3] / 2, 3);
            graphics.setClip(0, owner.getBound(0), 240, owner.getAreaHeight());
            // The effect fires once, on the correct option after a right answer; showSparkle is
            // cleared so later repaints do not spawn it again.
            if(answeredRight && correctSide && showSparkle)
            {
                owner.spawnParticles(scratch[1] + 22, scratch[0] + optionBoxes[0][3] / 2, 0, 0, true);
                showSparkle = false;
            }
        }
        // The second option starts 65 pixels right of the first.
        scratch[1] += 65;
        if(paintOption(graphics, false))
        {
            GameUtil.drawEncoded(graphics, 93, scratch[1] + 22 + optionBoxes[0][3] / 4, scratch[0] + optionBoxes[0][3] / 2, 3);
            graphics.setClip(0, owner.getBound(0), 240, owner.getAreaHeight());
            if(answeredRight && !correctSide && showSparkle)
            {
                owner.spawnParticles(scratch[1] + 22, scratch[0] + optionBoxes[0][3] / 2, 0, 0, true);
                showSparkle = false;
            }
        }
        graphics.setClip(0, owner.getBound(0), 240, owner.getBound(1) - owner.getBound(0));
    }

    /**
     * Selects the font and box fill for one option and reports whether its text should be drawn.
     * In state 2 the selected option gets the highlight and arrow. In state 3 a right answer
     * highlights the correct option; after a wrong one the other option is filled red and the
     * correct one blinks every 1000 ms.
     */
    private boolean paintOption(Graphics graphics, boolean side)
    {
        if(state == 2)
        {
            if(selectedSide == side)
            {
                GameUtil.selectFont(4);
                graphics.setColor(0x93C4);
                graphics.fillRect(scratch[1], scratch[0], 45, optionBoxes[0][3]);
                graphics.drawImage(owner.getImage(GameCanvas.IMG_ARROW_MENU), scratch[1] + optionBoxes[0][3] / 4, scratch[0] + optionBoxes[0][3] / 2, 6);
            } else
            {
                GameUtil.selectFont(5);
            }
        } else
        if(state == 3)
        {
            if(answeredRight)
            {
                if(side == correctSide)
                {
                    GameUtil.selectFont(4);
                    graphics.setColor(0x93C4);
                    graphics.fillRect(scratch[1], scratch[0], 45, optionBoxes[0][3]);
                } else
                {
                    GameUtil.selectFont(5);
                }
            } else
            if(side == correctSide && (elapsed % 1000L) < 500L)
            {
                GameUtil.selectFont(4);
                graphics.setColor(0x93C4);
                graphics.fillRect(scratch[1], scratch[0], 45, optionBoxes[0][3]);
            } else
            if(side != correctSide)
            {
                GameUtil.selectFont(4);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(scratch[1], scratch[0], 45, optionBoxes[0][3]);
            } else
            {
                // Returned in the second half of each second after a wrong answer, which hides the
                // correct option's text and makes it blink.
                return false;
            }
        }
        return true;
    }

    /**
     * Advances the screen by delta milliseconds. A pending state is applied first and its entry
     * work done; that tick does no timing, so time starts counting on the following tick.
     */
    public final void tick(long delta)
    {
        PuzzleScreen self = this;
        if(pendingState != -1)
        {
            state = pendingState;
            pendingState = -1;
            switch(state)
            {
            case 0:
                // Mode 1 starts at level 5, so its rounds use levelConfig rows 5 onward.
                if(self.mode == 1)
                    self.setLevel(5);
                else
                    self.setLevel(0);
                self.score = 0;
                self.owner.loadImage(GameCanvas.IMG_TOOLTIP);
                self.owner.loadImage(GameCanvas.IMG_DIFF_COACH);
                self.owner.loadImage(GameCanvas.IMG_DIFF_BODYPARTS);
                self.owner.loadImage(GameCanvas.IMG_DIFF_OBJETSGRIS);
                self.owner.loadImage(GameCanvas.IMG_DIFF_CHEVEUX);
                self.owner.loadImage(GameCanvas.IMG_DIFF_POMME);
                self.owner.loadImage(GameCanvas.IMG_DIFF_BOULE);
                self.owner.loadImage(GameCanvas.IMG_DIFF_TATOUAGE);
                self.owner.loadImage(GameCanvas.IMG_OBJETS);
                self.owner.loadImage(GameCanvas.IMG_TYPO_YELLOW);
                self.owner.loadImage(GameCanvas.IMG_CADRE);
                self.owner.loadImage(GameCanvas.IMG_CHRONO);
                self.owner.loadImage(GameCanvas.IMG_SCINTILLE);
                self.owner.loadImage(GameCanvas.IMG_ARROW_MENU);
                // The coach image is fetched before it is unloaded, and only that reference is
                // recoloured afterwards. Variant 0 is replaced last because variants 1 to 4 are
                // all built from the original still held in pieceImages[0].
                self.pieceImages[0] = self.owner.getImage(GameCanvas.IMG_DIFF_COACH);
                self.owner.unloadImage(GameCanvas.IMG_DIFF_COACH);
                self.pieceImages[1] = self.owner.recolor(self.pieceImages[0], paletteColors, paletteRows[1]);
                self.pieceImages[2] = self.owner.recolor(self.pieceImages[0], paletteColors, paletteRows[2]);
                self.pieceImages[3] = self.owner.recolor(self.pieceImages[0], paletteColors, paletteRows[3]);
                self.pieceImages[4] = self.owner.recolor(self.pieceImages[0], paletteColors, paletteRows[4]);
                self.pieceImages[0] = self.owner.recolor(self.pieceImages[0], paletteColors, paletteRows[0]);
                // One row per figure, each sized to pieceSlots.
                self.slotValues = new byte[3][pieceSlots.length];
                // -1 matches no random stage, so the first round always loads a backdrop and has
                // nothing to unload.
                self.stageType = -1;
                self.owner.initBounds();
                // The box is 240 wide and at most 241 high, centred in the play area; with
                // boxPos[0] always 0, piecePos[2] is (240-56)/2 = 92 and the side figures sit at x
                // 14 and 170.
                self.boxSize[0] = 240;
                self.boxSize[1] = (short)Math.min(241, self.owner.getAreaHeight());
                self.boxPos[0] = (short)((240 - self.boxSize[0]) / 2);
                self.boxPos[1] = (short)((self.owner.getAreaHeight() - self.boxSize[1]) / 2 + self.owner.getBound(0));
                // frameY centres a frame of frameHeight(6) inside the play area, which starts at
                // getBound(0).
                self.frameX = (short)((240 - self.owner.framePieces[5][2] - 9 * self.owner.framePieces[0][2]) >> 1);
                self.frameY = (short)((self.owner.getAreaHeight() - self.owner.frameHeight(6) >> 1) + self.owner.getBound(0));
                // Figures stand 9 pixels above the box bottom: for a box bottom at 300 the centre
                // top is 300-9-159 = 132 and the side tops are 123.
                self.piecePos[0] = (self.boxPos[1] + self.boxSize[1]) - 9 - baseLayout[0][4];
                self.piecePos[1] = self.piecePos[0] - 9;
                // Horizontal positions of the three pieces: centred, and 78 pixels to each side.
                // piecePos[0] and piecePos[1] are vertical tops, the side pieces sitting 9 pixels higher.
                self.piecePos[2] = self.boxPos[0] + (self.boxSize[0] - baseLayout[0][3]) / 2;
                self.piecePos[3] = self.piecePos[2] - 78;
                self.piecePos[4] = self.piecePos[2] + 78;
                GameUtil.loadPack(2);
                // Setup leads straight into the first round on the next tick.
                self.pendingState = 1;
                return;

            case 1:
                self.hudNeeded = true;
                elapsed = 0L;
                // The kind comes from a block of seven fixed by maxKind, because the modulus
                // reduces to 7: (maxKind-1)*7 + r % 7. With maxKind 2 and r = 10 this gives 7 + 3
                // = 10.
                questionKind = (byte)(((maxKind - 1) * 7) + (GameUtil.random.nextInt() & 0x7fffffff) % (maxKind * 7 - 1 - (maxKind - 1) * 7 + 1));
                // Masking the sign bit keeps nextInt non-negative, so each remainder lies in
                // 0..n-1.
                figureIndex = (byte)((GameUtil.random.nextInt() & 0x7fffffff) % 3);
                numberIndex = (byte)((GameUtil.random.nextInt() & 0x7fffffff) % 3);
                colorIndex = (byte)((GameUtil.random.nextInt() & 0x7fffffff) % 5);
                scratch[0] = 0;
                while(scratch[0] < 3) 
                {
                    // Slots are reset to -1 each round, so no value from the previous round
                    // survives.
                    scratch[1] = 1;
                    while(scratch[1] < slotValues[scratch[0]].length) 
                    {
                        slotValues[scratch[0]][scratch[1]] = -1;
                        // Slot i can only be filled when i is at or below
                        // maxSlot[difficultyIndex], and then with one chance in four; slot 0
                        // is skipped here because it holds the base colour, set after the loop.
                        if(scratch[1] <= maxSlot[self.difficultyIndex] && (GameUtil.random.nextInt() & 0x7fffffff) % 4 == 0)
                            if(pieceSlots[scratch[1]].length > 1)
                                slotValues[scratch[0]][scratch[1]] = (byte)((GameUtil.random.nextInt() & 0x7fffffff) % pieceSlots[scratch[1]].length);
                            else
                                slotValues[scratch[0]][scratch[1]] = 0;
                        scratch[1]++;
                    }
                    // The colour variant 0 to 4 is always set, so every figure has a base image.
                    slotValues[scratch[0]][0] = (byte)((GameUtil.random.nextInt() & 0x7fffffff) % 5);
                    scratch[0]++;
                }
                // A new backdrop is loaded only when the random type differs from the current one;
                // the same type keeps its images.
                scratch[2] = (GameUtil.random.nextInt() & 0x7fffffff) % 3;
                if(scratch[2] != stageType)
                {
                    if(stageType != -1)
                    {
                        scratch[0] = 0;
                        while(scratch[0] < stageImageIds[stageType].length) 
                        {
                            self.owner.unloadImage(stageImageIds[stageType][scratch[0]]);
                            scratch[0]++;
                        }
                        stageImage = null;
                    }
                    // Called after the old backdrop images are released and before the new ones
                    // load.
                    System.gc();
                    stageType = (byte)scratch[2];
                    scratch[0] = 0;
                    while(scratch[0] < stageImageIds[stageType].length) 
                    {
                        self.owner.loadImage(stageImageIds[stageType][scratch[0]]);
                        scratch[0]++;
                    }
                    switch(stageType)
                    {
                    case 0:
                        // Composites a backdrop twice the decor image's width. The decor is drawn
                        // once anchored top-right and once with transform 2 anchored top-left,
                        // both at x equal to the decor width. Panel and net are then centred on
                        // that seam at y 30 and 78.
                        self.stageImage = Image.createImage(self.owner.getImageWidth(GameCanvas.IMG_BASKET_DECOR) << 1, self.owner.getAreaHeight());
                        self.stageGraphics = self.stageImage.getGraphics();
                        GameCanvas.drawSprite(stageGraphics, self.owner.getImage(stageImageIds[stageType][0]), 0, 0, self.owner.getImageWidth(stageImageIds[stageType][0]), self.owner.getImageHeight(stageImageIds[stageType][0]), 0, self.owner.getImageWidth(GameCanvas.IMG_BASKET_DECOR), 0, 24);
                        GameCanvas.drawSprite(stageGraphics, self.owner.getImage(stageImageIds[stageType][0]), 0, 0, self.owner.getImageWidth(stageImageIds[stageType][0]), self.owner.getImageHeight(stageImageIds[stageType][0]), 2, self.owner.getImageWidth(GameCanvas.IMG_BASKET_DECOR), 0, 20);
                        self.stageGraphics.drawImage(self.owner.getImage(stageImageIds[stageType][1]), self.owner.getImageWidth(GameCanvas.IMG_BASKET_DECOR), 30, 17);
                        self.stageGraphics.drawImage(self.owner.getImage(stageImageIds[stageType][2]), self.owner.getImageWidth(GameCanvas.IMG_BASKET_DECOR), 78, 17);
                        // The three source images are unloaded once copied into stageImage, which
                        // paintStage draws instead.
                        scratch[0] = 0;
                        while(scratch[0] < stageImageIds[stageType].length) 
                        {
                            self.owner.unloadImage(stageImageIds[stageType][scratch[0]]);
                            scratch[0]++;
                        }
                        // The band fills the part of the play area below the backdrop image.
                        bandHeight = (short)(self.owner.getAreaHeight() - self.owner.getImageHeight(GameCanvas.IMG_BASKET_DECOR));
                        break;

                    case 1:
                        bandHeight = 0;
                        break;

                    case 2:
                        bandHeight = (short)(self.owner.getAreaHeight() - self.owner.getImageHeight(GameCanvas.IMG_DANCE_FLOOR));
                        break;
                    }
                }
                // whether the question chosen by questionKind holds for the generated scene
                correctSide = false;
                switch(questionKind)
                {
                case 0:
                    if(stageType == 1)
                        correctSide = true;
                    break;

                case 1:
                    if(stageType == 0)
                        correctSide = true;
                    break;

                case 2:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        // Any value above -1 counts, so this question holds when any figure shows
                        // slot 6 with either of its two choices.
                        if(slotValues[scratch[0]][6] > -1)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 3:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        // For single-choice slots, 0 means the part is present.
                        if(slotValues[scratch[0]][2] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 4:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][3] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 5:
                    if(stageType == 2)
                        correctSide = true;
                    break;

                case 6:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][5] == 1)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 7:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][7] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 8:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][4] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 9:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][1] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 10:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][7] == 1)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 11:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][12] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 12:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        if(slotValues[scratch[0]][15] == 0)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 13:
                    scratch[0] = 0;
                    while(scratch[0] < 3) 
                    {
                        // Slot 3 has two choices; question 4 tests choice 0 and question 13 choice
                        // 1.
                        if(slotValues[scratch[0]][3] == 1)
                            correctSide = true;
                        scratch[0]++;
                    }
                    break;

                case 14:
                    // Cases 14 to 20 test one random row (figureIndex) instead of any of the three
                    // rows; numberIndex and colorIndex are drawn in the same ranges the compared
                    // slots can hold.
                    if(slotValues[figureIndex][10] == numberIndex)
                        correctSide = true;
                    break;

                case 15:
                    if(slotValues[figureIndex][9] == 0 || slotValues[figureIndex][14] == 0)
                        correctSide = true;
                    break;

                case 16:
                    if(slotValues[figureIndex][3] == 1)
                        correctSide = true;
                    break;

                case 17:
                    if(slotValues[figureIndex][18] == 0)
                        correctSide = true;
                    break;

                case 18:
                    if(slotValues[figureIndex][0] == colorIndex)
                        correctSide = true;
                    break;

                case 19:
                    if(slotValues[figureIndex][16] == 0 || slotValues[figureIndex][17] == 0)
                        correctSide = true;
                    break;

                case 20:
                    if(slotValues[figureIndex][5] == 0)
                        correctSide = true;
                    break;
                }
                // Starts the looping cue because state is 1 here.
                startAudioCue();
                return;

            // Entering the question: first option selected, sounds stopped, menu and HUD
            // repainted.
            case 2:
                hudNeeded = true;
                redrawNeeded = true;
                selectedSide = true;
                elapsed = 0L;
                cancelSounds();
                return;

            // Banner entry plays a sound and repaints the bar; tick then waits for advanceBanner.
            case 4:
                GameUtil.playSound(32771, 1);
                infoNeeded = true;
                return;

            // The score is at most 5 * 20 = 100, so the byte cast keeps it.
            case 5:
                owner.record(16, (byte)score, mode);
                cancelSounds();
                GameCanvas.playMenuMusic();
                break;
            }
            return;
        }
        // Reached only when no state change was pending this tick.
        if(cuePending && GameUtil.currentScreen != 28)
        {
            startAudioCue();
            cuePending = false;
        }
        switch(state)
        {
        case 1:
            elapsed += delta;
            // When time runs out the question follows; nothing else ends the view early.
            if(elapsed >= timeLimit)
            {
                pendingState = 2;
            }
            return;

        case 3:
            // State 3 has no entry work; elapsed is still 0 from entering state 2, because tick
            // does not advance it in state 2.
            elapsed += delta;
            if(elapsed >= 4000L)
            {
                // The session ends after level 4 in mode 0 or level 9 in mode 1; otherwise the
                // banner comes before the next level.
                if(level + 1 == 5 || level + 1 == 10)
                {
                    pendingState = 5;
                } else
                {
                    pendingState = 4;
                }
            }
            return;

        case 4:
            if(owner.advanceBanner(delta))
            {
                // configLevel only advances on a right answer, so difficulty stays the same after a
                // miss while level still moves on.
                if(answeredRight)
                    configLevel++;
                // setLevel stores the new level and reloads timing from configLevel; pendingState
                // 1 then builds the next round.
                setLevel(++level);
                pendingState = 1;
            }
            return;

        case 5:
            owner.advanceCoach(delta);
            break;
        }
    }

    /**
     * Reacts only to the pause key and to keys in states 2 and 5, and leaves every state change to
     * tick through pendingState.
     */
    public final void keyPressed(int key)
    {
        // This key pauses the game from any state except the result screen; cuePending restarts
        // the looping cue once GameUtil leaves state 28.
        if(key == 8192 && state != 5)
        {
            cancelSounds();
            GameUtil.showPauseMenu();
            owner.dirty = true;
            cuePending = true;
        }
        // The state switch still runs after a pause, but the pause key matches no case below.
        switch(state)
        {
        case 2:
            switch(key)
            {
            case 32: // ' '
            case 16384: 
                PuzzleScreen self = this;
                // Judging compares the selection with correctSide; a right answer adds 20 points
                // and arms the sparkle.
                if(correctSide == selectedSide)
                {
                    self.answeredRight = true;
                    GameUtil.playSound(32769, 1);
                    self.score += 20;
                    self.showSparkle = true;
                } else
                {
                    GameUtil.play(32770);
                    self.answeredRight = false;
                }
                self.pendingState = 3;
                break;

            // Any of these codes flips the selection, as there are only two options.
            case 16:
            case 64: // '@'
            case 32768:
            case 65536:
                selectedSide = !selectedSide;
                redrawNeeded = true;
                break;
            }
            return;

        case 5:
            // On the result screen, keys go to the owner with the final score and mode.
            owner.onKeyPress(key, score, 1, mode);
            break;
        }
    }

    /**
     * In mode 0 the first call fixes configLevel at 0, so four right answers raise it to 4 and the
     * last round uses 4000 ms and kinds 7 to 13.
     */
    private void setLevel(int level)
    {
        this.level = level;
        if(configLevel == -1)
            configLevel = this.level;
        // Timing and difficulty come from configLevel, not level, so they follow the count of right
        // answers; configLevel is fixed on the first call and must stay within 0..9 of levelConfig.
        timeLimit = (short)(levelConfig[configLevel][0] * 1000);
        difficultyIndex = (short)levelConfig[configLevel][1];
        maxKind = (short)levelConfig[configLevel][2];
    }

    /**
     * Drops the arrays and images built during setup and unloads the shared images and pack 2.
     * Afterwards paint, tick and keyPressed must not be called, since the arrays they use are
     * null.
     */
    public final void releaseResources()
    {
        scratch = null;
        currentLayout = null;
        boxPos = null;
        boxSize = null;
        piecePos = null;
        slotValues = null;
        owner.unloadImage(GameCanvas.IMG_TOOLTIP);
        owner.unloadImage(GameCanvas.IMG_DIFF_BODYPARTS);
        owner.unloadImage(GameCanvas.IMG_DIFF_OBJETSGRIS);
        owner.unloadImage(GameCanvas.IMG_DIFF_CHEVEUX);
        owner.unloadImage(GameCanvas.IMG_DIFF_POMME);
        owner.unloadImage(GameCanvas.IMG_DIFF_BOULE);
        owner.unloadImage(GameCanvas.IMG_DIFF_TATOUAGE);
        owner.unloadImage(GameCanvas.IMG_OBJETS);
        owner.unloadImage(GameCanvas.IMG_TYPO_YELLOW);
        owner.unloadImage(GameCanvas.IMG_BASKET_DECOR);
        owner.unloadImage(GameCanvas.IMG_BASKET_PANNEAU);
        owner.unloadImage(GameCanvas.IMG_TENNIS_DECOR);
        owner.unloadImage(GameCanvas.IMG_DANCE_FLOOR);
        owner.unloadImage(GameCanvas.IMG_CADRE);
        owner.unloadImage(GameCanvas.IMG_CHRONO);
        owner.unloadImage(GameCanvas.IMG_SCINTILLE);
        owner.unloadImage(GameCanvas.IMG_ARROW_MENU);
        GameUtil.unloadPack(2);
        pieceImages[0] = null;
        pieceImages[1] = null;
        pieceImages[2] = null;
        pieceImages[3] = null;
        pieceImages[4] = null;
        pieceImages = null;
    }

    /**
     * Plays the looping cue only in state 1, so a restart requested after a pause does nothing in
     * other states.
     */
    private void startAudioCue()
    {
        switch(state)
        {
        case 1:
            GameUtil.playSound(32773, -1);
            break;
        }
    }

    /**
     * Calls stopIfCurrent for the looping cue and for each one-shot sound id this screen starts.
     */
    private static void cancelSounds()
    {
        GameUtil.stopIfCurrent(32773);
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }


}
