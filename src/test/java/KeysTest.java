/*
 * Checks that main-menu entry 5 slides in a screen with the minimap picture, and that Back slides
 * back to the menu and frees the picture.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest
{
    @Test
    public void keysSlidesInWithThePictureAndBackSlidesToTheMenu() throws Exception
    {
        final GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        // Five Downs reach entry 5.
        for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
        // Fire is held down until mode 12 starts, then released, as a held key would be.
        game.keyPressed(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.mode == 12; } }, 1000));
        game.keyReleased(Phone.FIRE);
        Phone.waitMode(10, 2000);
        assertNotNull(game.minimapImage);
        Thread.sleep(300);
        Phone.press(Phone.BACK);
        Phone.waitMode(3, 3000);
        // minimapImage is set to null on leaving.
        assertNull(game.minimapImage);
    }
}
