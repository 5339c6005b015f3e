/*
 * Checks that the first win of the fifth mission shows the ending story and then returns to the HQ
 * with that mission marked complete.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void theFirstWinOfTheFifthMissionPlaysTheEndingStoryThenTheHq() throws Exception
    {
        GameScreen game = Phone.toHq();
        // Missions 1 to 4 are set complete and the fifth to 0, so four Rights can reach it and its
        // win is its first.
        System.arraycopy(new byte[] {1, 1, 1, 1, 0}, 0, GameScreen.missionProgress, 0, 5);
        for (int i = 0; i < 4; i++) Phone.press(Phone.RIGHT);
        assertEquals(4, game.currentLevel);
        Phone.startMission();

        Phone.defeatEnemies();
        // Page type 7 comes before the story; Fire moves on to it.
        Phone.page(7);
        Phone.press(Phone.FIRE);
        Phone.waitMode(1, 3000);
        assertEquals("Cyren is free again.", Phone.text(game.storyLines[0]));
        Phone.settle(1);
        Phone.press(Phone.UP);
        // Two Up presses page on through the story.
        Phone.press(Phone.UP);
        Phone.settle(6);
        // The fifth mission's entry changes from 0 to 1.
        assertEquals(1, GameScreen.missionProgress[4]);
    }
}
