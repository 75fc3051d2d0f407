import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * One emulator per practice test class: first start done, then the main menu's hidden code opens
 * every exercise, so each can be picked from the practice menu.
 */
abstract class PracticeBase {

    @BeforeClass
    public static void startAndOpenEveryExercise() throws Exception {
        Phone.start();
        Play.firstStart();
        Play.unlockAll();
    }

    /**
     * Picks the exercise in the practice menu, plays it with the keys to its result, and checks that
     * its score (0 to 100) is recorded and shown on its progress chart.
     */
    static void playsToRecordedResult(int type) throws Exception {
        int before = Play.results(type, 0);
        Play.openExercise(type);
        Play.start(0);
        assertEquals(type, Phone.get(Phone.exercises(), "gameType"));
        Play.playToResult(400000);
        Phone.waitForScreen(44, 3000);
        assertEquals("one more result", before + 1, Play.results(type, 0));
        int score = Play.score(Play.results(type, 0), 0);
        assertTrue("score " + score, score >= 0 && score <= 100);
        byte[][] chart = (byte[][]) Phone.get(Phone.canvas(), "chartData");
        assertEquals("the chart shows the recorded score", score, chart[Play.results(type, 0)][0]);
        Play.backToMainMenu();
    }
}
