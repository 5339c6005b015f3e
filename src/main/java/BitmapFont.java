/*
 * Loads a fixed-cell bitmap font from a stream and draws or measures text that is stored as
 * character codes in a MenuItem. The constructor turns the stream's glyph list into two 256-entry
 * tables, glyph frame and advance width, keyed by character code. Every measuring and drawing
 * method reads only those tables and the shared Sprite. Drawing moves the Sprite's frame and
 * position for each glyph, so its state after a call is that of the last glyph painted.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
    /**
     * One Sprite whose frames are the glyph cells; the frame number is a glyph's position in the
     * stream's id list.
     */
    public Sprite glyphs;

    public int     lineHeight;

    /**
     * Maps a character code to its Sprite frame, or -1 when the font has no glyph for it.
     */
    public int[]   glyphIndex;

    /**
     * Pixels the pen moves after a character; 0 for codes without a glyph.
     */
    public int[]   advance;

    /**
     * Stream layout, in read order: a count byte, that many character-code bytes, the glyph image,
     * then one advance byte per glyph.
     */
    public BitmapFont(DataInputStream glyphTable, int glyphWidth, int glyphHeight)
        throws IOException
    {
        int[]   glyphIds = new int[glyphTable.read()];

        for (int i = 0; i < glyphIds.length; i++)
            glyphIds[i] = glyphTable.read();

        Image glyphImage  = GameScreen.readImage(glyphTable);

        this.lineHeight= glyphHeight;
        this.glyphs   = new Sprite(glyphImage, glyphWidth, this.lineHeight);

        byte[]  advances = GameScreen.readBytes(glyphTable);

        this.glyphIndex = new int[256];
        this.advance = new int[256];

        // If a code appears twice in the id list, the break keeps the first match, so the later
        // entry is never used.
        for (int ch = 0; ch < 256; ch++)
        {
            this.glyphIndex[ch] = -1;

            this.advance[ch]     = 0;

            for (int j = 0; j < glyphIds.length; j++)
            {
                if (glyphIds[j] == ch)
                {
                    this.glyphIndex[ch] = j;

                    // Each glyph gets one pixel of spacing on top of its stored advance; for
                    // example, a stored 5 gives 6.
                    this.advance[ch]     = 1 + advances[j];

                    break;
                }
            }
        }
    }

    public final int measureWidth(MenuItem text)
    {
        return this.measureRange(text, 0, text.length);
    }

    /**
     * Sums advances over [start, end) with no newline handling. Character codes must lie in 0–255,
     * or the table lookup throws ArrayIndexOutOfBoundsException.
     */
    public final int measureRange(MenuItem text, int start, int end)
    {
        int width = 0;

        for (int i = start; i < end; i++)
        {
            int ch = text.text[i];

            width += this.advance[ch];
        }

        return width;
    }

    public final int maxLineWidth(MenuItem text)
    {
        int     maxWidth = 0;

        for (int start = 0; start < text.length; start++)
        {
            int width = 0;

            int end; int ch = 0;

            for (end = start; end < text.length && ((ch = text.text[end]) != '\n'); end++)
            {
                width += this.advance[ch];
            }

            if (width > maxWidth)
                maxWidth = width;

            // Jumping start to the newline lets the loop's increment step past it; for "ab\ncd"
            // the lines measured are [0,2) and [3,5).
            start = end;
        }

        return maxWidth;
    }

    /**
     * Counts one line plus one more per newline, so a trailing newline adds an empty line's
     * height.
     */
    public final int measureHeight(MenuItem text)
    {
        int height = this.lineHeight;

        for (int i = 0; i < text.length; i++)
            if (text.text[i] == '\n')
                height += this.lineHeight;

        return height;
    }

    public final void drawLines(Graphics g, MenuItem text, int x, int y, int anchor)
    {
        int yPos = y;
        int xPos;

        for (int start = 0; start < text.length; start++)
        {
            int width = 0;

            int end;

            for (end = start; end < text.length && text.text[end] != '\n'; end++)
                width += this.advance[text.text[end]];

            // Only the exact HCENTER|TOP anchor centres each line on its own width; any other
            // anchor draws it left-aligned at x.
            if (anchor == (Graphics.HCENTER | Graphics.TOP))
                xPos = x - (width >> 1);
            else
                xPos = x;

            for (int i = start; i < end; i++)
            {
                int ch = text.text[i];
                int glyphFrame; // = this.glyphIndex[ch]

                // Codes without a glyph are skipped and do not move the pen.
                if ((glyphFrame = this.glyphIndex[ch]) != -1)
                {
                    this.glyphs.setFrame(glyphFrame);
                    this.glyphs.setPosition(xPos, yPos);
                    this.glyphs.paint(g);

                    xPos += this.advance[ch];
                }
            }

            start = end;

            yPos += this.lineHeight;
        }
    }

    public final void drawText(Graphics g, MenuItem text, int x, int y, int anchor)
    {
        this.drawRange(g, text, 0, text.length, x, y, anchor);
    }

    public final void drawRange(Graphics g, MenuItem text, int from, int to, int x, int y, int anchor)
    {
        int xPos;

        // With HCENTER|TOP, the offset is half of measureWidth, the width of the whole text.
        if (anchor == (Graphics.HCENTER | Graphics.TOP))
            xPos = x - (this.measureWidth(text) >> 1);
        else
            xPos = x;

        for (int i = from; i < to; i++)
        {
            int ch = text.text[i];
            int glyphFrame; // = this.glyphIndex[ch]

            if ((glyphFrame = this.glyphIndex[ch]) != -1)
            {
                this.glyphs.setFrame(glyphFrame);
                this.glyphs.setPosition(xPos,  y);
                this.glyphs.paint(g);

                xPos += this.advance[ch];
            }
        }
    }
}
