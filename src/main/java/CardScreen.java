import javax.microedition.lcdui.Graphics;

/**
 * Exercise type 1: cards marked with letters lie on a 3x3 grid. They are shown for three seconds and
 * turned over, then one letter is shown and the player presses the key (1 to 9, laid out like the grid)
 * of the card that had it. 10 rounds, 10 points for each right answer. GameUtil's run() and
 * handleKeyPress drive the states inline; this class holds them and draws them.
 */
public final class CardScreen {

    // per level row: cards dealt (of 9), wait in ms before the letter to find is shown, flip steps.
    // Series 1 uses rows 10 to 19.
    private static final int[][] LEVELS = { { 3, 500, 4 }, { 3, 1000, 4 }, { 4, 1000, 4 }, { 4, 1500, 4 },
            { 5, 1500, 4 }, { 5, 2000, 4 }, { 6, 2000, 4 }, { 6, 2500, 4 }, { 7, 2500, 4 }, { 7, 3000, 4 },
            { 5, 1000, 3 }, { 5, 1500, 3 }, { 6, 1500, 3 }, { 6, 2000, 3 }, { 7, 2000, 3 }, { 7, 2500, 3 },
            { 8, 2500, 3 }, { 8, 3000, 3 }, { 9, 3000, 3 }, { 9, 3500, 3 } };

    GameCanvas canvas;

    // 0 deal, 1 round banner, 2 cards shown, 3 banner, 4 cards turned, 5 answer, 6 reveal, 7 result,
    // 8 next-round banner
    int state = 0;
    int nextState = -1;

    int difficulty;
    int level = 0;
    int round = 0;
    int score = 0;

    long timer = 0;
    long letterDelay;

    // per card: x, y, fade frame, status (0 shown, 1 gone, 2 fading, 3 blinked off), letter
    int[][] cards;

    int correctIndex;
    // the card picked with keys 1 to 9, and whether a pick waits for the next tick
    int choice;
    boolean answered = false;

    boolean answeredRight = false;
    boolean showCorrect = false;
    boolean revealing = false;
    boolean fading = false;
    boolean blinking = false;
    int blinkCount;
    int flipStep;
    int flipSteps;

    // set by the back key, so the round is dealt again once the pause menu is left
    boolean aborted = false;

    public CardScreen(GameCanvas canvas, int series) {
        this.canvas = canvas;
        difficulty = series;
        GameUtil.stopSound();
    }

    /**
     * Deals the cards of level row {@code row} on the 3x3 grid with distinct letters and picks the card
     * to find.
     */
    final void setup(int row) {
        cards = canvas.layoutCells(3, 3, 5);
        letterDelay = LEVELS[row][1];
        flipSteps = LEVELS[row][2];
        // Every cell starts as gone, so cells not dealt stay hidden and the loop below can tell
        // free cells from dealt ones.
        for (int i = 0; i < cards.length; i++) {
            cards[i][3] = 1;
        }
        // Taken as a deal number from 0 to count - 1, so the card dealt in that turn becomes the
        // one to find; the mask keeps the remainder non-negative.
        int target = (GameUtil.random.nextInt() & 0x7FFFFFFF) % LEVELS[row][0];
        for (int n = 0; n < LEVELS[row][0]; n++) {
            int i;
            // Draws again until it hits a cell not dealt yet; this ends only while the grid has at
            // least as many cells as the row deals, up to 9.
            do {
                i = (GameUtil.random.nextInt() & 0x7FFFFFFF) % cards.length;
            } while (cards[i][3] == 0);
            cards[i][3] = 0;
            // Letters follow the deal order, so they are distinct: a row dealing 5 cards uses A to
            // E.
            cards[i][4] = n;
            if (n == target) {
                correctIndex = i;
            }
        }
        choice = 0;
    }

    /**
     * Prepares the state just entered.
     */
    final void enterState() {
        // Zeroed on every entry, so each state's wait counts from the moment it was entered.
        timer = 0;
        switch (state) {
            case 5:
                // Cleared so the answer state waits for a pick made after it began.
                answered = false;
                break;
            case 6:
                flipStep = 0;
                blinkCount = 0;
                break;
            case 8:
                // Cleared so the next reveal does not start with the hit frame.
                showCorrect = false;
                break;
            default:
                break;
        }
    }

    /**
     * Deals the round again after the exercise was left for the pause menu.
     */
    final void reset() {
        nextState = 0;
    }

    /**
     * Stops the three sounds this exercise plays.
     */
    static void stop() {
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }

    public final void paint(Graphics g) {
        if (state == 0) {
            return;
        }
        if (state == 7) {
            canvas.drawResult(g, score);
            return;
        }
        canvas.drawFloor(g);
        if (state == 1 || state == 3 || state == 8) {
            canvas.drawBanner(g, round + 1);
        } else {
            for (int i = 0; i < cards.length; i++) {
                drawCard(g, i);
            }
            if (state == 5) {
                // the letter to find, above the grid
                canvas.drawTile(g, 4, 120, canvas.getBound(0) + 26);
                GameUtil.selectFont(4);
                GameUtil.drawString(g, letter(correctIndex), 120, canvas.getBound(0) + 26, 3);
                GameCanvas.clipFull(g);
            }
        }
        GameCanvas.clipFull(g);
        canvas.drawSoftKeys(g, false, true, -1, 4, true);
        // Reads "3/10" in the third round.
        canvas.drawHeader(g, String.valueOf(round + 1) + "/" + 10, 151, state == 5);
    }

    private void drawCard(Graphics g, int i) {
        int x = cards[i][0];
        int y = cards[i][1];
        if (cards[i][3] == 1 || cards[i][3] == 3) {
            return;
        }
        // && binds before ||: face up in state 2, or in state 6 while not revealing.
        if (state == 2 || state == 6 && !revealing) {
            if (cards[i][3] == 2) {
                // fading out: the card narrows over frames 1 to 3
                canvas.drawBar(g, 3, x, y, 13 * cards[i][2]);
                return;
            }
            canvas.drawTile(g, 3, x, y);
            GameUtil.selectFont(4);
            GameUtil.drawString(g, letter(i), x, y, 3);
            // the glyphs leave a clip of their own
            GameCanvas.clipFull(g);
            if (state == 6 && (i == correctIndex || i == choice)) {
                g.drawImage(canvas.getImage(i == correctIndex && showCorrect ? GameCanvas.IMG_CADRE_HIT : GameCanvas.IMG_CADRE_MISS), x, y, 3);
            }
        } else if (state == 6) {
            // turning face up, one step per tick
            canvas.drawBar(g, 2, x, y, 40 - 40 * flipStep / flipSteps);
        } else {
            canvas.drawTile(g, 2, x, y);
        }
    }

    private String letter(int i) {
        // The card's letter offset from 'A': 2 gives "C".
        return String.valueOf((char) ('A' + cards[i][4]));
    }
}
