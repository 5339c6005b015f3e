/*
 * Checks the HQ: moving between missions, the briefing shown for an unlocked mission but not a
 * locked one, and the wrapped briefing staying within its measured height. The five-entry action
 * list opens and closes, and Back asks before leaving for the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HqTest
{
    @Test
    public void hqBrowsesMissionsShowsTheBriefingOpensItsActionsAndAsksBeforeLeaving() throws Exception
    {
        GameScreen game = Phone.toHq();
        assertEquals(0, game.currentLevel);
        // Five Rights stop at level 4, so the cursor does not go past the last mission.
        for (int i = 0; i < 5; i++) Phone.press(Phone.RIGHT);
        assertEquals(4, game.currentLevel);
        Phone.press(Phone.DOWN);
        assertEquals("locked: no briefing", 0, game.listState);
        // Five Lefts likewise stop at level 0.
        for (int i = 0; i < 5; i++) Phone.press(Phone.LEFT);
        assertEquals(0, game.currentLevel);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.listState);
        assertEquals("Mission 1: defeat every enemy soldier.", Phone.page(3));
        // the page is measured as tall as the briefing is drawn: at the popup's widths, each inked row lies above the height
        game.active = false;
        Thread.sleep(100);
        // A new mutable image is white, so the black text is the only colour 0.
        Image lines = Image.createImage(144, 60);
        game.textRenderer.selectFont(0);
        // Drawn at x 5 with a width of 140 and measured at a width of 125.
        game.textRenderer.drawWrappedText(lines.getGraphics(), game.items[0], 5, 2, 140);
        int height = game.textRenderer.measureWrappedHeight(game.items[0], 125);
        game.active = true;
        assertTrue(Phone.lowestRowOf(lines, 0, 0, 0, 144, 60) < height);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.listState);

        // A second Fire opens the action list with listState 2.
        Phone.press(Phone.FIRE);
        assertEquals(2, game.listState);
        String[] actions = {"Start Mission", "Resume", "Save Game", "Load Game", "To Main Menu"};
        for (int i = 0; i < actions.length; i++) assertEquals(actions[i], Phone.text(game.listItems2[i]));
        Phone.press(Phone.DOWN);
        // The second entry, Resume, closes the list.
        Phone.press(Phone.FIRE);
        assertEquals(0, game.listState);

        Phone.press(Phone.BACK);
        assertEquals("Really exit?", Phone.text(game.listTitle2));
        // Fire on the first answer stays in the HQ.
        Phone.press(Phone.FIRE);
        assertEquals(0, game.listState);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        // Down then Fire leaves, and the menu's mode 3 is reached.
        Phone.press(Phone.FIRE);
        Phone.settle(3);
    }
}
