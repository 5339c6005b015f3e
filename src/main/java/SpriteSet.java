/*
 * Loads a sprite sheet from a data stream: an image and frame size, then a count of sequences.
 * Each sequence has a tick byte and a count of variants, and each variant is a byte list of
 * frames.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSet
{
    public       Image        image;
    public       int          frameWidth;
    public       int          frameHeight;

    // sequences[sequence][variant] is a frame sequence of the image
    public       int[][][]    sequences;
    public       byte[]       sequenceTicks;

    public SpriteSet(DataInputStream ds)
        throws IOException
    {
        this.image       = GameScreen.readImage(ds);
        // Each read gives one unsigned byte, so frame sizes range from 0 to 255.
        this.frameWidth  = ds.read();
        this.frameHeight = ds.read();

        int total = ds.read();
        this.sequences     = new int[total][][];
        this.sequenceTicks = new byte[total];
        for (int s = 0; s < total; s++)
        {
            this.sequenceTicks[s] = (byte) ds.read();
            // The variant count is also a single unsigned byte.
            this.sequences[s] = new int[ds.read()][];
            for (int v = 0; v < this.sequences[s].length; v++)
            {
                byte[] frames = GameScreen.readBytes(ds);
                this.sequences[s][v] = new int[frames.length];
                // Frame bytes are widened as signed values, so a stored value above 127 becomes
                // negative.
                for (int f = 0; f < frames.length; f++) this.sequences[s][v][f] = frames[f];
            }
        }
    }
}
