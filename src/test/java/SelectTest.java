/*
 * Checks that the selected soldier offers exactly actions 1, 0, 3, 2, 5, 6 and that STAR moves the
 * selection from slotA 0 to slotA 1. Action 6 then clears the selection, and FIRE brings the same
 * second soldier back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SelectTest
{
    @Test
    public void aSelectedSoldierOffersOnlyTheActionsPossibleNowAndStarSelectsTheNext() throws Exception
    {
        GameScreen game = Phone.toMission();
        Player2 first = game.selectedUnit;
        assertEquals(0, first.slotA);
        assertActions(game, 1, 0, 3, 2, 5, 6);
        Phone.press(Phone.STAR);
        // The second soldier is read only after actionState returns to 14, so the selection change
        // has finished.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Main.game.actionState == 14; } }, 3000);
        Player2 second = game.selectedUnit;
        assertEquals(1, second.slotA);
        assertActions(game, 1, 0, 3, 2, 5, 6);
        Phone.action(6);
        // Action 6 leaves actionState at 0 with nothing selected.
        assertEquals(0, game.actionState);
        assertNull(game.selectedUnit);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Main.game.actionState == 14; } }, 3000);
        assertSame(second, game.selectedUnit);
    }

    /**
     * Both the count and the order of actionScript must match codes, so an extra or reordered
     * action fails.
     */
    static void assertActions(GameScreen game, int... codes)
    {
        assertEquals(codes.length, game.actionCount);
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], game.actionScript[i]);
    }
}
