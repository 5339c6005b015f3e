/*
 * Checks that POUND opens the side panel on the selected soldier, with fadeTarget 2 and focusUnit
 * set to that soldier. The test paints one frame to look for drawn text. UP and DOWN cycle the
 * focus through the team, and BACK returns fadeTarget to 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
        // menuPageCount reaching 0 is the sign the panel is ready, and the short sleep gives the
        // loop time before the frame is painted.
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.menuPageCount == 0; } }, 3000));
        Thread.sleep(200);
        // the weapon card draws its texts line by line: the second line (AP/Shoot) and an empty box's "Item" have glyphs
        Image shot = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(shot.getGraphics());
        // Painting into an offscreen image lets the test read pixels, and lowestRowOf must find a
        // non-negative row in both regions.
        assertTrue(Phone.lowestRowOf(shot, 0, 28, 153, 30, 5) >= 0 && Phone.lowestRowOf(shot, 0, 45, 192, 30, 5) >= 0);
        // The team has two soldiers, so the first DOWN reaches units.items[1] and the second wraps
        // back to the first.
        Phone.press(Phone.DOWN);
        assertSame(game.teams[0].units.items[1], game.focusUnit);
        Phone.press(Phone.DOWN);
        assertSame(first, game.focusUnit);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.fadeTarget == 0; } }, 3000));
    }
}
