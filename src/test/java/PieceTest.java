/*
 * Exercises the computer-controlled pieces of the first stage. Each piece is found in the stage's
 * pieces array by its mode, which MakeData writes as 1 to 4 for the w, c, s and h letters of its
 * map. One test shoots a piece down and looks for an item it spawns, and one watches the hop piece
 * pace its ledge. The last pauses play, then calls chooseMove directly with a player column, row 9
 * and a Kind constant loaded through the MIDlet's class loader. The KEY constants are the move
 * codes chooseMove returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PieceTest extends GameTest {

    static final int KEY_LEFT = 0x5000, KEY_RIGHT = 0x6000, KEY_DOWN = 0x8000, KEY_FIRE = 0x9000;

    /**
     * Returns the first piece with the given mode, or fails with that mode as the message.
     */
    Object piece(int mode) {
        for (Object piece : (Object[]) Phone.get(phone.stage(), "pieces")) {
            if (Phone.num(piece, "mode") == mode) {
                return piece;
            }
        }
        throw new AssertionError(mode);
    }

    /**
     * Kind lives in the emulator's MIDlet class loader, so it is loaded by name there and its
     * public static field read with a null target.
     */
    Object kind(String name) throws Exception {
        Class<?> kind = phone.midlet.getClass().getClassLoader().loadClass("Kind");
        return kind.getField(name).get(null);
    }

    /**
     * The row is fixed at 9, the row of the player's start and of pieces w, c and s in the map.
     */
    int chooseMove(Object piece, int column, String kind) throws Exception {
        return ((Number) Phone.call(piece, "chooseMove", column, 9, kind(kind))).intValue();
    }

    @Test
    public void aPieceShotDownScoresAndDropsAnItem() throws Exception {
        phone = new Phone().playing();
        phone.walkTo(18);
        phone.holdUntil(Phone.RIGHT, () -> phone.playerState().equals("2"));
        Object wander = piece(1);
        // The condition itself presses FIRE, so a shot goes off on every check until the wander
        // piece reports handled, for up to 15 seconds.
        Phone.waitFor(() -> {
            phone.press(Phone.FIRE);
            return (Boolean) Phone.get(wander, "handled");
        }, 15000);
        // the chase piece behind it may fall to the same volley
        assertTrue(phone.value("score") == 100 + 60 || phone.value("score") == 100 + 60 + 80);
        Phone.waitFor(() -> !(Boolean) Phone.get(wander, "active"), 5000);
        assertTrue(Phone.num(phone.stage(), "hitCount") >= 1);
        boolean dropped = false;
        // The wander piece starts at column 23, so columns 19 to 26 of row 9 are searched for a
        // spawned cell.
        for (int column = 19; column < 27; column++) {
            Object cell = Phone.call(phone.stage(), "getForegroundCell", column, 9);
            dropped |= cell != null && (Boolean) Phone.call(cell, "isSpawned");
        }
        assertTrue(dropped);
    }

    @Test
    public void theHopPieceWalksItsLedgeBothWays() throws Exception {
        phone = new Phone().playing();
        // The hop piece starts at column 20 of row 4 above the ground of row 5. About ten seconds
        // of samples must show it on both sides of its start and never off that row.
        Object hop = piece(4);
        int first = Phone.num(hop, "cellX");
        int least = first, most = first;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            int column = Phone.num(hop, "cellX");
            least = Math.min(least, column);
            most = Math.max(most, column);
            assertEquals(4, Phone.num(hop, "cellY"));
        }
        assertTrue(least < first && most > first);
        assertTrue(least >= 6 && most <= 30);
    }

    @Test
    public void computerPiecesTurnFireAndRushByTheirModes() throws Exception {
        phone = new Phone().playing();
        // Play is paused so the game thread leaves the pieces alone while chooseMove is called
        // from the test.
        phone.press(Phone.SOFT1);
        assertEquals(19, phone.state());

        Object wander = piece(1);
        // With the player at column 6, left of the wander piece at 23, it chooses KEY_LEFT.
        assertEquals(KEY_LEFT, chooseMove(wander, 6, "KIND_2"));

        Object chase = piece(2);
        // With the player in the chase piece's own column 27 it fires first; the loop then calls
        // again while the result is -1 until it turns to KEY_DOWN, at most 20 times.
        assertEquals(KEY_FIRE, chooseMove(chase, 27, "KIND_1"));
        int move = -1;
        for (int call = 0; call < 20 && move == -1; call++) {
            move = chooseMove(chase, 27, "KIND_1");
        }
        assertEquals(KEY_DOWN, move);

        Object sweep = piece(3);
        // The sweep piece logs each move as a string in commands, so after one KEY_LEFT the
        // vector's last entry is its text.
        Vector<?> commands = (Vector<?>) Phone.get(sweep, "commands");
        assertEquals(KEY_LEFT, chooseMove(sweep, 8, "KIND_1"));
        assertEquals(String.valueOf(KEY_LEFT), commands.lastElement());
        // A pending rush makes the next call add five commands, the last of them KEY_RIGHT, giving
        // 1 + 5 entries.
        Phone.set(sweep, "rushPending", true);
        chooseMove(sweep, 8, "KIND_1");
        assertEquals(1 + 5, commands.size());
        assertEquals(String.valueOf(KEY_RIGHT), commands.lastElement());
    }
}
