/*
 * Draws rectangular regions of one image, with each region's bounds packed into a single int. Byte
 * 0 holds x, byte 1 y, byte 2 width and byte 3 height, so every value is 0–255. The constructor
 * reads the image and then the packed array from the same stream, and every other method only
 * unpacks and draws from those two fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public Image                 image;
    public int[]                 regions;

    /**
     * TOP (16) | LEFT (4), so each drawRegion call places the region's top-left corner at the
     * given point.
     */
    public static final int ANCHOR_TOP_LEFT = 16 | 4;

    //// INTERFACE //////////////////////////////////////
    public final int getWidth(int regionId)
    {
        // The 0xff mask drops the sign bits that >> copies down from bit 31 when the height byte
        // is 128 or more.
        return (this.regions[regionId] >> 16) & 0x000000ff;
    }

    public final int getHeight(int regionId)
    {
        return (this.regions[regionId] >> 24) & 0x000000ff;
    }

    public final int getCount()
    {
        return this.regions.length;
    }

    public final void drawFrame(Graphics g, int id, int x, int y)
    {
        int r = this.regions[id];

        g.drawRegion(this.image, r & 0x000000ff, (r >> 8) & 0x000000ff, (r >> 16) & 0x000000ff, (r >> 24) & 0x000000ff, 0, x, y, ANCHOR_TOP_LEFT);
    }

    public final void drawFrameCentered(Graphics g, int id, int x, int y)
    {
        int r = this.regions[id];
        int w = (r >> 16) & 0x000000ff;
        int h = (r >> 24) & 0x000000ff;

        // Halving with >> 1 rounds down; a 21×10 region centred at (50,40) is drawn from (40,35).
        g.drawRegion(this.image, r & 0x000000ff, (r >> 8) & 0x000000ff, w, h, 0, x - (w >> 1), y - (h >> 1), ANCHOR_TOP_LEFT);
    }

    //// MANAGE STATE ///////////////////////////////////
    public SpriteSheet(DataInputStream data)
        throws IOException
    {
        this.image      = GameScreen.readImage(data);
        this.regions      = GameScreen.readIntArray(data);
    }
}
