/*
 * Starts the MIDlet and checks that the GameScreen is shown in mode 0, with running and active set
 * and its thread alive.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void midletShowsTheGameScreenInItsFirstStateWithItsLoopRunning() throws Exception
    {
        final GameScreen game = Phone.start();
        assertSame(game, Phone.current());
        assertEquals(0, game.mode);
        assertTrue(game.running && game.active);
        assertTrue(game.thread.isAlive());
    }
}
