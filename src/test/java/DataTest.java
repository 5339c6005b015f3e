import static org.junit.Assert.*;

import org.junit.Test;

public class DataTest
{
    @Test
    public void startWalksFromTheLogoThroughTheStoryAndLoadingToTheMainMenuWithEveryResourceRead() throws Exception
    {
        GameScreen game = Phone.toMenu();

        for (int i = 0; i < 4; i++) assertNotNull(game.textRenderer.fonts[i]);
        assertEquals(7, game.fontRenderer.lineHeight);
        assertEquals(6, game.imageSetA.sequences.length);
        assertEquals(4, game.imageSetB.sequences[5].length);
        assertNotNull(game.effectSheetH);
        assertTrue(game.arrowIcons.getCount() >= 19 && game.fontLarge.getCount() >= 56 && game.cardRenderer.getCount() >= 7);
        assertEquals(5, game.levelGrid[1].length);
        assertTrue(game.campaignNames.length >= 1);
        assertTrue(game.leftFrames.length >= 16 && game.hintNames.length >= 7 && game.giftDialogue.length >= 12);
        assertEquals(7, GameScreen.tileDataG.length);
        assertEquals(game.mapDataA.length, game.mapDataD.length);
        assertEquals(10, game.effectFrames.length);
        assertNull(game.dataStream);
    }
}
