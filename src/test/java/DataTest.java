/*
 * Checks that reaching the main menu has read every resource: fonts, image sets, level rows,
 * texts, weapon data, map arrays and effect frames. The loading stream is closed afterwards.
 * lowestInk draws one glyph white on black and finds its lowest inked row, to prove descenders are
 * drawn below the line.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataTest
{
    @Test
    public void startWalksFromTheLogoThroughTheStoryAndLoadingToTheMainMenuWithEveryResourceRead() throws Exception
    {
        GameScreen game = Phone.toMenu();

        for (int i = 0; i < 4; i++) assertNotNull(game.textRenderer.fonts[i]);
        assertEquals(7, game.fontRenderer.lineHeight);
        // A 'g' must ink at least two rows lower than an 'a'.
        assertTrue(lowestInk(game, 'g') - lowestInk(game, 'a') >= 2);
        assertEquals(6, game.imageSetA.sequences.length);
        assertEquals(4, game.imageSetB.sequences[5].length);
        assertNotNull(game.effectSheetH);
        assertTrue(game.arrowIcons.getCount() >= 19 && game.fontLarge.getCount() >= 56 && game.cardRenderer.getCount() >= 7);
        assertEquals(5, game.levelGrid[1].length);
        assertTrue(game.campaignNames.length >= 1);
        assertTrue(game.leftFrames.length >= 16 && game.hintNames.length >= 7 && game.giftDialogue.length >= 12);
        assertEquals(7, GameScreen.weaponAccuracies.length);
        // Both map arrays must have the same count.
        assertEquals(game.mapDataA.length, game.mapDataD.length);
        assertEquals(10, game.effectFrames.length);
        // dataStream is null once loading ends.
        assertNull(game.dataStream);
    }

    /* The lowest row of a glyph of the white 8x12 font that has ink: a descender lies below the line, in its cell. */
    static int lowestInk(GameScreen game, char c)
    {
        // A cell as large as one glyph of the 8x12 font.
        Image cell = Image.createImage(8, 12);
        Graphics g = cell.getGraphics();
        // The cell is filled black, so only the glyph's white pixels match 0xFFFFFF.
        g.setColor(0);
        g.fillRect(0, 0, 8, 12);
        game.textRenderer.fonts[1].drawText(g, new MenuItem(String.valueOf(c)), 0, 0, Graphics.LEFT | Graphics.TOP);
        // This gives -1 if the glyph drew nothing.
        return Phone.lowestRowOf(cell, 0xFFFFFF, 0, 0, 8, 12);
    }
}
