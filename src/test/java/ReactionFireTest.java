/*
 * Checks that the computer team's turn ends the mission by wiping out its own soldiers while both
 * player soldiers live.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ReactionFireTest
{
    @Test
    public void soldiersOnOverwatchShootBackWhenTheComputerShoots() throws Exception
    {
        final GameScreen game = Phone.toMission();
        Phone.action(3);
        Phone.action(3);
        // Action 3 is given to each of the two player soldiers, which must pass the turn to team 1
        // within three seconds.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.currentTeamIndex == 1; } }, 3000));
        assertEquals("Mission Completed!", Phone.page(6));
        assertEquals(0, game.teams[1].units.size);
        assertEquals(2, game.teams[0].units.size);
    }
}
