import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The exercises of the fourth family (category 3) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily4Test extends PracticeBase {

    /**
     * Type 0: on how many of its two next places (now, and after its next step by dirX/dirY) the ball
     * (targetX, targetY) covers a live object (state 0 in row 2 of enemies or items), as the game's
     * own overlaps test sees it.
     */
    private static int ballOnObject(Object stage) throws Exception {
        // Calls the game's own private overlaps, so the test judges overlap as the game does.
        Method overlaps = stage.getClass().getDeclaredMethod("overlaps", int.class, int.class, int.class, int.class,
                int.class, int.class);
        overlaps.setAccessible(true);
        int x = Play.value(stage, "targetX");
        int y = Play.value(stage, "targetY");
        // The next step is speed scaled by 240/1000; for example, speedX 50 moves 12 px.
        int[] xs = { x, x + Play.value(stage, "dirX") * (Play.value(stage, "speedX") * 240 / 1000) };
        // Vertically the scale is 320/1000, so speedY 50 moves 16 px.
        int[] ys = { y, y + Play.value(stage, "dirY") * (Play.value(stage, "speedY") * 320 / 1000) };
        int places = 0;
        for (int p = 0; p < 2; p++) {
            boolean covers = false;
            for (String kind : new String[] { "enemy", "item" }) {
                int[][] objects = (int[][]) Phone.get(stage, kind.equals("enemy") ? "enemies" : "items");
                int image = Play.value(stage, kind + "Image");
                for (int j = 0; j < Play.value(stage, kind + "Count"); j++) {
                    // Only objects in state 0 count.
                    covers |= objects[2][j] == 0
                            && (Boolean) overlaps.invoke(stage, xs[p], ys[p], objects[0][j], objects[1][j], 19, image);
                }
            }
            // A place counts once however many objects it covers, so the result is 0 to 2.
            places += covers ? 1 : 0;
        }
        return places;
    }

    /** Type 0: 5 while the ball covers an object (right) or while it covers none (wrong: the round ends). */
    private static void hitObject(Object stage, boolean right) throws Exception {
        // A right press waits until both places are covered, so it still lands if the ball steps
        // first. A wrong press waits until neither is covered.
        Phone.waitFor(() -> Play.value(stage, "state") == 2 && ballOnObject(stage) == (right ? 2 : 0), 60000);
        int round = Play.value(stage, "currentRound");
        Phone.press(Phone.FIRE);
        if (!right) {
            // A wrong press ends the round; the wait keeps the next call out of it.
            Phone.waitFor(() -> Play.value(stage, "currentRound") != round, 10000);
        }
    }

    @Test
    public void targetOverObjects() throws Exception {
        playsToRecordedResult(0, "reactionExercise", "score", stage -> hitObject(stage, true), stage -> hitObject(stage, false));
    }

    // type 5: the key for each icon kind (lane)
    private static final int[] LANE_KEYS = { '2', '4', '5', '6', '8', '9', '1', '3', '7' };

    /** Type 5: the icon items[*][nextIndex] (kind in row 0, x in row 1) is taken on the target, x 26 to 73. */
    private static void danceStep(Object game, boolean right) throws Exception {
        Phone.waitFor(() -> {
            int[][] items = (int[][]) Phone.get(game, "items");
            int next = Play.value(game, "nextIndex");
            // The x range 40..66 stays inside the target's 26..73 with a margin. Checking next
            // against itemCount keeps the index in range.
            return Play.value(game, "state") == 1 && next < Play.value(game, "itemCount") && items[1][next] >= 40
                    && items[1][next] <= 66;
        }, 30000);
        int kind = ((int[][]) Phone.get(game, "items"))[0][Play.value(game, "nextIndex")];
        // Wrong keys come from the first five only; for example, kind 4 is answered with '2'.
        Phone.press(LANE_KEYS[right ? kind : (kind + 1) % 5]);
    }

    @Test
    public void keysOnTheBeat() throws Exception {
        playsToRecordedResult(5, "exercise5", "score", game -> danceStep(game, true), game -> danceStep(game, false));
    }

    /**
     * Type 8: 5 locks the aim while pivotX - swingX is within 110..130, 5 again sets the power
     * while it is within 50 +- powerLimit; both in, the ball goes in. Wrong aims miss.
     */
    private static void shoot(Object court, boolean right) throws Exception {
        Phone.waitFor(() -> {
            int aim = Play.value(court, "pivotX") - Play.value(court, "swingX");
            // The swing moves by this much per step; for example, range 200 and step 5 give 10.
            int step = Play.value(court, "swingRange") * Play.value(court, "swingStep") / 100;
            int next = aim + (Play.flag(court, "swingDirection") ? step : -step);
            // Both the aim now and the aim one step later must be within 8 of 120, the middle of
            // 110..130, or both beyond 12. The 4 between is left out.
            boolean in = Math.abs(aim - 120) <= 8 && Math.abs(next - 120) <= 8;
            boolean out = Math.abs(aim - 120) > 12 && Math.abs(next - 120) > 12;
            return Play.value(court, "state") == 2 && Play.value(court, "pendingState") == -1 && (right ? in : out);
        }, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> {
            int power = Play.value(court, "power");
            int step = Play.value(court, "powerStepCur");
            int next = power + (Play.flag(court, "powerRising") ? step : -step);
            // Two less than powerLimit, with both now and the next step inside, leaves a margin
            // for a step taken before the press.
            int limit = Play.value(court, "powerLimit") - 2;
            return Play.value(court, "state") == 3 && Math.abs(power - 50) <= limit && Math.abs(next - 50) <= limit;
        }, 30000);
        // Folds missCount and roundIndex into one number, so a change in either is seen; this
        // holds while missCount stays below 100.
        int shots = Play.value(court, "missCount") + Play.value(court, "roundIndex") * 100;
        Phone.press(Phone.FIRE);
        if (!right) {
            Phone.waitFor(() -> Play.value(court, "missCount") + Play.value(court, "roundIndex") * 100 != shots, 20000);
        }
    }

    @Test
    public void aimAndPower() throws Exception {
        playsToRecordedResult(8, "exercise8", "score", court -> shoot(court, true), court -> shoot(court, false));
    }

    /** Type 9: 5 counts when the ball arrives, flightStep within one of arrivalStep; earlier it misses. */
    private static void hitBall(Object game, boolean right) throws Exception {
        Phone.waitFor(() -> {
            int at = Play.value(game, "flightStep");
            int due = Play.value(game, "arrivalStep");
            // The wait requires no key to be held, so the press is not swallowed. A right press
            // comes at due - 1 or due; a wrong one between 1 and due - 6.
            return Play.value(game, "state") == 2 && Play.value(game, "nextState") == -1 && !Play.flag(game, "isKeyPressed")
                    && (right ? at == due - 1 || at == due : at > 0 && at < due - 5);
        }, 30000);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void rightFrame() throws Exception {
        playsToRecordedResult(9, "exercise9", "score", game -> hitBall(game, true), game -> hitBall(game, false));
    }

    /**
     * Type 11: standing on a bar (isHolding), 4/6 move the player (position[0], in 1/100 px) to a gap
     * of that bar (bars[row][column] = {y, gap, gap}, gap centre gap * 100 + playerWidth * 50); the
     * bars climb. A level lived through to its end scores its seconds and 10 more.
     */
    private static void fallThroughLevel(Object game) throws Exception {
        Phone.waitFor(() -> Play.value(game, "state") == 1 && Play.value(game, "nextState") == -1, 20000);
        int score = Play.value(game, "score");
        // timeLimit is in ms; for example, 45000 gives 45 points.
        int seconds = Play.value(game, "timeLimit") / 1000;
        // Half the bar height in 1/100 px: [3] * 100 / 2.
        int half = ((int[][]) Phone.get(game, "barSprites"))[0][3] * 50;
        int width = Play.value(game, "playerWidth");
        while (Play.value(game, "state") == 1 && !Play.flag(game, "missed")) {
            int[] position = (int[]) Phone.get(game, "position");
            int[][][] bars = (int[][][]) Phone.get(game, "bars");
            // the gap nearest the player in the nearest bar at or below its feet
            int barY = Integer.MAX_VALUE;
            int target = position[0];
            for (int[][] row : bars) {
                for (int[] bar : row) {
                    // Bars with bar[1] of -1 are skipped. Bars whose top is less than 15 px above
                    // the feet still count.
                    if (bar[1] != -1 && bar[0] - half >= position[1] - 1500 && bar[0] < barY) {
                        barY = bar[0];
                        // For example, gap 3 with playerWidth 20 is centred at 300 + 1000 = 1300.
                        target = nearer(position[0], bar[1] * 100 + width * 50, bar[2] == -1 ? -1 : bar[2] * 100 + width * 50);
                    }
                }
            }
            // Steering works in pixels, so both positions are divided by 100.
            Play.steerTo(position[0] / 100, target / 100, 3);
            Thread.sleep(10);
        }
        Play.steer(0);
        // The score is given some time to settle before it is asserted.
        Phone.within(() -> Play.value(game, "score") == score + seconds + 10, 10000);
        assertEquals("a level lived through scores its seconds and 10", score + seconds + 10, Play.value(game, "score"));
    }

    private static int nearer(int x, int a, int b) {
        // Ties go to a; a b of -1 means the bar has one gap only.
        return b == -1 || Math.abs(x - a) <= Math.abs(x - b) ? a : b;
    }

    @Test
    public void fallThroughTheGaps() throws Exception {
        playsToRecordedResult(11, "exercise11", "score", game -> fallThroughLevel(game), null);
    }

    /** Sound on: the emulator has no player for type 9's hit sound, and the hit must still score. */
    @Test
    public void withSoundOnAHitStillScores() throws Exception {
        Play.moveTo("mainMenuIndex", 5);
        Phone.press(Phone.FIRE);
        Play.moveTo("optionsIndex", 0);
        // Presses until sound is on, whatever it was before.
        Phone.pressUntil(Phone.FIRE, () -> Play.canvasFlag("isSoundOnFlag"), 5000);
        // Goes back until the main menu (screen 27) shows.
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.screen() == 27, 5000);
        Play.openExercise(9);
        Play.start(0);
        Object game = Phone.get(Phone.exercises(), "exercise9");
        hitBall(game, true);
        assertTrue("the hit scores", Phone.within(() -> Play.value(game, "score") > 0, 5000));
    }
}
