/*
 * Checks healing: after one computer turn has wounded a soldier, the medic uses action 4 on the
 * wounded neighbour. The target's health rises and the medic's energy drops by 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HealTest
{
    @Test
    public void aSoldierWithAMedikitHealsAWoundedNeighbourForTwoAp() throws Exception
    {
        final GameScreen game = Phone.toMission();
        // A full computer turn passes so a soldier takes damage.
        Phone.endTurn();
        Phone.press(Phone.UP);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState == 14; } }, 3000);
        Player2 a = (Player2) game.teams[0].units.items[0], b = (Player2) game.teams[0].units.items[1];
        // When b is unhurt, Star changes the selected soldier, so the unselected one is the
        // wounded one.
        if (b.health == b.maxHealth) Phone.press(Phone.STAR);
        Player2 medic = game.selectedUnit;
        final Player2 wounded = medic == a ? b : a;
        assertTrue(wounded.health < wounded.maxHealth);
        int energy = medic.energy, health = wounded.health;
        Phone.action(4);
        // actionState 6 marks the heal targets.
        assertEquals(6, game.actionState);
        assertTrue(wounded.lastFrame != -1);
        // The neighbour is above or below the medic, and the key follows its side.
        Phone.press(wounded.posY > medic.posY ? Phone.DOWN : Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return wounded.health > health; } }, 5000));
        // Healing costs exactly 2 energy.
        assertEquals(energy - 2, medic.energy);
    }
}
