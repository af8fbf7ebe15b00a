/*
 * Covers the ways play is paused, resumed and ended: the soft keys inside a stage, the canvas's
 * hideNotify, and the emulator's pauseApp, startApp and destroyApp reached through MIDletBridge.
 * Each test gets to play or to the menu with the Phone helpers, triggers one of these, and then
 * checks the canvas state number, the current menu, the stage and the fields that are cleared.
 * State 19 is the pause state in every test here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {

    /**
     * Scans the stage's particle table and treats a first byte of -1 as an empty slot, so any
     * other first byte counts as a particle shown.
     */
    boolean particlesShown() {
        for (byte[] particle : (byte[][]) Phone.get(phone.stage(), "particles")) {
            if (particle[0] != -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSoftKeyPausesOverParticlesAndContinueGoesOnWhereItWas() throws Exception {
        phone = new Phone().playing();
        phone.walkTo(4);
        // SOFT1 pauses with Continue as the first item, and waiting for particles makes sure the
        // pause is entered while particles are drawn.
        phone.press(Phone.SOFT1);
        assertEquals(19, phone.state());
        assertEquals("Continue", ((String[]) Phone.get(phone.canvas(), "currentMenu"))[0]);
        Phone.waitFor(this::particlesShown, 2000);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.state());
        // Continue returns to state 2 with the player still on the cell it stood on, and the walk
        // after it shows that keys move the player again.
        assertArrayEquals(new int[] {4, 9}, phone.cell());
        phone.walkTo(3);
    }

    @Test
    public void quitFromThePauseMenuResetsScoreStageAndLives() throws Exception {
        phone = new Phone().playing();
        // On the way to column 10 the player crosses the $ at column 8 of the map row, which is
        // worth 100.
        phone.walkTo(10);
        assertEquals(100, phone.value("score"));
        // Key code -7 also pauses, and DOWN then FIRE picks its second item, P2 Quit.
        phone.press(-7);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.state());
        assertNull(phone.stage());
        assertEquals(0, phone.value("score"));
        assertEquals(1, phone.value("currentLevel"));
        // Lives go back to 3 even though the L at column 10 had raised them to 4.
        assertEquals(3, phone.value("lives"));
        assertEquals("New game", ((String[]) Phone.get(phone.canvas(), "currentMenu"))[1]);
    }

    @Test
    public void hidingTheGamePausesPlayAndOnTheOpeningScreenQuits() throws Exception {
        phone = new Phone().playing();
        Phone.call(phone.canvas(), "hideNotify");
        assertEquals(19, phone.state());
        // tearDown only ends the phone held in the field last, so the first one is ended here
        // before a second is started.
        phone.destroy();

        phone = new Phone();
        Phone.waitFor(() -> phone.state() == 1, 2000);
        // During the opening screen, state 1, hideNotify ends the midlet rather than pausing.
        Phone.call(phone.canvas(), "hideNotify");
        assertNull(Phone.get(phone.midlet, "game"));
    }

    @Test
    public void thePhonePausesResumesAndEndsTheMidlet() throws Exception {
        phone = new Phone().playing();
        Object canvas = phone.canvas();
        // pauseApp puts play in the pause state, and startApp keeps the same canvas with its
        // thread alive and leaves it paused.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(19, phone.state());
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals(canvas, phone.canvas());
        assertTrue(((Thread) Phone.get(canvas, "gameThread")).isAlive());
        assertEquals(19, phone.state());

        // The level manager is read before destroyApp so that its frames can still be checked once
        // the canvas has dropped it.
        Object loader = Phone.get(canvas, "levelManager");
        Phone.call(phone.midlet, "destroyApp", true);
        assertNull(Phone.get(canvas, "currentStage"));
        assertNull(Phone.get(loader, "frames"));
        assertNull(Phone.get(phone.midlet, "game"));
    }

    @Test
    public void thePhonesPauseLeavesTheMainMenuAsItWas() throws Exception {
        phone = new Phone().atMenu();
        // A phone pause at the menu changes neither the state nor the items, and Continue still
        // starts stage 1.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals(4, phone.state());
        assertArrayEquals(new String[] {"Continue", "New game", "Sound on", "Help", "Exit"},
                (String[]) Phone.get(phone.canvas(), "currentMenu"));
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.state() == 2 && phone.stage() != null, 15000);
        assertEquals(1, phone.value("currentLevel"));
    }
}
