/**
 * Holds the current exercise: its game type (0..19, 20 = the training calendar), its slot inside its
 * category, its text ids and the screen object that runs it. GameUtil drives the object on screen 71.
 */
public final class MenuState {

    /**
     * The constructor sets this, so it points to the most recently built instance and lets other
     * code reach it without a reference.
     */
    public static MenuState current;

    /**
     * Passed to every screen object that setSubScreen creates.
     */
    private final GameCanvas view;

    /**
     * Chooses which field setSubScreen fills: 0 to 19 are exercises and 20 is the calendar, with 3
     * and 4 both going to exercise3. release also reads it, so it must still hold the old type
     * while the old object is freed.
     */
    public int gameType;
    public int exerciseIndex;
    // description shown before the exercise starts, and the exercise title
    public int textId;
    /**
     * Negative when GameUtil.titleText has no title for the type; select then uses the type itself
     * as the text id.
     */
    public int titleTextId;

    /**
     * select and setSubScreen both call release first, which nulls every field, and setSubScreen
     * then sets at most one, so at most one of these is non-null at a time.
     */
    public StageScreen reactionExercise;
    public CardScreen gridExercise;
    public SpriteBoard keypadExercise;
    // types 3 and 4 share one scene, told apart by its mode
    public GameScene exercise3;
    public GameScreen3 exercise5;
    public MatchGame exercise6;
    public MemoryGame exercise7;
    public RoundScreen exercise8;
    public StackGame exercise9;
    public LevelScene exercise10;
    public GameScreen2 exercise11;
    public ResultScreen exercise12;
    public OrderGame exercise13;
    public TrainingScreen exercise14;
    public GameScreen exercise15;
    public PuzzleScreen exercise16;
    public MemoryGame2 exercise17;
    public MemoryMatchScreen exercise18;
    public GameBoard exercise19;
    public CalendarView exercise20;

    public MenuState(GameCanvas view) {
        this.view = view;
        current = this;
    }

    /**
     * Makes an exercise current without starting it. A type outside the category lists (the calendar,
     * the start-up page 25) names its own text.
     */
    public void select(int type, int slot) {
        // This runs before gameType is overwritten because release hands gameType to
        // exercise3.release, which needs 3 or 4 of the exercise being left.
        release();
        gameType = type;
        exerciseIndex = slot;
        titleTextId = GameUtil.titleText(type);
        // The description is the text right after the title, so a title id of 140 gives a
        // description of 141. Without a title, as for the start-up page 25, textId becomes 25.
        textId = titleTextId < 0 ? type : titleTextId + 1;
    }

    /**
     * Creates the screen object of the current type for series {@code variant}. For the calendar,
     * series 1 reopens it on the newest result after a daily training.
     */
    public void setSubScreen(int variant) {
        // Frees and nulls the previous screen object first, so after the switch only the new one
        // is set.
        release();
        switch (gameType) {
            case 0:
                reactionExercise = new StageScreen(view, variant);
                break;
            case 1:
                gridExercise = new CardScreen(view, variant);
                break;
            case 2:
                keypadExercise = new SpriteBoard(view, variant);
                break;
            case 3:
            case 4:
                // The scene gets gameType so that one class can run both type 3 and type 4.
                exercise3 = new GameScene(view, variant, gameType);
                break;
            case 5:
                exercise5 = new GameScreen3(view, variant);
                break;
            case 6:
                exercise6 = new MatchGame(view, variant);
                break;
            case 7:
                exercise7 = new MemoryGame(view, variant);
                break;
            case 8:
                exercise8 = new RoundScreen(view, variant);
                break;
            case 9:
                exercise9 = new StackGame(view, variant);
                break;
            case 10:
                exercise10 = new LevelScene(view, variant);
                break;
            case 11:
                exercise11 = new GameScreen2(view, variant);
                break;
            case 12:
                exercise12 = new ResultScreen(view, variant);
                break;
            case 13:
                exercise13 = new OrderGame(view, variant);
                break;
            case 14:
                exercise14 = new TrainingScreen(view, variant);
                break;
            case 15:
                exercise15 = new GameScreen(view, variant);
                break;
            case 16:
                exercise16 = new PuzzleScreen(view, variant);
                break;
            case 17:
                exercise17 = new MemoryGame2(view, variant);
                break;
            case 18:
                exercise18 = new MemoryMatchScreen(view, variant);
                break;
            case 19:
                exercise19 = new GameBoard(view, variant);
                break;
            case 20:
                // The calendar takes no series; variant only decides whether it opens on its
                // newest page.
                exercise20 = new CalendarView(view);
                if (variant == 1) {
                    exercise20.openLastPage();
                }
                break;
            // An unknown type creates nothing and leaves every field null.
            default:
                break;
        }
    }

    /**
     * Frees the images and sounds of the exercise that was running, once it has ended or been left.
     */
    private void release() {
        // The chain stops at the first non-null field. Because at most one is set, that is the
        // running exercise.
        if (reactionExercise != null) {
            // The first three types are released through static methods of their classes, which
            // stop their sounds; their objects are not called.
            StageScreen.cancelSounds();
        } else if (gridExercise != null) {
            CardScreen.stop();
        } else if (keypadExercise != null) {
            SpriteBoard.releaseSounds();
        } else if (exercise3 != null) {
            // Passes gameType, which still holds 3 or 4 for the scene being released.
            exercise3.release(gameType);
        } else if (exercise5 != null) {
            exercise5.release();
        } else if (exercise6 != null) {
            exercise6.release();
        } else if (exercise7 != null) {
            exercise7.release();
        } else if (exercise8 != null) {
            exercise8.release();
        } else if (exercise9 != null) {
            exercise9.release();
        } else if (exercise10 != null) {
            exercise10.release();
        } else if (exercise11 != null) {
            exercise11.dispose();
        } else if (exercise12 != null) {
            exercise12.release();
        } else if (exercise13 != null) {
            exercise13.release();
        } else if (exercise14 != null) {
            exercise14.release();
        } else if (exercise15 != null) {
            exercise15.stop();
        } else if (exercise16 != null) {
            exercise16.releaseResources();
        } else if (exercise17 != null) {
            exercise17.release();
        } else if (exercise18 != null) {
            exercise18.release();
        } else if (exercise19 != null) {
            exercise19.release();
        } else if (exercise20 != null) {
            exercise20.dispose();
        }
        // Every field is cleared whatever the chain did, so the old objects can be collected and
        // the next creation starts with all fields empty.
        reactionExercise = null;
        gridExercise = null;
        keypadExercise = null;
        exercise3 = null;
        exercise5 = null;
        exercise6 = null;
        exercise7 = null;
        exercise8 = null;
        exercise9 = null;
        exercise10 = null;
        exercise11 = null;
        exercise12 = null;
        exercise13 = null;
        exercise14 = null;
        exercise15 = null;
        exercise16 = null;
        exercise17 = null;
        exercise18 = null;
        exercise19 = null;
        exercise20 = null;
    }
}
