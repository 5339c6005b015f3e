/*
 * Checks that guarding sets flag 1 and leaves 2 energy, and that resting spends all energy and
 * sets the cooldown to 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GuardAndWaitTest
{
    @Test
    public void overwatchKeepsTwoApOnGuardAndRestSavesTheApForTheNextTurn() throws Exception
    {
        final GameScreen game = Phone.toMission();
        Player2 guard = game.selectedUnit;
        Phone.action(3);
        assertTrue(guard.hasFlag((byte) 1));
        assertEquals(2, guard.energy);
        // The next soldier, slotA 1, is taken once the action menu is open for it.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Main.game.actionState == 14 && Main.game.selectedUnit.slotA == 1; } }, 3000);
        Player2 rester = game.selectedUnit;
        Phone.action(2);
        assertEquals(0, rester.energy);
        // Resting sets the cooldown to 1.
        assertEquals(1, rester.cooldown);
    }
}
