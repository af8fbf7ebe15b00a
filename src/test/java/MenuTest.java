/*
 * Drives the main menu through the headless Phone. Each test starts a fresh phone and waits for
 * state 4, the state atMenu waits for. It then sends key codes with press or type and reads the
 * canvas's private fields and methods by name through Phone's reflection helpers. The checks cover
 * the opening screen's text lookups, cursor wrap in both directions, the sound choice written to
 * the record store and read back on a restart, help scrolling, the typed code that sets debugMode,
 * the question New game asks first, and Exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GameTest's After hook destroys whatever phone a test last put in the phone field.
 */
public class MenuTest extends GameTest {

    @Test
    public void theOpeningScreenGivesWayToTheMenuByItself() throws Exception {
        phone = new Phone();
        Object canvas = phone.canvas();
        // The text lookups below must already work during state 1, before atMenu waits for state
        // 4.
        Phone.waitFor(() -> phone.state() == 1, 2000);
        // HSC is a key of the PERM set that MakeData writes, paired there with HI-SCORE.
        assertEquals("HI-SCORE", Phone.call(canvas, "getText", "HSC"));
        // EN is the first UTF string MakeData writes into export.dat.
        assertEquals("EN", Phone.call(canvas, "getHeader"));
        phone.atMenu();
        // Sound on is MM3's Sound with its trailing space, joined to ON's on, so the label depends
        // on that space in MakeData.
        assertArrayEquals(new String[] {"Continue", "New game", "Sound on", "Help", "Exit"},
                (String[]) Phone.get(canvas, "currentMenu"));
    }

    @Test
    public void theCursorWrapsAroundBothWays() throws Exception {
        phone = new Phone().atMenu();
        // With five items, UP from index 0 wraps to the last one, 4.
        phone.press(Phone.UP);
        assertEquals(4, Phone.num(phone.canvas(), "menuIndex"));
        // From 4, the 8 key moves forward past the last item and back to 0.
        phone.press('8');
        assertEquals(0, Phone.num(phone.canvas(), "menuIndex"));
        phone.press(Phone.DOWN);
        // DOWN makes the index 1, and 2 moves it back to 0, so 2 steps the other way.
        phone.press('2');
        assertEquals(0, Phone.num(phone.canvas(), "menuIndex"));
    }

    @Test
    public void theSoundChoiceIsSavedAndReadOnTheNextStart() throws Exception {
        phone = new Phone().atMenu();
        // Two DOWN presses from 0 reach index 2, the sound item, and FIRE flips it.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Sound off", ((String[]) Phone.get(phone.canvas(), "currentMenu"))[2]);
        // Records follow Phone.option: 1 holds the sound flag, now 0, 2 the highest stage, 3 the
        // high score.
        assertEquals("0", Phone.option(1));
        assertEquals("1", Phone.option(2));
        assertEquals("1500", Phone.option(3));

        // With game cleared, startApp cannot reuse the old canvas, so the values checked below are
        // expected to come from the saved record.
        Phone.set(phone.midlet, "game", null);
        Phone.call(phone.midlet, "startApp");
        Object canvas = Phone.get(phone.midlet, "game");
        // The saved 0 shows both in the flag and in the label of item 2.
        assertEquals(0, Phone.num(canvas, "soundEnabled"));
        assertEquals("Sound off", ((String[]) Phone.get(canvas, "mainMenuItems"))[2]);
    }

    @Test
    public void helpScrollsToItsLastPageAndTheCodeTogglesDebugMode() throws Exception {
        phone = new Phone().atMenu();
        Object canvas = phone.canvas();
        // Two UP presses wrap from 0 to 4 and then to 3, Help, and FIRE enters state 16.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(16, phone.state());
        int lines = Phone.num(canvas, "textPageCount");
        // textPageCount DOWN presses are more than enough to reach the end. helpScroll then stops
        // at lines minus 4, so with 12 lines it would stop at 8.
        for (int i = 0; i < lines; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(lines - 4, Phone.num(canvas, "helpScroll"));
        // The 2 key scrolls back one line, as the HARR text in MakeData says.
        phone.press('2');
        assertEquals(lines - 5, Phone.num(canvas, "helpScroll"));
        phone.press(Phone.FIRE);
        assertEquals(4, phone.state());
        // Once help is left, its line key H0 yields an empty string.
        assertEquals("", Phone.call(canvas, "getText", "H0"));

        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(16, phone.state());
        // The code is typed inside help, and it both leaves help for state 4 and sets debugMode.
        phone.type("*7474#");
        assertEquals(4, phone.state());
        assertTrue((Boolean) Phone.get(canvas, "debugMode"));
    }

    @Test
    public void newGameOverSavedProgressAsksFirstAndYesClearsIt() throws Exception {
        phone = new Phone().atMenu();
        Object canvas = phone.canvas();
        // A maxLevel above 1 makes New game ask before it starts again.
        Phone.set(canvas, "maxLevel", 4);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // State 21 holds the yes or no question, whose choice is kept in confirmChoice.
        assertEquals(21, phone.state());
        phone.press(Phone.LEFT);
        // LEFT moves the choice to 1, and FIRE on it resets maxLevel to 1 and rewrites record 2 as
        // 1.
        assertEquals(1, Phone.num(canvas, "confirmChoice"));
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.num(canvas, "maxLevel"));
        assertEquals("1", Phone.option(2));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = new Phone().atMenu();
        Object canvas = phone.canvas();
        // UP from 0 wraps to Exit, the last item.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Exit drops the midlet's game, nulls the menu items and clears running, the flag
        // Phone.destroy also clears.
        assertNull(Phone.get(phone.midlet, "game"));
        assertNull(((String[]) Phone.get(canvas, "mainMenuItems"))[0]);
        assertFalse((Boolean) Phone.get(canvas, "running"));
    }
}
