/*
 * Checks options: changes made with the keys are saved in one record when Back is pressed. A new
 * start reads them back, so the tutorial question and the music player are skipped.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void optionsChangeWithTheKeysAreSavedOnBackAndReadBackByANewStart() throws Exception
    {
        GameScreen game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.menu(4);
        Phone.waitMode(7, 2000);
        // The keys set music off, keep vibration on, turn sliding screens off and move the level
        // to Easy.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("Level: Easy", Phone.text(game.listItems2[3]));
        Phone.press(Phone.BACK);
        Phone.waitMode(3, 2000);
        // The options are kept as one record in the store G_AC.Cfg.
        assertEquals(1, RecordStore.openRecordStore("G_AC.Cfg", false).getNumRecords());

        // The statics are set to other values before the restart, so the asserts show they were
        // read back from the store.
        GameScreen.musicEnabled = GameScreen.slidingScreen = true;
        GameScreen.bonusLevel = 3;
        game = Phone.restart();
        assertFalse(GameScreen.musicEnabled);
        assertTrue(GameScreen.vibraEnabled);
        assertFalse(GameScreen.slidingScreen);
        assertEquals(0, GameScreen.bonusLevel);
        Phone.toMenu();
        // With saved options the first-run question is not asked and no music player is made.
        assertEquals(0, game.inputState);
        assertNull(game.player);
    }
}
