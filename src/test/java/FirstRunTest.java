import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Checks the first-run question: with no saved options the menu asks about the tutorial while
 * music plays. No closes the question, and after a restart Yes opens mode 8 with inputMode 2.
 */
public class FirstRunTest
{
    @Test
    public void withoutSavedOptionsTheMenuAsksForTheTutorialNoClosesItYesStartsIt() throws Exception
    {
        GameScreen game = Phone.toMenu();
        assertEquals(1, game.inputState);
        assertEquals("View the tutorial?", Phone.text(game.listTitle2));
        assertEquals(Player.STARTED, game.player.getState());
        // Fire on the first answer, No, closes the question and leaves mode 3.
        Phone.press(Phone.FIRE);
        assertEquals(0, game.inputState);
        assertEquals(3, game.mode);

        // The question comes back after the restart, so answering No saved nothing.
        game = Phone.restart();
        Phone.toMenu();
        assertEquals(1, game.inputState);
        // Down then Fire picks Yes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMode(8, 3000);
        assertEquals(2, game.inputMode);
    }
}
