/*
 * Checks that End Turn in the pause menu passes the turn to the computer, and that the next turn
 * adds a third enemy soldier near row 10, column 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndTurnTest
{
    @Test
    public void pauseEndTurnPassesToTheComputerAndTheNewTurnBringsReinforcements() throws Exception
    {
        final GameScreen game = Phone.toMission();
        assertEquals(2, game.teams[1].units.size);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        // Two Downs reach the third pause entry.
        Phone.press(Phone.DOWN);
        assertEquals("End Turn", Phone.text(game.listItems2[game.listCursor]));
        Phone.press(Phone.FIRE);
        assertEquals(1, game.currentTeamIndex);
        Phone.nextTurn();
        // After the turn, defaultTileState is 1.
        assertEquals(1, game.defaultTileState);
        assertEquals(3, game.teams[1].units.size);
        Player2 recruit = (Player2) game.teams[1].units.items[2];
        // posY and posX are pixels in 24-pixel tiles, so each is divided to get its row and
        // column, within one tile either way.
        assertTrue(Math.abs(recruit.posY / 24 - 10) <= 1 && Math.abs(recruit.posX / 24 - 8) <= 1);
    }
}
