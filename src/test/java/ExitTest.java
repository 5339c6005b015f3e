/*
 * Checks that the Exit entry stops the music, ends the game loop and removes the MIDlet's context
 * from the emulator.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitFromTheMainMenuStopsTheMusicAndEndsTheMidlet() throws Exception
    {
        GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        // The player is kept before exiting so its state can be checked afterwards.
        Player music = game.player;
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(Main.midlet));
        Phone.menu(7);
        assertFalse(game.running);
        // Any state other than STARTED passes.
        assertTrue(music.getState() != Player.STARTED);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.midlet));
    }
}
