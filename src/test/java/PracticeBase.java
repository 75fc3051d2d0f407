import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * One emulator per practice test class: first start done, then the main menu's hidden code opens
 * every exercise, so each can be picked from the practice menu.
 */
abstract class PracticeBase {

    /**
     * The first start must finish before unlockAll, which asserts the main menu.
     */
    @BeforeClass
    public static void startAndOpenEveryExercise() throws Exception {
        Phone.start();
        Play.firstStart();
        Play.unlockAll();
    }

    /** One answer inside the running exercise: waits for its moment, presses keys, returns once judged. */
    interface Answer {
        void give(Object exercise) throws Exception;
    }

    static void playsToRecordedResult(int type, String exerciseField, String score, Answer right, Answer wrong)
            throws Exception {
        playsToRecordedResult(type, exerciseField, score, score, right, wrong);
    }

    /**
     * Picks the exercise in the practice menu; gives one wrong answer (if any), which must add no
     * points to the exercise's field {@code progress}, and one right answer, which must add some;
     * plays on with the keys to the result, and checks that the score the exercise computed in its
     * field {@code score} is recorded and shown on its progress chart.
     */
    static void playsToRecordedResult(int type, String exerciseField, String progress, String score, Answer right,
            Answer wrong) throws Exception {
        // The count before the game, so exactly one new result can be checked.
        int results = Play.results(type, 0);
        Play.openExercise(type);
        Play.start(0);
        assertEquals(type, Phone.get(Phone.exercises(), "gameType"));
        Object exercise = Phone.get(Phone.exercises(), exerciseField);
        // The wrong answer comes first and is checked by comparing progress before and after.
        if (wrong != null) {
            int points = Play.value(exercise, progress);
            wrong.give(exercise);
            assertEquals("a wrong answer scores nothing", points, Play.value(exercise, progress));
        }
        int points = Play.value(exercise, progress);
        right.give(exercise);
        // Scoring may lag the key, so progress gets up to 20 s to rise.
        assertTrue("a right answer scores", Phone.within(() -> Play.value(exercise, progress) > points, 20000));
        int computed = Play.playToResult(400000, exercise, score);
        Phone.waitForScreen(44, 3000);
        assertEquals("one more result", results + 1, Play.results(type, 0));
        // The newest result sits at the entry equal to the new count, and the chart row has the
        // same index.
        int recorded = Play.score(Play.results(type, 0), 0);
        assertEquals("the score the exercise computed is recorded", computed, recorded);
        byte[][] chart = (byte[][]) Phone.get(Phone.canvas(), "chartData");
        assertEquals("the chart shows the recorded score", recorded, chart[Play.results(type, 0)][0]);
        Play.backToMainMenu();
    }
}
