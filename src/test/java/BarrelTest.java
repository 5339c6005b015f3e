/*
 * Checks that the attack action marks both the enemy and the barrel as targets, and that shooting
 * the barrel removes it and hurts the enemy nearby.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BarrelTest
{
    @Test
    public void attackMarksTargetsInRangeAndShootingABarrelBlastsTheArea() throws Exception
    {
        final GameScreen game = Phone.toMission();
        final Actor barrel = game.tiles[2][6].unit;
        Player2 enemy = (Player2) game.tiles[2][3].unit;
        int health = enemy.health;
        Phone.action(0);
        assertEquals(5, game.actionState);
        // lastFrame of -1 means a unit is unmarked.
        assertTrue(enemy.lastFrame != -1 && barrel.lastFrame != -1);
        // The cursor starts at column 3, so three Right presses reach the barrel at column 6.
        for (int i = 0; i < 3; i++) Phone.press(Phone.RIGHT);
        assertEquals(6, game.cursorCol);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.tiles[2][6].unit == null; } }, 5000));
        assertFalse(game.allUnits.contains(barrel));
        // The enemy at column 3 loses exactly one point although the barrel was the target.
        assertEquals(health - 1, enemy.health);
    }
}
