import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs J7-J26 for the exercises of the third family (category 2) of the practice menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeFamily3Test extends PracticeBase {

    @Test
    public void symbolKeys() throws Exception {
        playsToRecordedResult(2);
    }

    @Test
    public void dodge() throws Exception {
        playsToRecordedResult(3);
    }

    @Test
    public void countTheHops() throws Exception {
        playsToRecordedResult(12);
    }

    @Test
    public void findTheLetters() throws Exception {
        playsToRecordedResult(18);
    }

    @Test
    public void followTheCups() throws Exception {
        playsToRecordedResult(19);
    }
}
