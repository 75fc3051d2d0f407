import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The exercises of the second family (category 1) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily2Test extends PracticeBase {

    /**
     * Type 4: flags fall in the lanes drops[7]; catchInfo[0] marks those to catch, catchInfo[1] is 2
     * until a flag is judged. The skier (player[0]) catches a flag within 30 px of its lane. With
     * {@code catching} the skier follows the next flag to catch and the round gives 20; without it
     * the skier keeps between two lanes, misses them all and the round gives nothing.
     */
    private static void skiRound(Object scene, boolean catching) throws Exception {
        // series 1 shows the flags' path (idx 1) until 5 is pressed
        Phone.waitFor(() -> Play.value(scene, "idx") == 1 || Play.value(scene, "idx") == 3, 20000);
        // In series 0 idx may already be 3, so pressUntil presses nothing.
        Phone.pressUntil('5', () -> Play.value(scene, "idx") != 1, 30000);
        Phone.waitFor(() -> Play.value(scene, "idx") == 3, 10000);
        int round = Play.value(scene, "round");
        int score = Play.value(scene, "score");
        // Steers for the whole round, re-reading positions every 10 ms.
        while (Play.value(scene, "round") == round) {
            int[][] drops = (int[][]) Phone.get(scene, "drops");
            int[][] info = (int[][]) Phone.get(scene, "catchInfo");
            // 80 is where the skier waits when not catching.
            int target = 80;
            int lowest = -1;
            for (int i = 0; catching && i < drops[0].length; i++) {
                // Among flags to catch that are not judged yet and have drops[2] at most 4, the
                // one with the largest drops[1] is followed.
                if (info[0][i] == 1 && info[1][i] == 2 && drops[2][i] <= 4 && drops[1][i] > lowest) {
                    lowest = drops[1][i];
                    target = drops[7][i];
                }
            }
            // A dead zone of 8 px keeps the skier well inside the 30 px catch range.
            Play.steerTo(((int[]) Phone.get(scene, "player"))[0], target, 8);
            Thread.sleep(10);
        }
        // The key is released so it is not held into the next round.
        Play.steer(0);
        assertEquals("the round's score", score + (catching ? 20 : 0), Play.value(scene, "score"));
    }

    @Test
    public void catchTheFlags() throws Exception {
        playsToRecordedResult(4, "exercise3", "score", scene -> skiRound(scene, true), scene -> skiRound(scene, false));
    }

    /**
     * Type 7: cards[i] = {x, y, _, face, faceDown, ...}, face -1 for an empty slot, on a rows x rows
     * grid; the cursor (cursorRow, cursorCol) moves with the arrows and wraps, passing over empty
     * slots. Turns two cards with the same face (right) or with different faces (wrong).
     */
    private static void turnPair(Object game, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(game, "state") == 1 && Play.flag(game, "canFlip") && !Play.flag(game, "busy")
                && !Play.flag(game, "ending"), 20000);
        int[][] cards = (int[][]) Phone.get(game, "cards");
        int first = -1;
        int second = -1;
        // The search stops at the first pair found. Both cards must be real (face not -1) and face
        // down (faceDown 1).
        for (int i = 0; i < cards.length && second == -1; i++) {
            for (int j = i + 1; j < cards.length && second == -1; j++) {
                if (cards[i][3] != -1 && cards[j][3] != -1 && cards[i][4] == 1 && cards[j][4] == 1
                        && (cards[i][3] == cards[j][3]) == right) {
                    first = i;
                    second = j;
                }
            }
        }
        // Read before turning, since a wrong pair must cost exactly one attempt.
        int attempts = Play.value(game, "attemptsLeft");
        for (int card : new int[] { first, second }) {
            int rows = Play.value(game, "rows");
            // The cell index is cursorRow * rows + cursorCol: rows 4, row 2, column 1 gives 9.
            while (Play.value(game, "cursorRow") * rows + Play.value(game, "cursorCol") != card) {
                // One arrow at a time; the way is worked out again from wherever the cursor ends
                // up.
                Phone.press(firstMove(cards, rows, Play.value(game, "cursorRow") * rows + Play.value(game, "cursorCol"), card));
            }
            // Waits until the game is no longer busy, so the 5 is not lost.
            Phone.waitFor(() -> !Play.flag(game, "busy"), 3000);
            Phone.press('5');
            // After the second card the game may turn canFlip off instead of clearing busy.
            Phone.waitFor(() -> !Play.flag(game, "busy") || !Play.flag(game, "canFlip"), 3000);
        }
        if (!right) {
            Phone.waitFor(() -> Play.value(game, "attemptsLeft") == attempts - 1, 3000);
        }
    }

    /** The first arrow of a shortest way from one card to another, as the cursor moves over the grid. */
    private static int firstMove(int[][] cards, int rows, int from, int to) {
        int[] keys = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
        // A breadth-first search over the grid: first[i] is the first arrow of a shortest way to
        // i, and -1 means not reached yet.
        int[] first = new int[cards.length];
        java.util.Arrays.fill(first, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(from);
        first[from] = 0;
        while (!queue.isEmpty()) {
            int at = queue.poll();
            for (int k = 0; k < 4; k++) {
                int next = at;
                // Repeats the step while it lands on an empty slot, as the cursor passes over
                // them; it wraps at each edge.
                do {
                    int r = next / rows;
                    int c = next % rows;
                    r = k == 0 ? (r + rows - 1) % rows : k == 1 ? (r + 1) % rows : r;
                    c = k == 2 ? (c + rows - 1) % rows : k == 3 ? (c + 1) % rows : c;
                    next = r * rows + c;
                } while (cards[next][3] == -1);
                if (first[next] == -1) {
                    // A neighbour of the start takes its own arrow; farther cells inherit the
                    // arrow of the cell they were reached from.
                    first[next] = at == from ? keys[k] : first[at];
                    queue.add(next);
                }
            }
        }
        return first[to];
    }

    @Test
    public void pairs() throws Exception {
        playsToRecordedResult(7, "exercise7", "score", game -> turnPair(game, true), game -> turnPair(game, false));
    }

    /** Type 13: repeat the lit order (cells 0-8 = keys 1-9) while the game waits in state 3. */
    private static void repeatOrder(Object game, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(game, "state") == 3, 30000);
        int[] order = (int[]) Phone.get(game, "order");
        if (right) {
            for (int cell : order) {
                Phone.press(Play.digit(1 + cell));
            }
        } else {
            // Wrong is the first cell plus one, wrapping at 9.
            Phone.press(Play.digit(1 + (order[0] + 1) % 9));
        }
        Phone.waitFor(() -> Play.value(game, "state") != 3, 3000);
    }

    @Test
    public void order() throws Exception {
        // Points are counted in answered here, while the score that is recorded is in score.
        playsToRecordedResult(13, "exercise13", "answered", "score", game -> repeatOrder(game, true),
                game -> repeatOrder(game, false));
    }

    /** Type 16: Yes (selectedSide true) or No; 6 switches, 5 answers; correctSide is the answer. */
    private static void answer(Object puzzle, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(puzzle, "state") == 2 && Play.value(puzzle, "pendingState") == -1, 30000);
        // When right the side is correctSide, when wrong the other one.
        boolean answer = Play.flag(puzzle, "correctSide") == right;
        Phone.pressUntil('6', () -> Play.flag(puzzle, "selectedSide") == answer, 10000);
        Phone.press('5');
        Phone.waitFor(() -> Play.value(puzzle, "state") != 2, 3000);
    }

    @Test
    public void watchAndAnswer() throws Exception {
        playsToRecordedResult(16, "exercise16", "score", puzzle -> answer(puzzle, true), puzzle -> answer(puzzle, false));
    }

    /**
     * Type 17: the blanked cells (cellAnswers -1) are filled in turn; right/left pick the symbol
     * (selectedIndex), 5 places it. The symbol that was there is cellPositions[cell][2].
     */
    private static void refill(Object grid, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(grid, "state") == 2 && Play.value(grid, "nextState") == -1, 30000);
        int[] answers = (int[]) Phone.get(grid, "cellAnswers");
        int[][] cells = (int[][]) Phone.get(grid, "cellPositions");
        int symbols = Play.value(grid, "symbolCount");
        for (int cell = 0; cell < answers.length; cell++) {
            if (answers[cell] == -1) {
                // The wrong symbol is the next one, wrapping at symbolCount: symbol 3 of 4 gives
                // 0.
                int symbol = (cells[cell][2] + (right ? 0 : 1)) % symbols;
                Phone.pressUntil(Phone.RIGHT, () -> Play.value(grid, "selectedIndex") == symbol, 10000);
                Phone.press('5');
            }
        }
        // Any state past 2 means the filled grid was judged.
        Phone.waitFor(() -> Play.value(grid, "state") > 2, 3000);
    }

    @Test
    public void refillTheGrid() throws Exception {
        playsToRecordedResult(17, "exercise17", "score", grid -> refill(grid, true), grid -> refill(grid, false));
    }
}
