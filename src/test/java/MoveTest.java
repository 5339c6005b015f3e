/*
 * Checks moving: action 1 gives costs to the tiles it can reach and -1 to blocked ones. Walking up
 * one tile costs one energy, and a bubble with text shows over the walking soldier. A second move
 * onto a blocked tile leaves the soldier and its energy unchanged.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
        // The tile above costs 1; the enemy's tile, row 2 column 3, is -1.
        assertEquals(1, game.tiles[1][2].cost);
        assertEquals(-1, game.tiles[2][3].cost);
        Phone.press(Phone.UP);
        // the bubble over the walking soldier shows its line: held on the walk, the white fill has the small font's ink
        game.keyPressed(Phone.FIRE);
        // Fire stays held with no release, and the picture is taken while the walk (actionState 7)
        // still shows its bubble.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState == 7 && game.idleTicks < game.idleLimit; } }, 3000));
        // The loop is paused while the screen is painted into an off-screen image.
        game.active = false;
        Thread.sleep(100);
        Image shot = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(shot.getGraphics());
        game.active = true;
        game.keyReleased(Phone.FIRE);
        // The text box is centred on tooltipTextX, so the region starts half its width to the
        // left.
        assertTrue(Phone.lowestRowOf(shot, 0, game.tooltipTextX - (game.tooltipTextWidth >> 1), game.tooltipTextY,
                                     game.tooltipTextWidth, game.tooltipTextHeight) >= 0);
        // posY 24 is row 1, one tile up from row 2.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return unit.posY == 24 && game.actionState == 14; } }, 5000));
        assertEquals(2, unit.posX / 24);
        assertSame(unit, game.tiles[1][2].unit);
        assertEquals(energy - 1, unit.energy);

        Phone.action(1);
        // Row 0 above is blocked with cost -1.
        assertEquals(-1, game.tiles[0][2].cost);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Fire on a blocked tile leaves the move state without walking.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.actionState != 4; } }, 3000));
        assertSame(unit, game.tiles[1][2].unit);
        assertEquals(energy - 1, unit.energy);
    }
}
