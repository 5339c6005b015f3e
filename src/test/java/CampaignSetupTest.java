/*
 * Walks the single-player setup: a letter is typed into the name, the name is deleted past empty,
 * and the empty name is kept. Side 1 and emblem 1 are then chosen and lead to that side's HQ.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignSetupTest
{
    @Test
    public void nameIsTypedAndDeletedDownToEmptyThenSideAndEmblemLeadToTheirHq() throws Exception
    {
        GameScreen game = Phone.toSetup();
        assertEquals(3, game.screen);
        assertEquals("Player 1____", Phone.text(game.editBuffer));
        // The picker moves land on the character that then appears as the tenth, 'a'.
        for (int i = 0; i < 7; i++) Phone.press(Phone.UP);
        for (int i = 0; i < 9; i++) Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals("Player 1a___", Phone.text(game.editBuffer));
        for (int i = 0; i < 7; i++) Phone.press(Phone.DOWN);
        for (int i = 0; i < 8; i++) Phone.press(Phone.RIGHT);
        // The buffer holds nine characters, so ten Fire presses also delete once on an empty name
        // and leave it empty.
        for (int i = 0; i < 10; i++) Phone.press(Phone.FIRE);
        assertEquals("____________", Phone.text(game.editBuffer));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // An empty name is stored as a zero-length array, not as the default.
        assertEquals(0, GameScreen.playerNames[0].length);

        Phone.settle(4);
        assertEquals(2, game.screen);
        assertEquals(5, game.tiles.length);
        assertEquals(8, game.teams[0].units.size + game.teams[1].units.size);
        // Right, Down, Right pick side 1 and emblem 1, as the asserts after Fire show.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
        assertEquals(1, GameScreen.playerFactions[0]);
        assertEquals(1, GameScreen.playerIcons[0]);
        assertEquals(", Zarudas: HQ", Phone.text(game.headerLabel));
        // The HQ uses the level row of side 1.
        assertSame(game.levelGrid[1], game.currentSlotNames);
    }
}
