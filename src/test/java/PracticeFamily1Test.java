import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs J7-J26 for the exercises of the first family (category 0) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily1Test extends PracticeBase {

    @Test
    public void cardPick() throws Exception {
        playsToRecordedResult(1);
    }

    @Test
    public void matchTheCentre() throws Exception {
        playsToRecordedResult(6);
    }

    @Test
    public void spotTheChange() throws Exception {
        playsToRecordedResult(10);
    }

    @Test
    public void twinCells() throws Exception {
        playsToRecordedResult(14);
    }

    @Test
    public void memorisedWord() throws Exception {
        playsToRecordedResult(15);
    }
}
