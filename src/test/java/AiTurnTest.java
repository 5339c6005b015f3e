/*
 * Checks the computer's turn: key 0 ends the player's turn, the computer lowers the player's
 * soldiers' health, and the turn banner returns to the player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AiTurnTest
{
    @Test
    public void theComputerThinksShootsWithTheSameHandlersAndHandsThePlayBack() throws Exception
    {
        final GameScreen game = Phone.toMission();
        final Player2 a = (Player2) game.teams[0].units.items[0], b = (Player2) game.teams[0].units.items[1];
        int health = a.health + b.health;
        Phone.press(Phone.KEY_0);
        assertEquals(1, game.currentTeamIndex);
        // The banner is read only once fadeStep reaches 1 after the hand-over.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.fadeStep == 1; } }, 3000));
        assertEquals("Turn 2", Phone.nextTurn().substring(0, 6));
        // Combined health must drop, yet both soldiers stay alive.
        assertTrue(a.health + b.health < health);
        assertEquals(2, game.teams[0].units.size);
    }
}
