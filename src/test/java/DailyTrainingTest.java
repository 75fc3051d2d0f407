/*
 * Drives the game through the Phone and Play helpers on a single phone that is started once, with
 * a first start, before every test. The tests run in name order, and each one continues from the
 * screen and stored data the previous one left, so they cannot run alone or in another order. They
 * go from the four-exercise daily training through its summary, the chart and the guided pages,
 * then check the pause menu, a start on a later day and a full day history. Fields and methods are
 * reached by name through Phone.get and Phone.call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On a first start: the daily training from the main menu, its summary,
 * the day in the calendar and the daily chart, the guided pages up to the unlock notice, and the
 * pause menu once the first training is done; then a start on the next day, and a full day history.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DailyTrainingTest {

    /**
     * The day-history cursor read before the training. Test a stores it and test b uses it to find
     * the entry the training wrote.
     */
    private static int seriesBefore;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Play.firstStart();
    }

    /**
     * Finds the family of a type by searching the 4 x 5 CATEGORIES table and returns -1 for a type
     * in no family.
     */
    private static int category(int type) {
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < 5; i++) {
                if (Play.CATEGORIES[c][i] == type) {
                    return c;
                }
            }
        }
        return -1;
    }

    @Test
    public void a_dailyTrainingPlaysOneExerciseOfEachFamily() throws Exception {
        // Read before the training so that test a can check the cursor moves by exactly one.
        seriesBefore = ((Byte) Phone.call(Phone.canvas(), "dayHistoryCursor")).intValue();
        Play.moveTo("mainMenuIndex", 0);
        Phone.press(Phone.FIRE);
        Set<Integer> families = new HashSet<Integer>();
        // Each of the four exercises waits for the instruction screen 30, confirms it, waits for
        // the exercise screen 71 and plays it to its result.
        for (int i = 0; i < 4; i++) {
            Phone.waitForScreen(30, 10000);
            int type = ((Integer) Phone.get(Phone.exercises(), "gameType")).intValue();
            assertTrue("type " + type, type >= 0 && type < 20);
            families.add(Integer.valueOf(category(type)));
            Play.confirmText();
            Phone.waitForScreen(71, 3000);
            Play.playToResult(400000);
        }
        Phone.waitForScreen(25, 10000);
        // Four distinct family values among four exercises means each family came up exactly once.
        assertEquals("one exercise from each family", 4, families.size());
        assertEquals("the day's series is stored", seriesBefore + 1, ((Byte) Phone.call(Phone.canvas(), "dayHistoryCursor")).intValue());
        assertTrue(Play.canvasFlag("isTodayMatched"));
        int[] saved = (int[]) Phone.get(Phone.canvas(), "savedDate");
        Calendar today = Calendar.getInstance();
        // Only the day of the month is compared with the stored date.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), saved[2]);
        assertFalse("the training has ended", Play.canvasFlag("isDailyTraining"));
    }

    @Test
    public void b_summaryLeadsToTheDayAndTheDailyChart() throws Exception {
        // Continues from screen 25, where test a ended.
        Play.confirmText();
        Phone.waitForScreen(71, 3000);
        assertEquals(20, Phone.get(Phone.exercises(), "gameType"));
        // Presses fire until the daily chart, screen 45, appears, or 30 seconds pass.
        Phone.pressUntil(Phone.FIRE, () -> Phone.screen() == 45, 30000);
        // The slot the training wrote is one past the cursor read in test a.
        int entry = seriesBefore + 1;
        int sum = 0;
        for (int c = 0; c < 4; c++) {
            // historyValue takes two int parameters, so it is looked up with its parameter types
            // and invoked through reflection.
            java.lang.reflect.Method m = Phone.canvas().getClass().getMethod("historyValue", int.class, int.class);
            sum += ((Byte) m.invoke(Phone.canvas(), c, entry)).intValue();
        }
        byte[][] chart = (byte[][]) Phone.get(Phone.canvas(), "chartData");
        // Integer division: results of 50, 60, 70 and 81 add up to 261, and 261 / 4 gives 65.
        assertEquals("the daily chart shows the day's average", sum / 4, chart[entry][0]);
    }

    @Test
    public void c_guidedPagesEndOnTheUnlockNoticeWhichOpensTheExercise() throws Exception {
        Play.confirmText();
        if (Phone.screen() == 14) {
            // a coach comment follows the chart once there are two days to compare
            Play.confirmText();
        }
        Phone.waitForScreen(24, 3000);
        Play.confirmText();
        Phone.waitForScreen(22, 3000);
        Play.confirmText();
        Phone.waitForScreen(48, 3000);
        // The pick holds a category and a slot, which index both unlocked and CATEGORIES.
        byte[] pick = (byte[]) Phone.get("GameCanvas.lastPick");
        boolean[][][] unlocked = (boolean[][][]) Phone.get(Phone.canvas(), "unlocked");
        // Index 0 of an exercise's flags is its open flag; MenusTest reads index 1 as the pass
        // flag.
        assertTrue("the new exercise is open", unlocked[pick[0]][pick[1]][0]);
        Play.confirmText();
        Phone.waitForScreen(30, 3000);
        assertEquals(Play.CATEGORIES[pick[0]][pick[1]], Phone.get(Phone.exercises(), "gameType"));
        assertFalse("the guided first start is over", Play.canvasFlag("isFirstRun"));
    }

    @Test
    public void d_pauseMenuResumesAndLeaves() throws Exception {
        // Starts series 0 of the picked exercise and lets it run before the pause menu, screen 28,
        // is opened.
        Play.start(0);
        Thread.sleep(1500);
        Object exercise = exerciseObject();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(28, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("resume", 71, Phone.screen());
        assertSame("the same exercise goes on", exercise, exerciseObject());

        // Opening the pause menu again, settings entry 1 leads through screen 12 to the exercise
        // list, screen 31. Choosing the same exercise there must create a new object.
        Phone.press(Phone.SOFT_RIGHT);
        Play.moveTo("settingsIndex", 1);
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("exercise list", 31, Phone.screen());
        byte[] pick = (byte[]) Phone.get("GameCanvas.lastPick");
        Play.moveTo("categoryIndex", pick[0]);
        Phone.press(Phone.FIRE);
        Play.moveTo("itemIndex", pick[1]);
        Phone.press(Phone.FIRE);
        Play.start(0);
        assertNotSame(exercise, exerciseObject());
        Phone.press(Phone.SOFT_RIGHT);
        // Settings entry 4 shows screen 35, and confirming it ends on the main menu, screen 27.
        Play.moveTo("settingsIndex", 4);
        Phone.press(Phone.FIRE);
        assertEquals(35, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("main menu", 27, Phone.screen());
    }

    @Test
    public void e_theCalendarOpensOnTodayOnANewDay() throws Exception {
        // the last training was the day before, and the game is started again
        Calendar yesterday = Calendar.getInstance();
        // The stored date is moved back one day and saved before the restart, so the game starts
        // as on a new day.
        yesterday.add(Calendar.DATE, -1);
        int[] saved = (int[]) Phone.get(Phone.canvas(), "savedDate");
        saved[0] = yesterday.get(Calendar.YEAR);
        saved[1] = yesterday.get(Calendar.MONTH);
        saved[2] = yesterday.get(Calendar.DAY_OF_MONTH);
        Phone.call(Phone.canvas(), "saveState");
        Phone.restart();
        Play.toMainMenu();
        Play.moveTo("mainMenuIndex", 0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(30, 10000);
        Calendar today = Calendar.getInstance();
        assertEquals("the calendar shows this month", today.get(Calendar.MONTH), Phone.get("CalendarView.month"));
        assertEquals(today.get(Calendar.YEAR), Phone.get("CalendarView.year"));
    }

    @Test
    public void f_aFullDayHistoryDropsItsOldestDayInEveryCategory() throws Exception {
        Object canvas = Phone.canvas();
        // Writes straight into the arrays read from the canvas, and then checks those same arrays
        // after finishRound.
        byte[][] rows = (byte[][]) Phone.get(canvas, "historyRows");
        byte[] log = (byte[]) Phone.get(canvas, "dayLog");
        // 29 stored days, the buffer's last slot: day c holds c + category in each row, and c in the log
        for (int c = 0; c < 30; c++) {
            for (int a = 0; a < 4; a++) {
                rows[a][c] = (byte) (c + a);
            }
            log[c] = (byte) c;
        }
        for (int a = 0; a < 4; a++) {
            rows[a][30] = 29;
        }
        log[30] = 29;
        // Stands in the four family results of one day, which finishRound stores.
        byte[] results = (byte[]) Phone.get(canvas, "roundResults");
        byte[] day = { 50, 60, 70, 80 };
        System.arraycopy(day, 0, results, 0, 4);
        Phone.call(canvas, "finishRound");
        // Each row shifts one place toward the start, so slot c now holds c + 1 + category. For
        // category 2, slot 0 goes from 2 to 3, and slot 29 takes the new result.
        for (int a = 0; a < 4; a++) {
            for (int c = 0; c < 29; c++) {
                assertEquals("category " + a + " day " + c, c + 1 + a, rows[a][c]);
            }
            assertEquals("the new day in category " + a, day[a], rows[a][29]);
        }
        for (int c = 0; c < 29; c++) {
            assertEquals("day log " + c, c + 1, log[c]);
        }
        // The log's last slot is the current day number, cut to a byte as the log stores it.
        assertEquals((byte) ((Integer) Phone.get(canvas, "dayNumber")).intValue(), log[29]);
    }

    /**
     * Types 0 to 4 have named fields, with 3 and 4 sharing exercise3; every other type is held in
     * "exercise" plus its number, up to exercise20.
     */
    private static Object exerciseObject() throws Exception {
        Object holder = Phone.exercises();
        int type = ((Integer) Phone.get(holder, "gameType")).intValue();
        String[] fields = { "reactionExercise", "gridExercise", "keypadExercise", "exercise3", "exercise3" };
        return Phone.get(holder, type < 5 ? fields[type] : "exercise" + type);
    }
}
