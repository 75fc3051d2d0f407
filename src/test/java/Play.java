import static org.junit.Assert.assertEquals;

/**
 * What a player does with the keys, step by step, on top of Phone.
 */
final class Play {

    // exercise types per category, as the practice menu lists them
    static final int[][] CATEGORIES = { { 6, 14, 1, 10, 15 }, { 16, 7, 4, 13, 17 }, { 19, 3, 12, 18, 2 }, { 9, 0, 8, 5, 11 } };

    // keys a player tries inside an exercise; the right soft key (pause) is left out
    private static final int[] MASH = { Phone.FIRE, '5', '1', '2', '3', '4', '6', '7', '8', '9', '0', Phone.UP, Phone.DOWN,
            Phone.LEFT, Phone.RIGHT, '*', '#', Phone.SOFT_LEFT };

    private Play() {
    }

    static Object game() throws Exception {
        return Phone.get("GameUtil.instance");
    }

    static int menuField(String name) throws Exception {
        return ((Integer) Phone.get(game(), name)).intValue();
    }

    /** Confirms a text screen, scrolling it down first until the game lets it be confirmed. */
    static void confirmText() throws Exception {
        int screen = Phone.screen();
        // Stops as soon as the screen changes. After 40 presses it returns quietly; the next
        // waitForScreen reports the failure.
        for (int i = 0; i < 40 && Phone.screen() == screen; i++) {
            // FIRE only while the hint shows; before that, DOWN scrolls so the game will accept
            // confirming.
            if (((Boolean) Phone.call(Phone.canvas(), "isHintVisible")).booleanValue()) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.press(Phone.DOWN);
            }
        }
    }

    /** From a first start of the game up to the main menu: language, pages, "Sound?" (no), guided texts. */
    static void firstStart() throws Exception {
        Phone.waitForScreen(17, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        // One DOWN on screen 18 before FIRE answers "Sound?" with no.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(21, 5000);
        confirmText();
        Phone.waitForScreen(23, 5000);
        confirmText();
        Phone.waitForScreen(71, 5000);
        leaveCalendar();
    }

    /** The calendar shows its hint first; once it is read the right soft key goes to the main menu. */
    static void leaveCalendar() throws Exception {
        for (int i = 0; i < 60 && Phone.screen() == 71; i++) {
            // Each pass reads or scrolls the hint, then tries the right soft key, for up to 60
            // passes.
            Phone.press(((Boolean) Phone.call(Phone.canvas(), "isHintVisible")).booleanValue() ? Phone.FIRE : Phone.DOWN);
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.waitForScreen(27, 2000);
    }

    /** From any start-up or guided screen up to the main menu, answering "Sound?" with no. */
    static void toMainMenu() throws Exception {
        // Start-up screens can come in any order, so the current screen is read on each pass. Up
        // to 80 passes; an unknown screen just waits 200 ms.
        for (int i = 0; i < 80 && Phone.screen() != 27; i++) {
            switch (Phone.screen()) {
                case 18:
                    moveTo("soundOption", 1);
                    Phone.press(Phone.FIRE);
                    break;
                case 71:
                    leaveCalendar();
                    break;
                case 17:
                case 21:
                case 23:
                case 20:
                    if (Phone.screen() == 17) {
                        Phone.press(Phone.FIRE);
                    } else {
                        confirmText();
                    }
                    break;
                default:
                    Thread.sleep(200);
                    break;
            }
        }
        Phone.waitForScreen(27, 2000);
    }

    /** Moves a menu cursor (a GameUtil field) to a position with up/down. */
    static void moveTo(String field, int position) throws Exception {
        // The cursor is read again before each press. After 20 presses the assert reports a cursor
        // that did not arrive.
        for (int i = 0; i < 20 && menuField(field) != position; i++) {
            Phone.press(menuField(field) > position ? Phone.UP : Phone.DOWN);
        }
        assertEquals(field, position, menuField(field));
    }

    /** From the main menu, opens the instructions (30) of an exercise type through the practice menu. */
    static void openExercise(int type) throws Exception {
        assertEquals(27, Phone.screen());
        moveTo("mainMenuIndex", 1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(31, 2000);
        // A type missing from CATEGORIES returns without pressing anything; start() then times out
        // waiting for screen 30.
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < 5; i++) {
                if (CATEGORIES[c][i] == type) {
                    moveTo("categoryIndex", c);
                    Phone.press(Phone.FIRE);
                    Phone.waitForScreen(37, 2000);
                    moveTo("itemIndex", i);
                    Phone.press(Phone.FIRE);
                    return;
                }
            }
        }
    }

    /** Starts the exercise from its instructions, choosing series {@code series} when the game asks. */
    static void start(int series) throws Exception {
        Phone.waitForScreen(30, 2000);
        confirmText();
        // Screen 38 (series choice) comes only for some exercises, so it is optional here.
        if (Phone.screen() == 38) {
            moveTo("variantIndex", series);
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScreen(71, 2000);
    }

    // the pairs game (7) turns cards and the letters game (18) marks cells with 5 or OK, and each
    // press of either undoes the one before on the same cell: between presses the cursor moves on
    private static final int[] WALK = { Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.DOWN };

    /** Plays the running exercise with the keys until it ends and its result is confirmed. */
    static void playToResult(long timeoutMs) throws Exception {
        playToResult(timeoutMs, null, null);
    }

    /**
     * Plays the running exercise with the keys until it ends and its result is confirmed, and returns
     * the last value that the exercise's field {@code score} showed before it was left.
     */
    static int playToResult(long timeoutMs, Object exercise, String score) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        int type = ((Integer) Phone.get(Phone.exercises(), "gameType")).intValue();
        // A plain FIRE after FIRE would undo the first press on types 7 and 18. WALK puts a cursor
        // move between the presses.
        int[] keys = type == 7 || type == 18 ? WALK : MASH;
        int last = -1;
        // The score is read before each press, so last holds the value shown just before screen 71
        // was left. It stays -1 when exercise is null or the loop never runs.
        for (int i = 0; Phone.screen() == 71; i++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("exercise " + Phone.get(Phone.exercises(), "gameType") + " did not end");
            }
            if (exercise != null) {
                last = value(exercise, score);
            }
            Phone.press(keys[i % keys.length]);
        }
        return last;
    }

    /** A whole-number field (int, short or byte) of a game object. */
    static int value(Object target, String field) throws Exception {
        // Number covers int, short and byte fields alike.
        return ((Number) Phone.get(target, field)).intValue();
    }

    static boolean flag(Object target, String field) throws Exception {
        return ((Boolean) Phone.get(target, field)).booleanValue();
    }

    /**
     * The key now held down, 0 when none.
     */
    private static int held;

    /** Holds LEFT or RIGHT, or neither (0), as a thumb on the steering keys does. */
    static void steer(int key) {
        // Repeated calls with the same key press nothing again. A change releases the old key
        // before holding the new one.
        if (key != held) {
            if (held != 0) {
                Phone.up(held);
            }
            if (key != 0) {
                Phone.down(key);
            }
            held = key;
        }
    }

    /** Steers from x towards target and lets go within {@code near} of it. */
    static void steerTo(int x, int target, int near) {
        // Dead zone of near on each side: target 80, near 8 steers RIGHT below 72, LEFT above 88,
        // and lets go from 72 to 88.
        steer(x < target - near ? Phone.RIGHT : x > target + near ? Phone.LEFT : 0);
    }

    /** The phone key of a digit 0 to 9. */
    static int digit(int d) {
        // Key codes of digits are their characters: digit(5) is 53, the same as '5'.
        return '0' + d;
    }

    /** Types the main menu's hidden code that opens every exercise. */
    static void unlockAll() throws Exception {
        assertEquals(27, Phone.screen());
        // Each character is pressed as its own key code.
        for (char c : "84833937".toCharArray()) {
            Phone.press(c);
        }
        // the code takes effect with the next key on the main menu
        Phone.press(Phone.UP);
    }

    /** From a chart or text screen after an exercise, back to the main menu. */
    static void backToMainMenu() throws Exception {
        for (int i = 0; i < 40 && Phone.screen() != 27; i++) {
            int s = Phone.screen();
            // These are menu screens, left with the right soft key; any other screen is a text or
            // chart and is confirmed.
            if (s == 37 || s == 31 || s == 30 || s == 33) {
                Phone.press(Phone.SOFT_RIGHT);
            } else {
                confirmText();
            }
        }
        Phone.waitForScreen(27, 2000);
    }

    static boolean canvasFlag(String method) throws Exception {
        return ((Boolean) Phone.call(Phone.canvas(), method)).booleanValue();
    }

    /** A stored score of the current exercise. */
    static int score(int entry, int series) throws Exception {
        Object canvas = Phone.canvas();
        java.lang.reflect.Method m = canvas.getClass().getMethod("historyAt", int.class, int.class);
        // Stored scores come back as Byte.
        return ((Byte) m.invoke(canvas, entry, series)).intValue();
    }

    /** The number of results stored for an exercise and series. */
    static int results(int type, int series) throws Exception {
        Object canvas = Phone.canvas();
        java.lang.reflect.Method m = canvas.getClass().getMethod("historyCursor", int.class, int.class);
        return ((Integer) m.invoke(canvas, type, series)).intValue();
    }
}
