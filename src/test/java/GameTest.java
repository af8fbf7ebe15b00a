import org.junit.After;

/** Each test starts its own phone; this ends it. */
abstract class GameTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.destroy();
    }
}
