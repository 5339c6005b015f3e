/*
 * Checks that the logo stays for at least three seconds and then gives way to the story. The first
 * story line fits the screen, and a key on the last page starts loading, which ends at step 36.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest
{
    @Test
    public void theLogoLeavesAfterItsTimeAndAKeyTurnsTheLastStoryPageToTheLoadingBar() throws Exception
    {
        final GameScreen game = Phone.start();
        Thread.sleep(3000);
        // After three seconds mode 0 is still showing, and mode 1 follows within 2.5 seconds more.
        assertEquals(0, game.mode);
        Phone.waitMode(1, 2500);
        Thread.sleep(200);
        assertEquals(0, game.storyIndex);
        assertTrue(game.textRenderer.fonts[0].maxLineWidth(game.storyLines[0]) <= game.getWidth());
        Phone.press(Phone.UP);
        // One Up moves storyIndex from 0 to 1.
        assertEquals(1, game.storyIndex);
        Phone.waitMode(2, 2000);
        assertTrue(Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.loadStep > 0; } }, 2000));
        Phone.settle(3);
        // loadStep ends at 36.
        assertEquals(36, game.loadStep);
    }
}
