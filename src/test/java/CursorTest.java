/*
 * Checks that the free cursor moves one tile per key, shows the card of a soldier under it, and
 * pulls the camera right.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CursorTest
{
    @Test
    public void theCursorMovesTileByTileTheCameraFollowsAndASoldierUnderItShowsItsCard() throws Exception
    {
        GameScreen game = Phone.toMission();
        Phone.action(6);
        // Action 6 leaves the action menu and sets actionState to 0.
        assertEquals(0, game.actionState);
        Phone.press(Phone.RIGHT);
        Thread.sleep(300);
        // One Right moves the cursor from column 2 to column 3, where the first enemy soldier
        // stands.
        assertEquals(3, game.cursorCol);
        assertSame(game.teams[1].units.items[0], game.hoverTile);
        int camera = game.cameraPixelX;
        for (int i = 0; i < 5; i++) Phone.press(Phone.RIGHT);
        Thread.sleep(300);
        assertEquals(8, game.cursorCol);
        assertEquals(2, game.cursorRow);
        // Five more presses reach column 8 in row 2, past the starting view.
        assertTrue(game.cameraPixelX > camera);
    }
}
