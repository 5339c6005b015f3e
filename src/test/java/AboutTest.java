/*
 * Checks that main-menu entry 6 shows the version as its second list item and scrolls the credits,
 * and that Back returns to mode 3 with the list cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void aboutScrollsTheCreditsWithTheMidletVersionAndBackReturns() throws Exception
    {
        GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.menu(6);
        Phone.waitMode(11, 2000);
        assertEquals("Version 1.0.0", Phone.text(game.listItems[1]));
        int y = game.creditY;
        Thread.sleep(300);
        // creditY must fall within 300 ms with no key pressed.
        assertTrue(game.creditY < y);
        Phone.press(Phone.BACK);
        Phone.waitMode(3, 2000);
        assertNull(game.listItems);
    }
}
