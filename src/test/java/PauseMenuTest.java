/*
 * Checks the pause menu: Resume, the map page and the briefing page, then Restart. Restart puts a
 * moved soldier back at its start, and Quit asks before going to the HQ.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest
{
    @Test
    public void pauseMenuShowsMapAndBriefingRestartsAndQuitsToTheHq() throws Exception
    {
        final GameScreen game = Phone.toMission();
        Phone.press(Phone.BACK);
        assertEquals("Pause", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        // Fire on the first entry resumes, so fadeTarget goes back to 0.
        assertEquals(0, game.fadeTarget);

        pick(game, 4);
        assertEquals(3, game.fadeTarget);
        // Entry 4 shows page type 4 with fadeTarget 3.
        assertEquals(4, game.pageType);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.fadeTarget);
        pick(game, 5);
        assertEquals(4, game.fadeTarget);
        // Entry 5 shows the mission's briefing text.
        assertEquals("Mission 1: defeat every enemy soldier.", Phone.text(game.items[0]));
        Phone.press(Phone.FIRE);

        Player2 moved = game.selectedUnit;
        Phone.action(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState == 14; } }, 5000);
        assertTrue(game.tiles[1][2].unit == moved);
        // Entry 1 restarts the mission, and the soldier moved to row 1 is back at row 2.
        pick(game, 1);
        // The tiles are checked for null because the map is rebuilt during the restart.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.tiles != null && game.tiles[2][2].unit != null; } }, 5000);
        assertNull(game.tiles[1][2].unit);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState == 15; } }, 3000);
        Phone.press(Phone.UP);

        pick(game, 8);
        // Entry 8 asks before quitting; Down then Fire confirms, and the HQ's mode 6 is reached.
        assertEquals("Really exit?", Phone.text(game.listTitle2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
    }

    /**
     * Waits for any fade to end, opens the pause list with Back, moves down item entries and takes
     * that entry.
     */
    static void pick(GameScreen game, int item) throws InterruptedException
    {
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Main.game.fadeStep == 0; } }, 3000);
        Phone.press(Phone.BACK);
        for (int i = 0; i < item; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }
}
