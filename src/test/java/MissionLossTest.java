/*
 * Checks losing: the player ends each turn until the computer kills both soldiers. The loss page
 * appears with no player soldiers left, and mission progress stays as it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionLossTest
{
    @Test
    public void whenTheComputerDefeatsThePlayersSoldiersTheMissionIsLostAndTheHqReturns() throws Exception
    {
        final GameScreen game = Phone.toMission();
        // At most 12 rounds, ending early once page type 6 appears.
        for (int turn = 0; turn < 12 && game.pageType != 6; turn++)
        {
            Phone.press(Phone.KEY_0);
            Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.currentTeamIndex == 1; } }, 3000);
            // Up to 30 seconds for the computer's turn to end in either the result page or a new
            // banner for the player.
            Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.pageType == 6
                || game.currentTeamIndex == 0 && game.actionState == 15; } }, 30000);
            // Up closes the banner so the next round can start.
            if (game.pageType != 6) Phone.press(Phone.UP);
        }
        assertEquals("You have lost!", Phone.page(6));
        assertEquals(0, game.teams[0].units.size);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
        // Mission 1 stays 0 and the rest stay -1.
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, GameScreen.missionProgress);
    }
}
