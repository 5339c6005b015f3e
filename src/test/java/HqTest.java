import static org.junit.Assert.*;

import org.junit.Test;

public class HqTest
{
    @Test
    public void hqBrowsesMissionsShowsTheBriefingOpensItsActionsAndAsksBeforeLeaving() throws Exception
    {
        GameScreen game = Phone.toHq();
        assertEquals(0, game.currentLevel);
        for (int i = 0; i < 5; i++) Phone.press(Phone.RIGHT);
        assertEquals(4, game.currentLevel);
        Phone.press(Phone.DOWN);
        assertEquals("locked: no briefing", 0, game.listState);
        for (int i = 0; i < 5; i++) Phone.press(Phone.LEFT);
        assertEquals(0, game.currentLevel);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.listState);
        assertEquals("Mission 1: defeat every enemy soldier.", Phone.page(3));
        Phone.press(Phone.FIRE);
        assertEquals(0, game.listState);

        Phone.press(Phone.FIRE);
        assertEquals(2, game.listState);
        String[] actions = {"Start Mission", "Resume", "Save Game", "Load Game", "To Main Menu"};
        for (int i = 0; i < actions.length; i++) assertEquals(actions[i], Phone.text(game.listItems2[i]));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.listState);

        Phone.press(Phone.BACK);
        assertEquals("Really exit?", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        assertEquals(0, game.listState);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.settle(3);
    }
}
