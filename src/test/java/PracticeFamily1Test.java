import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The exercises of the first family (category 0) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily1Test extends PracticeBase {

    /** Type 1: the cards are laid out like the keys 1 to 9; the round waits in state 5 for a key. */
    private static void pickCard(Object cards, boolean right) throws Exception {
        // nextState -1 means no change of state is pending, so the round really waits for a key.
        Phone.waitFor(() -> Play.value(cards, "state") == 5 && Play.value(cards, "nextState") == -1
                && !Play.flag(cards, "answered"), 20000);
        int card = Play.value(cards, "correctIndex");
        // The wrong card is the next one, wrapping at 9: correctIndex 8 gives '9' when right and
        // '1' when wrong.
        Phone.press(Play.digit(1 + (right ? card : (card + 1) % 9)));
        Phone.waitFor(() -> Play.value(cards, "state") != 5, 5000);
    }

    @Test
    public void cardPick() throws Exception {
        playsToRecordedResult(1, "gridExercise", "score", cards -> pickCard(cards, true), cards -> pickCard(cards, false));
    }

    /** Type 6: cards 1 to cardCount, the right one at correctIndex. */
    private static void pickPiece(Object game, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(game, "currentState") == 2 && Play.value(game, "pendingState") == -1, 20000);
        int card = Play.value(game, "correctIndex");
        // Same as in pickCard, but wrapping at cardCount instead of 9.
        Phone.press(Play.digit(1 + (right ? card : (card + 1) % Play.value(game, "cardCount"))));
        Phone.waitFor(() -> Play.value(game, "currentState") != 2, 5000);
    }

    @Test
    public void matchTheCentre() throws Exception {
        playsToRecordedResult(6, "exercise6", "score", game -> pickPiece(game, true), game -> pickPiece(game, false));
    }

    /**
     * Type 10: the numbered places are order[0..slotCount-1]; the changed one is change[0]. The
     * first stages number three places, so there key 4 is no answer and the round waits on.
     */
    private static void pickChange(Object scene, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(scene, "state") == 2 && Play.value(scene, "nextState") == -1, 20000);
        int[] order = (int[]) Phone.get(scene, "order");
        int slots = Play.value(scene, "slotCount");
        if (!right) {
            // The wrong answer is only tried in a first stage, where three places leave key 4
            // unused.
            assertEquals(3, slots);
            Phone.press('4');
            // An unused key must start no change of state.
            assertEquals("key 4 names no place", -1, Play.value(scene, "nextState"));
            assertEquals(2, Play.value(scene, "state"));
        }
        int changed = ((byte[]) Phone.get(scene, "change"))[0];
        int place = 0;
        // The changed value is looked up in order, so place is its numbered position.
        while (order[place] != changed) {
            place++;
        }
        // place 2 with 3 slots gives '3' when right and '1' when wrong.
        Phone.press(Play.digit(1 + (right ? place : (place + 1) % slots)));
        Phone.waitFor(() -> Play.value(scene, "state") != 2, 5000);
    }

    @Test
    public void spotTheChange() throws Exception {
        playsToRecordedResult(10, "exercise10", "score", scene -> pickChange(scene, true), scene -> pickChange(scene, false));
    }

    /**
     * Type 14: cells in two columns, the cursor moves a row with up/down and a column with
     * left/right; 5 marks a cell. The twins are the two cells holding the target.
     */
    private static void markTwins(Object grid, boolean right) throws Exception {
        Phone.waitFor(() -> Play.value(grid, "state") == 2 && Play.value(grid, "pendingState") == -1, 20000);
        int[] sequence = (int[]) Phone.get(grid, "sequence");
        int target = Play.value(grid, "target");
        int first = -1;
        int other = -1;
        for (int i = 0; i < Play.value(grid, "cellCount"); i++) {
            // first is the first twin. other is the second twin when right, or the first cell
            // without the target when wrong; the test reads (sequence[i] == target) == right.
            if (sequence[i] == target && first == -1) {
                first = i;
            } else if (sequence[i] == target == right && other == -1) {
                other = i;
            }
        }
        for (int cell : new int[] { first, other }) {
            // cursor / 2 is the row. DOWN is pressed until the row matches; one RIGHT then changes
            // the column if needed.
            Phone.pressUntil(Phone.DOWN, () -> Play.value(grid, "cursor") / 2 == cell / 2, 10000);
            if (Play.value(grid, "cursor") != cell) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press('5');
        }
        Phone.waitFor(() -> Play.value(grid, "state") != 2, 5000);
    }

    @Test
    public void twinCells() throws Exception {
        playsToRecordedResult(14, "exercise14", "score", grid -> markTwins(grid, true), grid -> markTwins(grid, false));
    }

    /** Type 15: the tiles pass one by one (tiles[index]); 5 while the memorised word is shown. */
    private static void spotWord(Object game, boolean right) throws Exception {
        // Waits for a tile that shows the target exactly when right.
        Phone.waitFor(() -> Play.value(game, "phase") == 4 && Play.value(game, "index") > -1
                && (((short[]) Phone.get(game, "tiles"))[Play.value(game, "index")] == Play.value(game, "target")) == right,
                30000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Play.value(game, "phase") != 4, 5000);
    }

    @Test
    public void memorisedWord() throws Exception {
        playsToRecordedResult(15, "exercise15", "score", game -> spotWord(game, true), game -> spotWord(game, false));
    }

    /** Type 15, second series (once the exercise is passed): its world of five levels ends on the result. */
    @Test
    public void memorisedWordSecondSeries() throws Exception {
        ((boolean[][][]) Phone.get(Phone.canvas(), "unlocked"))[0][4][1] = true;
        // Counted before the game, for series 1.
        int results = Play.results(15, 1);
        Play.openExercise(15);
        Play.start(1);
        // World 1 shows that series 1 was chosen.
        assertEquals(1, Play.value(Phone.get(Phone.exercises(), "exercise15"), "world"));
        Play.playToResult(400000);
        Phone.waitForScreen(44, 3000);
        assertEquals("the second series is recorded", results + 1, Play.results(15, 1));
        Play.backToMainMenu();
    }
}
