/*
 * Runs on one phone started once with a first start, and the tests run in name order: e and f run
 * before g, whatever the order in the file. Each test starts where the previous one left off; b
 * leaves a second-series exercise running for c, and h needs the results recorded earlier. They
 * check a locked exercise, the second series, options, help pages, suspend and resume, state kept
 * over a restart, clearing records and quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Around the menus: a locked exercise, the second series, options (sound, language,
 * reset records), help pages, suspend and resume, records after a restart, and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Play.firstStart();
    }

    /**
     * Reads a static int field named as class plus field, such as GameUtil.stateFlags.
     */
    private static int gameInt(String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }

    @Test
    public void a_lockedExerciseSaysSo() throws Exception {
        // Main menu entry 1, category 0, slot 1 is still locked after a first start, so screen 34
        // appears instead of the exercise.
        Play.moveTo("mainMenuIndex", 1);
        Phone.press(Phone.FIRE);
        Play.moveTo("categoryIndex", 0);
        Phone.press(Phone.FIRE);
        Play.moveTo("itemIndex", 1);
        Phone.press(Phone.FIRE);
        assertEquals("locked notice", 34, Phone.screen());
        Play.confirmText();
        assertEquals(37, Phone.screen());
        Play.backToMainMenu();
    }

    @Test
    public void b_passingAnExerciseOffersItsSecondSeries() throws Exception {
        // Unlocks everything so that type 6 can be opened directly.
        Play.unlockAll();
        // the hidden code also arms key 0 on the instructions: it records a random result of 25 to 100
        for (int i = 0; i < 40 && !passed(6); i++) {
            Play.openExercise(6);
            Phone.waitForScreen(30, 2000);
            Phone.press('0');
            Play.backToMainMenu();
        }
        assertTrue("a result of 80 or more passes the exercise", passed(6));
        Play.openExercise(6);
        Phone.waitForScreen(30, 2000);
        Play.confirmText();
        // The series choice, screen 38, appears once the exercise is passed.
        assertEquals("series choice", 38, Phone.screen());
        Play.moveTo("variantIndex", 1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(71, 2000);
        // Field level of the running type 6 object is 1 for the second series.
        assertEquals("second series", 1, Phone.get(Phone.get(Phone.exercises(), "exercise6"), "level"));
    }

    /** Type 6 is the first exercise of the first family. */
    private static boolean passed(int type) throws Exception {
        // Reads the pass flag, index 1, of category 0 slot 0.
        boolean[][][] unlocked = (boolean[][][]) Phone.get(Phone.canvas(), "unlocked");
        return unlocked[0][0][1];
    }

    @Test
    public void c_soundOptionChangesAndIsStored() throws Exception {
        // Plays the second-series exercise left running by test b to its result before going back
        // to the main menu.
        Play.playToResult(400000);
        Play.backToMainMenu();
        Play.moveTo("mainMenuIndex", 5);
        Phone.press(Phone.FIRE);
        assertEquals(32, Phone.screen());
        Play.moveTo("optionsIndex", 0);
        // without a sound device the emulator takes long to fail opening the music, so a key
        // pressed meanwhile may be missed: press again until the setting has changed
        Phone.pressUntil(Phone.FIRE, () -> Play.canvasFlag("isSoundOnFlag"), 5000);
        // The menu music id 32768 is current while sound is on, and -1 once it is off.
        assertEquals("menu music requested", 32768, gameInt("GameUtil.currentSound"));
        Phone.pressUntil(Phone.FIRE, () -> !Play.canvasFlag("isSoundOnFlag"), 5000);
        assertEquals("menu music stopped", -1, gameInt("GameUtil.currentSound"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(27, Phone.screen());
    }

    @Test
    public void d_languageChangesTheTexts() throws Exception {
        // Text 97 is read before and after choosing the next language entry, and the two must
        // differ.
        String before = Phone.text(97);
        Play.moveTo("mainMenuIndex", 5);
        Phone.press(Phone.FIRE);
        Play.moveTo("optionsIndex", 1);
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.screen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertNotEquals(before, Phone.text(97));
        Play.toMainMenu();
    }

    @Test
    public void g_helpPagesShowAndScroll() throws Exception {
        // In help, mode 0 opens a scrolling page (screen 50), mode 2 opens screen 51, and mode 1
        // opens the exercise list (screen 31).
        Play.moveTo("mainMenuIndex", 6);
        Phone.press(Phone.FIRE);
        assertEquals(33, Phone.screen());
        Play.moveTo("modeIndex", 0);
        Phone.press(Phone.FIRE);
        assertEquals(50, Phone.screen());
        Phone.press(Phone.DOWN, 3);
        // Three down presses must move the scroll position above 0.
        assertTrue("the page scrolls", ((Integer) Phone.call(Phone.canvas(), "getScrollPos")).intValue() > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Play.moveTo("modeIndex", 2);
        Phone.press(Phone.FIRE);
        assertEquals(51, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT);
        Play.moveTo("modeIndex", 1);
        Phone.press(Phone.FIRE);
        assertEquals("exercise descriptions", 31, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.screen());
        // The description shown is the textId that select set for the chosen exercise.
        int text = ((Integer) Phone.get(Phone.exercises(), "textId")).intValue();
        assertTrue("a description is shown", Phone.text(text).length() > 20);
        Phone.press(Phone.FIRE);
        assertEquals("read only from the help menu", 30, Phone.screen());
        Play.backToMainMenu();
    }

    @Test
    public void e_suspendAndResume() throws Exception {
        // Suspends the MIDlet through the emulator bridge. While it is suspended, the low two bits
        // of stateFlags are both set.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        assertEquals(3, gameInt("GameUtil.stateFlags") & 3);
        Phone.press(Phone.FIRE);
        // Fire leaves the game suspended; only key 5 resumes it, and down then reaches the main
        // menu.
        assertEquals("only 5 resumes", 3, gameInt("GameUtil.stateFlags") & 3);
        Phone.press('5');
        assertNotEquals(3, gameInt("GameUtil.stateFlags") & 3);
        Phone.press(Phone.DOWN);
        assertEquals(27, Phone.screen());
    }

    @Test
    public void f_recordsLastAfterARestart() throws Exception {
        // Results, language and unlock flags are read before the restart and compared after it.
        int results = Play.results(6, 1);
        byte language = ((Byte) Phone.call(Phone.canvas(), "getLanguage")).byteValue();
        boolean[][][] unlocked = (boolean[][][]) Phone.get(Phone.canvas(), "unlocked");
        Phone.restart();
        // After a restart the game opens on screen 17 or 18.
        Phone.waitFor(() -> Phone.screen() == 17 || Phone.screen() == 18, 30000);
        assertEquals(language, ((Byte) Phone.call(Phone.canvas(), "getLanguage")).byteValue());
        assertEquals(results, Play.results(6, 1));
        boolean[][][] after = (boolean[][][]) Phone.get(Phone.canvas(), "unlocked");
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < 5; i++) {
                assertEquals(unlocked[c][i][0], after[c][i][0]);
                assertEquals(unlocked[c][i][1], after[c][i][1]);
            }
        }
        Play.toMainMenu();
    }

    @Test
    public void h_resetRecordsClearsScoresAndUnlocks() throws Exception {
        // Needs results that earlier tests recorded, so that the reset has something to clear.
        assertTrue(Play.results(6, 0) + Play.results(6, 1) > 0);
        Play.moveTo("mainMenuIndex", 5);
        Phone.press(Phone.FIRE);
        Play.moveTo("optionsIndex", 2);
        Phone.press(Phone.FIRE);
        // Screen 2 asks for confirmation, and fire clears the records and returns to the options,
        // screen 32.
        assertEquals(2, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(32, Phone.screen());
        assertEquals(0, Play.results(6, 0) + Play.results(6, 1));
        boolean[][][] unlocked = (boolean[][][]) Phone.get(Phone.canvas(), "unlocked");
        // Both the pass flag of type 6 and the open flag of the next slot are cleared.
        assertFalse(unlocked[0][0][1]);
        assertFalse(unlocked[0][1][0]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void i_quitWithConfirmationEndsTheGame() throws Exception {
        // Main menu entry 7 is quit. Soft right cancels and keeps the game; two fire presses
        // confirm, and the test waits until the running MIDlet class is no longer EyeTraining.
        Play.moveTo("mainMenuIndex", 7);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back keeps the game", 27, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !"EyeTraining".equals(Phone.midlet().getClass().getName()), 10000);
    }
}
