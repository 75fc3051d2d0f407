import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs J7-J26 for the exercises of the fourth family (category 3) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily4Test extends PracticeBase {

    @Test
    public void targetOverObjects() throws Exception {
        playsToRecordedResult(0);
    }

    @Test
    public void keysOnTheBeat() throws Exception {
        playsToRecordedResult(5);
    }

    @Test
    public void aimAndPower() throws Exception {
        playsToRecordedResult(8);
    }

    @Test
    public void rightFrame() throws Exception {
        playsToRecordedResult(9);
    }

    @Test
    public void fallThroughTheGaps() throws Exception {
        playsToRecordedResult(11);
    }
}
