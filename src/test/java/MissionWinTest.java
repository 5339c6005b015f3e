/*
 * Checks the start of mission 1, with two soldiers per side, the computer's team aggressive,
 * equipment and the kinds of units on the map. Defeating the enemy then completes the mission,
 * unlocks the next one and moves the HQ to it.
 */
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
        // The first enemy soldier carries equipment 3 in its first slot.
        assertEquals(3, ((Player2) game.teams[1].units.items[0]).equipment[0]);
        assertEquals(1, ((Player2) game.teams[0].units.items[1]).equipment[2]);
        // Units of each kind are checked at set tiles, given as row then column.
        assertEquals(3, game.tiles[2][1].unit.kind);
        assertEquals(7, game.tiles[4][2].unit.kind);
        assertEquals(2, game.tiles[2][6].unit.kind);
        assertEquals(4, game.tiles[10][8].unit.kind);
        // A building of kind 5 stands at row 3, column 1.
        assertEquals(5, game.tiles[3][1].building.kind);

        Phone.defeatEnemies();
        assertEquals("Mission Completed!", Phone.page(6));
        // Mission 1 goes to 1 and mission 2 from -1 to 0, so it is unlocked.
        assertArrayEquals(new byte[] {1, 0, -1, -1, -1}, GameScreen.missionProgress);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
        // The HQ then shows level 1, the next mission.
        assertEquals(1, game.currentLevel);
    }
}
