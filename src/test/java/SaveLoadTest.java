/*
 * Saves from HQ into an empty slot, then into the same slot again. It then starts a mission, moves
 * the selected soldier and saves mid-mission. After leaving the mission it loads one save from the
 * main menu and the other from HQ. The resumed mission must match the saved state in soldier
 * energy, enemy count and kind-5 actors.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest
{
    @Test
    public void gamesAreSavedFromHqAndMissionIntoSlotsAndLoadBackToWhereTheyWereSaved() throws Exception
    {
        final GameScreen game = Phone.toHq();
        hqAction(3);
        // From HQ the slot list opens in save mode, and slot 0 starts empty (time -1), so FIRE
        // saves at once without asking.
        assertFalse(game.isLoadMode);
        assertEquals(-1L, game.slotTimes[0]);
        Phone.press(Phone.FIRE);
        assertEquals("Saved", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        assertEquals("Player 1", Phone.text(game.slotTitles[0]));
        // Saving onto the now-used slot asks Overwrite?, and DOWN then FIRE confirms it.
        Phone.press(Phone.FIRE);
        assertEquals("Overwrite?", Phone.text(game.listTitle2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Saved", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.BACK);
        Phone.settle(6);

        Phone.startMission();
        final Player2 unit = game.selectedUnit;
        Phone.action(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // The move is over once the soldier stands at posY 24 and actionState is 14 again, so
        // energy is read after the move.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return unit.posY == 24 && game.actionState == 14; } }, 5000));
        int energy = unit.energy;
        Phone.press(Phone.BACK);
        // Seven DOWN presses bring the pause list's cursor to Save Game.
        for (int i = 0; i < 7; i++) Phone.press(Phone.DOWN);
        assertEquals("Save Game", Phone.text(game.listItems2[game.listCursor]));
        Phone.press(Phone.FIRE);
        Phone.settle(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Saved", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.BACK);
        Phone.waitMode(8, 2000);
        assertEquals(6, game.fadeTarget);

        // Two menu choices, each confirmed by DOWN then FIRE, take the game out of the mission
        // before loading.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.settle(3);

        // Item 2 is opened, left with BACK and opened again, and the list must still be in load
        // mode with slotIndexes[1] equal to 0.
        Phone.menu(2);
        Phone.settle(9);
        Phone.press(Phone.BACK);
        Phone.settle(3);
        Phone.menu(2);
        Phone.settle(9);
        assertTrue(game.isLoadMode);
        assertEquals(0, game.slotIndexes[1]);
        Phone.press(Phone.FIRE);
        assertEquals("Really load?", Phone.text(game.listTitle2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Loaded", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        Phone.settle(6);

        // From HQ, Load Game, DOWN to the next slot and a confirmed load must reach mode 8 within
        // three seconds.
        hqAction(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMode(8, 3000);
        Thread.sleep(500);
        // The loaded soldier is taken from tile [1][2] and must carry the energy read before the
        // mid-mission save.
        Player2 loaded = (Player2) game.tiles[1][2].unit;
        assertEquals(energy, loaded.energy);
        assertEquals(2, game.teams[1].units.size);
        int doors = 0;
        // Exactly one actor of kind 5 must exist after loading.
        for (int i = 0; i < game.allUnits.size; i++) if (((Actor) game.allUnits.items[i]).kind == 5) doors++;
        assertEquals(1, doors);
        assertTrue(game.active);
    }

    /* HQ action menu: 3 Save Game, 4 Load Game. */
    static void hqAction(int item) throws Exception
    {
        // FIRE opens the HQ menu, and item minus one DOWN presses reach the item, so item 4 takes
        // three.
        Phone.press(Phone.FIRE);
        for (int i = 1; i < item; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.settle(9);
    }
}
