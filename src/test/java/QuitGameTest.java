/*
 * Drives a running mission through its pause list to the quit dialog. FIRE on the dialog's first
 * answer only returns to the list. DOWN picks the answer that stops the game loop and leaves the
 * MIDlet with no context.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitGameTest
{
    @Test
    public void pauseQuitTheGameAsksAndYesEndsTheMidlet() throws Exception
    {
        GameScreen game = Phone.toMission();
        Phone.press(Phone.BACK);
        assertEquals(6, game.fadeTarget);
        Phone.press(Phone.UP);
        assertEquals("Quit the game", Phone.text(game.listItems2[game.listCursor]));
        Phone.press(Phone.FIRE);
        assertEquals("Really exit?", Phone.text(game.listTitle2));
        Phone.press(Phone.FIRE);
        assertEquals(6, game.fadeTarget);
        // UP and FIRE reopen the dialog, and DOWN then FIRE confirms the exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(game.running);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.midlet));
    }
}
