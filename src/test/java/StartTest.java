/*
 * Starts the MIDlet and checks that the screen shows a MainCanvas whose gameThread is alive and
 * that the midlet's game field holds that same canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void theMidletShowsTheGameCanvasWithItsRenderThreadRunning() throws Exception {
        phone = new Phone();
        assertEquals("MainCanvas", phone.canvas().getClass().getName());
        Thread thread = (Thread) Phone.get(phone.canvas(), "gameThread");
        assertTrue(thread.isAlive());
        assertEquals(phone.canvas(), Phone.get(phone.midlet, "game"));
    }
}
