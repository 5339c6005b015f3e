/*
 * Builds four bitmap fonts from the resource "/fnt.dat", one per text colour, and uses the
 * selected one to measure and draw MenuItem text. selectFont maps a colour value to a font, and
 * every later call uses that activeFont. The wrapping methods split text at spaces and newlines:
 * measureWrappedHeight totals the line height, and drawWrappedText draws each word and moves to a
 * new line when the next part would cross the width limit. Every draw method shifts y up by 2
 * pixels before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer
    {
        public int spacing; 

        public BitmapFont[]  fonts;
        public BitmapFont           activeFont;
    
        public FontRenderer()
        {
            try
            {
                // The same stream is passed to each of the four BitmapFont constructors in index
                // order.
                DataInputStream glyphStream = new DataInputStream(this.getClass().getResourceAsStream("/fnt.dat"));
                this.fonts = new BitmapFont[4]; //number of colours
    
                for (int i = 0; i < this.fonts.length; i++) //create font for each colour
                    this.fonts[i] = new BitmapFont(glyphStream, 8, 12);
    
                glyphStream.close();
    
                // Black is the default font.
                this.selectFont(0x00);
            }
            catch (Exception e) {}
        }
    
        /**
         * Maps an RGB value to a font index: black 0, white 1, 0xeebb22 2, red 3; any other value
         * falls back to white.
         */
        public final void selectFont(int id)
        {
            int fontIndex;
    
            switch (id)
            {
                case 0x00 : fontIndex = 0; break;
                case 0x00ffffff : fontIndex = 1; break;
                case 0x00eebb22 : fontIndex = 2; break;
                case 0x00ff0000 : fontIndex = 3; break;
                default : fontIndex = 1;
            }
    
            this.activeFont = this.fonts[fontIndex];
        }
    
        public final int getLineHeight()
        {
            return this.activeFont.lineHeight;
        }
    
        public final int measureWidth(MenuItem text)
        {
            return this.activeFont.measureRange(text, 0, text.length);
        }
    
        /**
         * Parts end at a space, a newline or the last character. A part includes its trailing
         * space but not a newline, and the result starts at one line height even for empty text.
         * Example: lineHeight 12, maxWidth 50, two 30-pixel words: 0+30-3=27 fits, then 30+30-3=57
         * wraps, so the result is 24.
         */
        public final int measureWrappedHeight(MenuItem text, int maxWidth)
        {
            char[]  ch = text.text;
            int height      = this.activeFont.lineHeight;
            int width   = 0;
    
            int start = 0;
            int end;
    
            int last= text.length - 1;
    
            for (end = 0; end < text.length; end++)
            {
                if (((ch[end] == ' ') || (ch[end] == '\n') || end == last))
                {
                    int partLength = this.activeFont.measureRange(text, start, end + (ch[end] != '\n' ? 1 : 0));
    
                    // The -3 lets a part overshoot maxWidth by up to 3 pixels and still stay on
                    // the line.
                    if ((width + partLength - 3) > maxWidth)
                    {
                        height += this.activeFont.lineHeight;
                        width   = 0;
                    }
                    // A newline always starts a new line after the part before it has been
                    // counted.
                    if (ch[end] == '\n')
                    {
                        height += this.activeFont.lineHeight;
                        width   = 0;
                    }
                    else width += partLength;
    
                    start = end + 1; // skip the separator
                }
            }
            return height;
        }
    
        public final void drawString(Graphics g, MenuItem text, int x, int y)
        {
            y -= 2;
            this.activeFont.drawText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    
        public final void drawStringAligned(Graphics g, MenuItem text, int x, int y, int anchor)
        {
            y -= 2;
            this.activeFont.drawText(g, text, x, y, anchor); 
        }
    
        public final void drawLinesAligned(Graphics g, MenuItem text, int x, int y, int anchor)
        {
            y -= 2;
            this.activeFont.drawLines(g, text, x, y, anchor); 
        }
    
        /**
         * maxWidth is compared with the absolute right edge x + partWidth, so it works as a
         * right-edge coordinate, not as a width measured from xOffset.
         */
        public final void drawWrappedText(Graphics g, MenuItem text, int x, int y, int maxWidth)
        {
            y -= 2;
    
            char[]  ch = text.text;
            int xOffset = x;
            int partWidth;
    
            int start = 0;
            int end;
    
            for (end = 0; end < text.length; end++)
            {
                if (((ch[end] == ' ') || (ch[end] == '\n') || end == text.length - 1))
                {
                    // a trailing space is drawn with its word, a newline is not
                    int partEnd = end + (ch[end] != '\n' ? 1 : 0);
    
                    partWidth = this.activeFont.measureRange(text, start, partEnd);
    
                    // Wraps before drawing. A part wider than the whole line is still drawn,
                    // starting on the new line.
                    if (x + partWidth > maxWidth)
                    {
                        x =xOffset; y += this.activeFont.lineHeight;
                    }
    
                    this.activeFont.drawRange(g, text, start, partEnd, x, y, Graphics.LEFT | Graphics.TOP);
    
                    if (ch[end] == '\n')
                    {
                        x = xOffset; y += this.activeFont.lineHeight;
                    }
                    else x += partWidth;
    
                    start   = end + 1; // skip the separator
                }
            }
        }
    }
