import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The exercises of the third family (category 2) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily3Test extends PracticeBase {

    // the key for each symbol kind of type 2: digits 0-9, then right, up, down, left, * and #
    private static final int[] SYMBOL_KEYS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', Phone.RIGHT, Phone.UP,
            Phone.DOWN, Phone.LEFT, '*', '#' };

    /** Type 2: the newest symbol is sprites[2][selected]; its key answers it. */
    private static void pressSymbol(Object board, boolean right) throws Exception {
        // Waits up to 20 s for a symbol to be asked; this call then answers exactly one.
        Phone.waitFor(() -> Play.value(board, "state") == 2, 20000);
        int kind = ((int[][]) Phone.get(board, "sprites"))[2][Play.value(board, "selected")];
        // A wrong answer takes the key of the next kind, wrapping at 16, so kind 15 ('#') is
        // answered with '0'.
        Phone.press(SYMBOL_KEYS[right ? kind : (kind + 1) % SYMBOL_KEYS.length]);
        // Waiting for state 2 to end keeps the next call from answering the same symbol again.
        Phone.waitFor(() -> Play.value(board, "state") != 2, 3000);
    }

    @Test
    public void symbolKeys() throws Exception {
        playsToRecordedResult(2, "keypadExercise", "result", board -> pressSymbol(board, true),
                board -> pressSymbol(board, false));
    }

    /**
     * Type 3: obstacles and bonuses fall in the lanes fallers[7] (fallers[6] is 1 for a bonus,
     * fallers[8] 1 once judged); one within 38 px of the skier (player[0]) when it reaches him hits
     * him. The skier keeps to the spot farthest from the next obstacles, never crossing one about to
     * pass (stage 0); a round without a hit gives one point per obstacle and 4 more, besides a point
     * per bonus taken on the way (each starts a jump).
     * Obstacles in every lane at once leave no way past, so a round with a hit is followed by the
     * next, up to the fourth; the fifth and last is left to the play to the end.
     */
    private static void dodgeRound(Object scene) throws Exception {
        // At most four rounds are tried; each round with a hit moves on to the next.
        for (int tries = 0; tries < 4; tries++) {
            Phone.waitFor(() -> Play.value(scene, "idx") == 3, 20000);
            int round = Play.value(scene, "round");
            int score = Play.value(scene, "score");
            int obstacles = Play.value(scene, "dodgeCount");
            int bonuses = 0;
            boolean jumping = false;
            boolean hit = false;
            // Steers on every pass until the round number changes.
            while (Play.value(scene, "round") == round) {
                int[][] fallers = (int[][]) Phone.get(scene, "fallers");
                int x = ((int[]) Phone.get(scene, "player"))[0];
                int best = x;
                int bestDanger = Integer.MAX_VALUE;
                // Danger starts at the distance from the skier, so the nearest of equally safe
                // spots wins, and ties go to the lower spot.
                for (int spot = 27; spot <= 213; spot++) {
                    int danger = Math.abs(spot - x);
                    for (int i = 0; i < fallers[0].length; i++) {
                        int lane = fallers[7][i];
                        // An obstacle at stage 0 in a lane strictly between the skier and the spot
                        // counts as on the spot, so the skier never crosses it.
                        int off = fallers[2][i] == 0 && lane > Math.min(x, spot) && lane < Math.max(x, spot) ? 0
                                : Math.abs(spot - lane);
                        // Only unjudged obstacles up to stage 4 count, within 44 px, which is 6 px
                        // more than the 38 px hit range.
                        if (fallers[6][i] == 0 && fallers[8][i] != 1 && fallers[2][i] <= 4 && off < 44) {
                            // Each 1000 outweighs any distance (at most 186), so fewer threats
                            // always wins; a negative fallers[1] adds nothing.
                            danger += 1000 + 10 * Math.max(fallers[1][i], 0);
                        }
                    }
                    if (danger < bestDanger) {
                        bestDanger = danger;
                        best = spot;
                    }
                }
                Play.steerTo(x, best, 6);
                boolean jump = Play.flag(scene, "jumping");
                // A jump is counted once, when it starts, as one bonus taken.
                if (jump && !jumping) {
                    bonuses++;
                }
                jumping = jump;
                // Once a hit is seen, the whole round counts as hit.
                hit |= Play.flag(scene, "playerHit");
                Thread.sleep(10);
            }
            // Lets go of the steering so it does not carry into the next round.
            Play.steer(0);
            if (!hit) {
                // For example, score 10 with 6 obstacles and 1 bonus must give 21.
                assertEquals("no hit: a point per obstacle, 4 more and one per bonus", score + obstacles + 4 + bonuses,
                        Play.value(scene, "score"));
                return;
            }
        }
        fail("four rounds in a row with a hit");
    }

    @Test
    public void dodge() throws Exception {
        playsToRecordedResult(3, "exercise3", "score", scene -> dodgeRound(scene), null);
    }

    /**
     * Type 12: two numbers (guesses, the one in selected changes with right/left, 5 goes to the
     * other), the left soft key hands them in; the right ones are targetA - 1 and targetB - 1. Wrong
     * answers 5 off each score nothing.
     */
    private static void countHops(Object screen, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(screen, "state") == 2, 60000);
        int[] answer = { Play.value(screen, "targetA") - 1, Play.value(screen, "targetB") - 1 };
        for (int n = 0; n < 2; n++) {
            // 5 switches the selection to the other number, so it is pressed only when n is not
            // already selected.
            if (Play.value(screen, "selected") != n) {
                Phone.press('5');
            }
            // For example, targetA 8 is answered with 7, or with 12 when wrong.
            int wanted = answer[n] + (right ? 0 : 5);
            // Guesses are read again after every press, so the loop stops exactly on the wanted
            // value; it has no time limit.
            while (((int[]) Phone.get(screen, "guesses"))[n] != wanted) {
                Phone.press(((int[]) Phone.get(screen, "guesses"))[n] < wanted ? Phone.RIGHT : Phone.LEFT);
            }
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Play.value(screen, "state") != 2, 3000);
    }

    @Test
    public void countTheHops() throws Exception {
        playsToRecordedResult(12, "exercise12", "score", screen -> countHops(screen, true),
                screen -> countHops(screen, false));
    }

    /**
     * Type 18: a 3x3 grid (cellData[c][4] 1 for the cells to find), the cursor moves with the arrows
     * and wraps, 5 marks; the round is judged once as many cells are marked as there are to find.
     */
    private static void markLetters(Object grid, boolean right) throws Exception {
        // Waits until the cells are revealed and no change of state is pending.
        Phone.waitFor(() -> Play.value(grid, "state") == 1 && Play.value(grid, "nextState") == -1
                && Play.flag(grid, "revealed"), 30000);
        int[][] cells = (int[][]) Phone.get(grid, "cellData");
        int marks = Play.value(grid, "glyphsToSelect");
        // Stops after glyphsToSelect marks, the count that makes the game judge the round.
        for (int c = 0; c < 9 && marks > 0; c++) {
            if ((cells[c][4] == 1) == right) {
                int cell = c;
                // The cursor wraps, so the row is reached by moving down and then the column by
                // moving right.
                Phone.pressUntil(Phone.DOWN, () -> Play.value(grid, "cursor") / 3 == cell / 3, 10000);
                Phone.pressUntil(Phone.RIGHT, () -> Play.value(grid, "cursor") == cell, 10000);
                Phone.press('5');
                marks--;
            }
        }
        Phone.waitFor(() -> Play.value(grid, "state") != 1, 3000);
    }

    @Test
    public void findTheLetters() throws Exception {
        playsToRecordedResult(18, "exercise18", "regScore", grid -> markLetters(grid, true), grid -> markLetters(grid, false));
    }

    /** Type 19: once the cups are numbered 1-3 (smcCups[i][0]), the key of the cup over the target. */
    private static void pickCup(Object board, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(board, "smcGameState") == 3 && Play.value(board, "smcNextState") == -1
                && Play.flag(board, "smcAwaitingAnswer"), 30000);
        short[][] cups = (short[][]) Phone.get(board, "smcCups");
        int target = Play.value(board, "smcTarget");
        int cup = 0;
        // If no cup holds the target, this runs past the array and throws.
        while (cups[cup][7] != target) {
            cup++;
        }
        // A wrong answer takes the next number, wrapping 3 to 1.
        Phone.press(Play.digit(right ? cups[cup][0] : cups[cup][0] % 3 + 1));
        Phone.waitFor(() -> Play.value(board, "smcGameState") != 3, 5000);
    }

    @Test
    public void followTheCups() throws Exception {
        playsToRecordedResult(19, "exercise19", "smcScore", board -> pickCup(board, true), board -> pickCup(board, false));
    }
}
