import static org.junit.Assert.*;

import org.junit.Test;

public class TeamMenuTest
{
    @Test
    public void poundOpensTheSidePanelOnTheSelectedSoldierUpDownCycleAndBackCloses() throws Exception
    {
        final GameScreen game = Phone.toMission();
        Player2 first = game.selectedUnit;
        Phone.press(Phone.POUND);
        assertEquals(2, game.fadeTarget);
        assertSame(first, game.focusUnit);
        Phone.press(Phone.DOWN);
        assertSame(game.teams[0].units.items[1], game.focusUnit);
        Phone.press(Phone.DOWN);
        assertSame(first, game.focusUnit);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.fadeTarget == 0; } }, 3000));
    }
}
