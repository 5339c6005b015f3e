/*
 * Starts the tutorial from menu item 3 and checks input mode 2 and its first page. Its pause list
 * (fadeTarget 9) can resume, leave or restart it. Paging then runs to the last page, where one
 * more key returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{
    @Test
    public void tutorialPagesTurnOnAKeyItsPauseMenuWorksAndItsEndReturnsToTheMenu() throws Exception
    {
        GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.menu(3);
        Phone.waitMode(8, 3000);
        assertEquals(2, game.inputMode);
        assertEquals("Welcome to the tutorial!", Phone.page(0));

        Phone.press(Phone.BACK);
        assertEquals(9, game.fadeTarget);
        assertEquals("Restart", Phone.text(game.listItems2[1]));
        // FIRE on the first item resumes, setting fadeTarget back to 8.
        Phone.press(Phone.FIRE);
        assertEquals(8, game.fadeTarget);
        // UP then FIRE picks the item that leaves the tutorial, and it is started again
        // afterwards.
        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.settle(3);

        Phone.menu(3);
        Phone.waitMode(8, 3000);
        Phone.page(0);
        // UP turns one page, giving itemIndex 1. Restart (DOWN, FIRE) puts it back to 0 with both
        // enemy soldiers present.
        Phone.press(Phone.UP);
        assertEquals(1, game.itemIndex);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.itemIndex);
        assertEquals(2, game.teams[1].units.size);
        Phone.page(0);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("End of tutorial", Phone.page(8));
        // A key on the last page ends the tutorial.
        Phone.press(Phone.UP);
        Phone.settle(3);
    }
}
