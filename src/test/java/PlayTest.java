/*
 * Plays the first stage through the Phone helpers and checks the canvas counters: starting values,
 * walking, jumping, climbing and falling, shots with ammo and heat, pickups, the laser, falls out
 * of the map, contact and shots from pieces, and debug mode. Cells are those of the MakeData map.
 * The player starts at column 3 of row 9, the ladder runs up column 5 to row 4, and the pickups
 * lie on row 9 from the hazard at 7 to the second ammo pack at 12.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTest {

    @Test
    public void continueStartsTheStageWithFreshCounters() throws Exception {
        // FIRE on Continue passes through state 11 before play begins in state 2.
        phone = new Phone().atMenu();
        phone.press(Phone.FIRE);
        assertEquals(11, phone.state());
        Phone.waitFor(() -> phone.state() == 2 && phone.stage() != null, 10000);
        assertEquals(0, phone.value("score"));
        assertEquals(3, phone.value("lives"));
        assertEquals(100, phone.value("health"));
        assertEquals(99, phone.value("ammo"));
        assertArrayEquals(new int[] {3, 9}, phone.cell());
    }

    @Test
    public void thePlayerWalksTurnsJumpsClimbsAndFallsOffLedges() throws Exception {
        phone = new Phone().playing();
        // LEFT is held only until the actor state reads 1, so the player turns without leaving
        // column 4.
        phone.walkTo(4);
        phone.holdUntil(Phone.LEFT, () -> phone.playerState().equals("1"));
        assertArrayEquals(new int[] {4, 9}, phone.cell());
        phone.walkTo(3);

        // As the HELP text says, 2 jumps on the spot and 3 jumps sideways; the sideways jump lands
        // on column 4 of the same row 9.
        phone.holdUntil('2', () -> phone.playerState().equals("7"));
        Phone.waitFor(() -> phone.playerState().equals("1"), 3000);
        phone.holdUntil('3', () -> phone.cell()[0] == 4);
        Phone.waitFor(() -> !(Boolean) Phone.get(phone.player(), "inMotion"), 3000);
        assertEquals(9, phone.cell()[1]);
        phone.rest();
        phone.holdUntil(Phone.DOWN, () -> "34".contains(phone.playerState()));

        // The player climbs to row 4, partway down to row 7 and up again, then steps left off the
        // ledge at column 4, where row 5 has no ground, and falls back to row 9.
        phone.walkTo(5);
        phone.holdUntil(Phone.UP, () -> phone.cell()[1] == 4);
        phone.rest();
        phone.holdUntil(Phone.DOWN, () -> phone.cell()[1] == 7);
        phone.rest();
        phone.holdUntil(Phone.UP, () -> phone.cell()[1] == 4);
        phone.rest();
        phone.holdUntil(Phone.LEFT, () -> phone.cell()[0] == 4);
        Phone.waitFor(() -> phone.cell()[1] == 9, 3000);
        assertArrayEquals(new int[] {4, 9}, phone.cell());
    }

    @Test
    public void shotsSpendAmmoThatComesBackAndTooMuchHeatBlocksThem() throws Exception {
        phone = new Phone().playing();
        // Five FIRE presses count five actions, spend ammo, and the ammo refills to 99 within five
        // seconds.
        for (int shot = 0; shot < 5; shot++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(5, phone.value("actionCount"));
        assertTrue(phone.value("ammo") < 99);
        Phone.waitFor(() -> phone.value("ammo") == 99, 5000);

        // After a heat of 95, the # and * presses together raise actionCount by only one. Once the
        // alarm clears, 5 counts again.
        Phone.set(phone.canvas(), "heat", 95);
        phone.press('#');
        assertTrue((Boolean) Phone.get(phone.canvas(), "alarm"));
        phone.press('*');
        assertEquals(6, phone.value("actionCount"));
        Phone.waitFor(() -> !(Boolean) Phone.get(phone.canvas(), "alarm"), 5000);
        phone.press('5');
        assertEquals(7, phone.value("actionCount"));
    }

    @Test
    public void pickupsChangeScoreHealthLivesAndAmmo() throws Exception {
        phone = new Phone().playing();
        // Crossing to 12 passes every pickup. Health is 100 - 35 for the hazard + 20, which gives
        // 85. The $ adds 100 to the score, the L adds a life, and the two ammo packs, written as
        // 50 and 60, leave ammo at 60.
        phone.walkTo(12);
        assertEquals(100, phone.value("score"));
        assertEquals(100 - 35 + 20, phone.value("health"));
        assertEquals(4, phone.value("lives"));
        assertEquals(60, phone.value("ammo"));
        assertEquals(2, ((Number) Phone.call(phone.canvas(), "getShotLevel")).intValue());
    }

    @Test
    public void theLaserTakesHealthUntilALifeIsLost() throws Exception {
        phone = new Phone().playing();
        phone.walkTo(5);
        // From the top of the ladder the player walks right to column 7, under the laser marker M
        // in row 0, and stays until a life is gone and it respawns at column 3 with full health.
        phone.holdUntil(Phone.UP, () -> phone.cell()[1] == 4);
        phone.rest();
        phone.holdUntil(Phone.RIGHT, () -> phone.cell()[0] == 7);
        Phone.waitFor(() -> phone.value("lives") == 2 && phone.value("health") == 100 && phone.cell()[0] == 3, 20000);
    }

    @Test
    public void fallingOutOfTheMapCostsALife() throws Exception {
        phone = new Phone().playing();
        // Row 10 has no ground at columns 1 and 2, so walking left from 3 drops the player out of
        // the map.
        phone.holdUntil(Phone.LEFT, () -> phone.value("lives") == 2);
        Phone.waitFor(() -> phone.cell()[0] == 3, 5000);
    }

    @Test
    public void aPieceThatRunsIntoThePlayerHurtsIt() throws Exception {
        phone = new Phone().playing();
        phone.walkTo(5);
        Object hop = null;
        for (Object piece : (Object[]) Phone.get(phone.stage(), "pieces")) {
            hop = Phone.num(piece, "mode") == 4 ? piece : hop;
        }
        // The loop above may assign hop more than once, so a final copy is needed for the lambda.
        Object walker = hop;
        // climb while the hop piece walks away, so that it comes back to a player standing still
        Phone.waitFor(() -> Phone.num(walker, "lastMove") == 0x6000 && Phone.num(walker, "cellX") > 10, 20000);
        phone.holdUntil(Phone.UP, () -> phone.cell()[1] == 4);
        phone.rest();
        Phone.waitFor(() -> phone.value("health") == 50, 20000);
    }

    @Test
    public void theShotsOfAPieceHurtThePlayer() throws Exception {
        phone = new Phone().playing();
        // At column 18 the player stands in range of the pieces' shots and must lose at least 10
        // health within ten seconds.
        phone.walkTo(18);
        int health = phone.value("health");
        Phone.waitFor(() -> phone.value("health") <= health - 10, 10000);
    }

    @Test
    public void inDebugModeNoLifeIsLost() throws Exception {
        // The debug code is typed in help, as in MenuTest, before Continue starts play.
        phone = new Phone().atMenu();
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.type("*7474#");
        phone.playing();
        // Crossing the hazard at column 7 leaves health at 100, and the fall at column 2 still
        // respawns the player at 3 with all three lives.
        phone.walkTo(7);
        assertEquals(100, phone.value("health"));
        phone.holdUntil(Phone.LEFT, () -> phone.cell()[0] == 2);
        Phone.waitFor(() -> phone.cell()[0] == 3, 5000);
        assertEquals(3, phone.value("lives"));
    }
}
