/*
 * Checks that the main-menu cursor stays at 0 when moved up and stops at 7, Exit, when moved down.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void upAndDownWalkTheEightEntriesAndStopAtTheEnds() throws Exception
    {
        GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        assertEquals(0, game.cursor);
        // Nine Downs would pass the end, yet the cursor stops at 7.
        for (int i = 0; i < 9; i++) Phone.press(Phone.DOWN);
        assertEquals(7, game.cursor);
        assertEquals("Exit", Phone.text(game.mainMenuItems[game.cursor]));
        Phone.press(Phone.UP);
        assertEquals(6, game.cursor);
    }
}
