import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs J7-J26 for the exercises of the second family (category 1) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily2Test extends PracticeBase {

    @Test
    public void catchTheFlags() throws Exception {
        playsToRecordedResult(4);
    }

    @Test
    public void pairs() throws Exception {
        playsToRecordedResult(7);
    }

    @Test
    public void order() throws Exception {
        playsToRecordedResult(13);
    }

    @Test
    public void watchAndAnswer() throws Exception {
        playsToRecordedResult(16);
    }

    @Test
    public void refillTheGrid() throws Exception {
        playsToRecordedResult(17);
    }
}
