import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest
{
    @Test
    public void moveMarksTheReachableTilesAndTheSoldierWalksThereSpendingItsAp() throws Exception
    {
        final GameScreen game = Phone.toMission();
        final Player2 unit = game.selectedUnit;
        int energy = unit.energy;
        Phone.action(1);
        assertEquals(4, game.actionState);
        assertEquals(1, game.tiles[1][2].cost);
        assertEquals(-1, game.tiles[2][3].cost);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return unit.posY == 24 && game.actionState == 14; } }, 5000));
        assertEquals(2, unit.posX / 24);
        assertSame(unit, game.tiles[1][2].unit);
        assertEquals(energy - 1, unit.energy);

        Phone.action(1);
        assertEquals(-1, game.tiles[0][2].cost);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState != 4; } }, 3000));
        assertSame(unit, game.tiles[1][2].unit);
        assertEquals(energy - 1, unit.energy);
    }
}
