import javax.microedition.lcdui.Graphics;

/**
 * Exercise type 13, the order game: cells of a 3x3 grid light up one after another, and the player
 * repeats the order with the keys 1 to 9, laid out like the grid. 5 rounds; each round shows one cell
 * more. Recorded as exercise 13.
 */
public final class OrderGame {

    // cells shown in the first round, and how long each stays lit, per series
    private static final int[][] SERIES = { { 3, 800 }, { 4, 600 } };

    private static final int ROUNDS = 5;

    private GameCanvas view;

    // 0 deal, 1 round banner, 2 show the order, 3 repeat it, 4 right or wrong, 5 result
    private int state = 0;

    private int difficulty;
    private int round = 0;
    private int score = 0;
    private int answered = 0;
    private int total = 0;

    private long timer = 0;

    private int[][] cells;
    private int[] order;
    // cells shown so far while showing, cells repeated so far while repeating
    private int position;
    private boolean right;

    public OrderGame(GameCanvas view, int series) {
        this.view = view;
        difficulty = series;
        GameUtil.stopSound();
    }

    public final void update(long dt) {
        timer += dt;
        switch (state) {
            case 0:
                cells = view.layoutCells(3, 3, 2);
                // Series 0 shows 3, 4, 5, 6 and 7 cells over the five rounds, 25 in all; series 1
                // shows 4 to 8, 30 in all.
                order = new int[SERIES[difficulty][0] + round];
                for (int i = 0; i < order.length; i++) {
                    // Cells may repeat, even one after another.
                    order[i] = (GameUtil.random.nextInt() & 0x7FFFFFFF) % cells.length;
                }
                // Counts every cell shown, including those never asked after a wrong key, so a
                // miss lowers the score by the rest of its round.
                total += order.length;
                view.initBounds();
                position = 0;
                state = 1;
                break;
            case 1:
                if (view.advanceBanner(dt)) {
                    timer = 0;
                    state = 2;
                }
                break;
            case 2:
                if (timer > SERIES[difficulty][1]) {
                    timer = 0;
                    if (++position == order.length) {
                        position = 0;
                        state = 3;
                    }
                }
                break;
            case 4:
                if (timer > 1000) {
                    // The round is counted before the check, so the fifth round ends at ROUNDS.
                    if (++round < ROUNDS) {
                        GameUtil.playSound(32771, 1);
                        state = 0;
                    } else {
                        // every cell repeated in place counts: 25 of 25 give 100
                        score = answered * 100 / total;
                        // The score lies from 0 to 100, so the byte cast keeps it.
                        view.record(13, (byte) score, difficulty);
                        stop();
                        GameCanvas.playMenuMusic();
                        state = 5;
                    }
                }
                break;
            case 5:
                view.advanceCoach(dt);
                break;
            default:
                break;
        }
    }

    public final void handleKey(int key) {
        // The back key pauses, except on the result screen, where every key goes to onKeyPress.
        if (key == 8192 && state != 5) {
            stop();
            GameUtil.showPauseMenu();
            return;
        }
        if (state == 5) {
            view.onKeyPress(key, score, 1, difficulty);
        } else if (state == 3) {
            // keys 1 to 9 are the bits 2 to 512
            for (int cell = 0; cell < cells.length; cell++) {
                if (key == 2 << cell) {
                    right = order[position] == cell;
                    if (right) {
                        answered++;
                        GameUtil.play(32769);
                        view.spawnParticles(cells[cell][0] - 22, cells[cell][1] - 22, 45, 45, true);
                    } else {
                        GameUtil.play(32770);
                    }
                    // A wrong key ends the round at once; position stays on the cell that was due,
                    // so paint can light it.
                    if (!right || ++position == order.length) {
                        timer = 0;
                        state = 4;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (state == 0) {
            return;
        }
        if (state == 5) {
            view.drawResult(g, score);
            return;
        }
        view.drawFloor(g);
        if (state == 1) {
            view.drawBanner(g, round + 1);
        } else {
            for (int cell = 0; cell < cells.length; cell++) {
                // the cell being shown lights up, dark for the last 200 ms of its step so that a
                // repeated cell shows twice; a wrong key shows the cell that was due
                boolean lit = state == 2 && order[position] == cell && timer < SERIES[difficulty][1] - 200
                        || state == 4 && !right && order[position] == cell;
                view.drawTile(g, lit ? 4 : 2, cells[cell][0], cells[cell][1]);
            }
        }
        GameCanvas.clipFull(g);
        view.drawSoftKeys(g, false, true, -1, 4, true);
        view.drawHeader(g, String.valueOf(round + 1) + "/" + ROUNDS, 175, state == 3);
    }

    public final void release() {
        stop();
        cells = null;
        order = null;
    }

    /**
     * Stops the sounds this exercise plays.
     */
    private static void stop() {
        GameUtil.stopIfCurrent(32769);
        GameUtil.stopIfCurrent(32770);
        GameUtil.stopIfCurrent(32771);
    }
}
