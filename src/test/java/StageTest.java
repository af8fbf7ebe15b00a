/*
 * Runs the flow between stages: the teleporter and the exit, the bonus tally, game over with a
 * saved high score, and the ending after the last stage. Tests follow the canvas's state numbers
 * and its stateTimer, and they preset counters by reflection or call beginBonus directly to reach
 * each case without playing it through.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest extends GameTest {

    @Test
    public void theTeleporterAndTheExitLeadThroughTheBonusToTheNextStage() throws Exception {
        phone = new Phone().playing();
        // Column 20 lies above the T in row 10, whose map entry sends the player to column 9 of
        // row 4, and walking right from there reaches the exit at column 29.
        phone.walkTo(20);
        Phone.waitFor(() -> phone.cell()[0] == 9 && phone.cell()[1] == 4, 10000);
        phone.rest();
        phone.holdUntil(Phone.RIGHT, () -> phone.state() == 6);
        // FIRE is pressed only once stateTimer reads 402, and then stage 2 starts at the same cell
        // and record 2 holds 2.
        Phone.waitFor(() -> phone.value("stateTimer") == 402, 40000);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.state() == 2 && phone.stage() != null, 5000);
        assertEquals(2, phone.value("currentLevel"));
        assertArrayEquals(new int[] {3, 9}, phone.cell());
        assertEquals("2", Phone.option(2));
    }

    @Test
    public void theBonusPaysForAccuracyAndForHealthKept() throws Exception {
        phone = new Phone().playing();
        // Three hits from four shots give an accuracy of 75, so the score is 75 * 10 + 500 = 1250.
        Phone.set(phone.canvas(), "actionCount", 4);
        Phone.set(phone.stage(), "hitCount", 3);
        Phone.call(phone.canvas(), "beginBonus");
        Phone.waitFor(() -> phone.value("stateTimer") >= 401, 40000);
        assertEquals(75, phone.value("bonusPercent"));
        assertEquals(75 * 10 + 500, phone.value("score"));

        // on the next stage no shots, and 10 health lost: only the 200 point damage bonus
        Phone.waitFor(() -> phone.value("stateTimer") == 402, 5000);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.state() == 2 && phone.stage() != null && Phone.num(phone.stage(), "animPhase") == 4, 15000);
        Phone.waitFor(() -> Phone.num(phone.stage(), "animPhase") == -1, 5000);
        // Score and shots are zeroed and health set to 90, so only the damage part of the bonus
        // adds to the score.
        Phone.set(phone.canvas(), "score", 0);
        Phone.set(phone.canvas(), "actionCount", 0);
        Phone.set(phone.canvas(), "health", 90);
        Phone.call(phone.canvas(), "beginBonus");
        Phone.waitFor(() -> phone.value("stateTimer") >= 401, 40000);
        assertEquals(200, phone.value("score"));
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndSavesTheHighScore() throws Exception {
        phone = new Phone().playing();
        // With one life left, the fall to the left ends the game in state 18, and the menu returns
        // with 2000 both in record 3 and in highScore.
        Phone.set(phone.canvas(), "lives", 1);
        Phone.set(phone.canvas(), "score", 2000);
        phone.holdUntil(Phone.LEFT, () -> phone.state() == 18);
        Phone.waitFor(() -> phone.state() == 4, 10000);
        assertEquals("2000", Phone.option(3));
        assertEquals(2000, phone.value("highScore"));
    }

    @Test
    public void finishingTheLastStageShowsTheEndingThenGameOver() throws Exception {
        phone = new Phone().atMenu();
        // MakeData writes maps 1 to 11, and a maxLevel of 11 makes Continue start the last of
        // them.
        Phone.set(phone.canvas(), "maxLevel", 11);
        phone.playing();
        assertEquals(11, phone.value("currentLevel"));
        Phone.call(phone.canvas(), "beginBonus");
        // After the last stage the bonus leads to state 20 and then to state 18, game over;
        // maxLevel stays 11 and scrollIndex ends at -10.
        Phone.waitFor(() -> phone.state() == 20, 40000);
        Phone.waitFor(() -> phone.state() == 18, 30000);
        Phone.waitFor(() -> phone.state() == 4, 10000);
        assertEquals(11, phone.value("maxLevel"));
        assertEquals(-10, phone.value("scrollIndex"));
    }
}
