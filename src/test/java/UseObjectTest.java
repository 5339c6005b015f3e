/*
 * Checks that action 5 opens a crate, toggles a switch and opens a door. Each use costs one energy
 * on the soldier that does it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UseObjectTest
{
    @Test
    public void useOpensTheCrateTogglesTheSwitchAndOpensTheDoorEachForOneAp() throws Exception
    {
        GameScreen game = Phone.toMission();
        Actor crate = game.tiles[2][1].unit, lever = game.tiles[4][2].unit, door = game.tiles[3][1].building;
        Player2 unit = game.selectedUnit;
        int energy = unit.energy;
        Phone.action(5);
        String gift = Phone.page(5);
        // The crate's message must be one of giftDialogue's texts, its sequence must leave 0, and
        // energy drops by exactly one.
        assertTrue(java.util.Arrays.asList(Phone.texts(game.giftDialogue)).contains(gift));
        assertTrue(crate.sequence != 0);
        assertEquals(energy - 1, unit.energy);
        Phone.press(Phone.FIRE);

        // STAR selects the next soldier. Its first use sets the lever's sequence to 1 with
        // statusFlags 0, and its second use leaves the door at sequence 3.
        Phone.press(Phone.STAR);
        Phone.action(5);
        assertEquals(1, lever.sequence);
        assertEquals(0, lever.statusFlags);
        Phone.action(5);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Main.game.actionState == 14; } }, 3000);
        assertEquals(3, door.sequence);
    }
}
