import static org.junit.Assert.*;

import org.junit.Test;

public class MissionWinTest
{
    @Test
    public void startMissionPlacesBothTeamsAndDefeatingTheEnemyCompletesItAndUnlocksTheNext() throws Exception
    {
        GameScreen game = Phone.toMission();
        assertEquals(12, game.tiles.length);
        assertEquals(2, game.teams[0].units.size);
        assertEquals(2, game.teams[1].units.size);
        assertFalse(game.teams[0].aggressive);
        assertTrue(game.teams[1].aggressive);

        Phone.defeatEnemies();
        assertEquals("Mission Completed!", Phone.page(6));
        assertArrayEquals(new byte[] {1, 0, -1, -1, -1}, GameScreen.missionProgress);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
        assertEquals(1, game.currentLevel);
    }
}
