import static org.junit.Assert.*;

import org.junit.Test;

public class MissionLossTest
{
    @Test
    public void whenTheComputerDefeatsThePlayersSoldiersTheMissionIsLostAndTheHqReturns() throws Exception
    {
        GameScreen game = Phone.toMission();
        Phone.press(Phone.KEY_0);
        assertEquals("You have lost!", Phone.page(6));
        assertEquals(0, game.teams[0].units.size);
        Phone.press(Phone.FIRE);
        Phone.settle(6);
        assertArrayEquals(new byte[] {0, -1, -1, -1, -1}, GameScreen.missionProgress);
    }
}
