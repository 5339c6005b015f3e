import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Plays a two-player match on the map Crossing. Player 1 takes side 1 and emblem 1, player 2 keeps
 * side 0, and neither team is aggressive. The turn banner passes between players, player 1's turn
 * 2 defeats the enemy, and the match names player 1 as winner.
 */
public class MultiplayerTest
{
    @Test
    public void twoPlayersSetUpTakeTurnsAndTheMatchNamesItsWinner() throws Exception
    {
        final GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.menu(1);
        Phone.settle(5);
        // The map list holds one map and then Back.
        assertEquals("Crossing", Phone.text(game.listItems2[0]));
        assertEquals("Back", Phone.text(game.listItems2[1]));
        Phone.press(Phone.FIRE);
        // Each player's screen 1 has its name in the header, and the second appears after the
        // first confirms.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.screen == 1; } }, 3000);
        Phone.settle(5);
        assertEquals("Player 1", Phone.text(game.headerLabel));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // Right, Down, Right set player 1's side and emblem to 1.
        assertEquals(1, GameScreen.playerFactions[0]);
        assertEquals(1, GameScreen.playerIcons[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return "Player 2".equals(Phone.text(game.headerLabel)); } }, 3000);
        Phone.settle(5);
        // Player 2 keeps side 0.
        assertEquals(0, GameScreen.playerFactions[1]);
        Phone.press(Phone.FIRE);

        Phone.waitMode(8, 3000);
        // inputMode 1 is the two-player mode here, against 2 for the tutorial.
        assertEquals(1, game.inputMode);
        // No team is run by the computer.
        assertFalse(game.teams[0].aggressive || game.teams[1].aggressive);
        assertEquals("Turn 1", Phone.page(2).substring(0, 6));
        assertEquals(0, game.currentTeamIndex);
        Phone.press(Phone.BACK);
        // The pause list in this mode has its ninth entry, Quit to main menu.
        assertEquals("Quit to main menu", Phone.text(game.listItems2[8]));
        // A second Back closes the pause list.
        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState == 14; } }, 3000);

        Phone.press(Phone.KEY_0);
        // Key 0 hands the turn to player 2, and the banner still reads Turn 1.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.currentTeamIndex == 1 && game.actionState == 15; } }, 5000));
        assertEquals("Turn 1", Phone.page(2).substring(0, 6));
        Phone.press(Phone.UP);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState == 14; } }, 3000);
        Phone.press(Phone.KEY_0);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.currentTeamIndex == 0 && game.actionState == 15; } }, 5000));
        // Turn 2 begins only when play returns to player 1.
        assertEquals("Turn 2", Phone.page(2).substring(0, 6));
        Phone.press(Phone.UP);
        Phone.defeatEnemies();
        // The winner's name and the message are split by a newline.
        assertEquals("Player 1\nwon the match!", Phone.page(6));
        Phone.press(Phone.FIRE);
        Phone.settle(3);
    }
}
