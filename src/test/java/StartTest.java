/*
 * Walks the game's first start from splash to main menu as one chain of steps. The phone is
 * started once for the class, and each test begins on the screen the one before it left.
 * NAME_ASCENDING with the a_ to e_ prefixes keeps the tests in that order. Screens are identified
 * by the number Phone.screen() returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start of the game up to its main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Runs once before every test, so all five share one running game and its state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_splashAndTitlePassByThemselves() throws Exception {
        // LinkedHashSet keeps the screens in the order first seen and drops repeats, so failure
        // messages show the sequence briefly.
        Set<Integer> seen = new LinkedHashSet<Integer>();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms until screen 17 appears or 30 seconds pass; the assertion below tells
        // which of the two ended the loop.
        while (Phone.screen() != 17 && System.currentTimeMillis() < end) {
            seen.add(Integer.valueOf(Phone.screen()));
            Thread.sleep(20);
        }
        assertEquals("first start with two languages asks for one", 17, Phone.screen());
        assertTrue("splash shown: " + seen, seen.contains(Integer.valueOf(15)));
        assertTrue("title shown: " + seen, seen.contains(Integer.valueOf(16)));
    }

    @Test
    public void b_chosenLanguageIsTaken() throws Exception {
        // DOWN then FIRE chooses the second language, which getLanguage reports as 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(18, 3000);
        assertEquals((byte) 1, Phone.call(Phone.canvas(), "getLanguage"));
        assertEquals("Exercices", Phone.text(97));
    }

    @Test
    public void c_soundAnswerIsTaken() throws Exception {
        // The second answer here turns sound off.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(21, 3000);
        assertFalse(Play.canvasFlag("isSoundOnFlag"));
        assertFalse("sounds are no longer allowed", ((Boolean) Phone.get("GameUtil.allowNormal")).booleanValue());
    }

    @Test
    public void d_guidedTextsLeadToTheCalendarAndTheMainMenu() throws Exception {
        Play.confirmText();
        Phone.waitForScreen(23, 3000);
        Play.confirmText();
        Phone.waitForScreen(71, 3000);
        assertEquals(20, Phone.get(Phone.exercises(), "gameType"));
        Play.leaveCalendar();
    }

    @Test
    public void e_mainMenuMovesAndOpensItsEntries() throws Exception {
        Play.moveTo("mainMenuIndex", 0);
        Phone.press(Phone.UP);
        assertEquals("the menu stops at its top", 0, Play.menuField("mainMenuIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("the three locked entries are skipped", 5, Play.menuField("mainMenuIndex"));
        // Each pair is a main menu index and the screen it opens; SOFT_RIGHT returns to the menu
        // screen 27 so the next entry starts from there.
        int[][] entries = { { 1, 31 }, { 5, 32 }, { 6, 33 }, { 7, 36 } };
        for (int[] entry : entries) {
            Play.moveTo("mainMenuIndex", entry[0]);
            Phone.press(Phone.FIRE);
            assertEquals(entry[1], Phone.screen());
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(27, Phone.screen());
        }
    }
}
