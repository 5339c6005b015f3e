import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/* Writes the game's data files (fnt.dat, res0.dat, res1.dat, m0..m2) in the layouts their readers
   expect: java tools/MakeData.java src/main/resources
   The art is a blank placeholder: flat colour frames of the sizes the code needs. */
public final class MakeData
{
    static final Color BLUE = new Color(0x3050C0), RED = new Color(0xC03030), GREY = new Color(0x808080),
                       SAND = new Color(0xC7B29A), DARK = new Color(0x736357), GOLD = new Color(0xEEBB22);

    public static void main(String[] args) throws IOException
    {
        // With no argument the files go to src/main/resources.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(new File(dir, "fnt.dat"), fonts());
        write(new File(dir, "res0.dat"), res0());
        write(new File(dir, "res1.dat"), res1());
        // m0, m1 and m2 are the same silent MIDI file.
        for (int id = 0; id < 3; id++) write(new File(dir, "m" + id), midi());
    }

    static void write(File f, byte[] data) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }

    //// PRIMITIVES, AS THE READERS OF GameScreen TAKE THEM ////

    static BufferedImage frames(int fw, int fh, Color... colours)
    {
        // This is one horizontal strip, where frame i starts at x = i * fw.
        BufferedImage img = new BufferedImage(fw * colours.length, fh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colours.length; i++)
        {
            g.setColor(colours[i]);
            g.fillRect(i * fw, 0, fw, fh);
        }
        g.dispose();
        return img;
    }

    static Color[] repeat(int n, Color c)
    {
        Color[] out = new Color[n];
        java.util.Arrays.fill(out, c);
        return out;
    }

    static BufferedImage text(int w, int h, Color back, String s)
    {
        BufferedImage img = frames(w, h, back);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        FontMetrics fm = g.getFontMetrics();
        // This centres the text, with the baseline raised 2 px above the vertical middle.
        g.drawString(s, (w - fm.stringWidth(s)) / 2, (h + fm.getAscent()) / 2 - 2);
        g.dispose();
        return img;
    }

    static void image(DataOutputStream out, BufferedImage img) throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The length is a 16-bit short, so a PNG must stay under 65536 bytes.
        out.writeShort(png.size());
        out.write(png.toByteArray());
    }

    static void bytes(DataOutputStream out, int... values) throws IOException
    {
        // The count is a single byte, so a list holds at most 255 values. Each value keeps only
        // its low 8 bits, so -1 is written as 0xFF.
        out.write(values.length);
        for (int v : values) out.write(v);
    }

    static void ints(DataOutputStream out, int... values) throws IOException
    {
        // The count is one byte, followed by 4-byte big-endian ints.
        out.write(values.length);
        for (int v : values) out.writeInt(v);
    }

    static void items(DataOutputStream out, String... texts) throws IOException
    {
        out.write(texts.length);
        // writeUTF puts a 2-byte length before each string.
        for (String t : texts) out.writeUTF(t);
    }

    static String[] numbered(String prefix, int n)
    {
        String[] out = new String[n];
        // For example, ("Humans mission ", 5) gives "Humans mission 1" to "Humans mission 5".
        for (int i = 0; i < n; i++) out[i] = prefix + (i + 1);
        return out;
    }

    /* SpriteSheet: an image and one region (x | y << 8 | w << 16 | h << 24) a frame. */
    static void sheet(DataOutputStream out, int count, int w, int h, Color colour) throws IOException
    {
        // Rows are at most 240 px wide. For example, 56 frames 8 px wide give 30 a row and 2 rows,
        // so the image is 240x16.
        int perRow = Math.max(1, 240 / w);
        int rows = (count + perRow - 1) / perRow;
        BufferedImage img = new BufferedImage(perRow * w, rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        image(out, img);
        int[] regions = new int[count];
        for (int i = 0; i < count; i++)
            regions[i] = (i % perRow) * w | (i / perRow) * h << 8 | w << 16 | h << 24;
        ints(out, regions);
    }

    /* SpriteSet: image, frame size, then for each sequence its ticks and one frame list a variant. */
    static void spriteSet(DataOutputStream out, int fw, int fh, Color colour, int sequences, int variants) throws IOException
    {
        // Two frames: frame 0 in the colour and frame 1 darker.
        image(out, frames(fw, fh, colour, colour.darker()));
        out.write(fw);
        out.write(fh);
        out.write(sequences);
        for (int s = 0; s < sequences; s++)
        {
            // Each sequence has 4 ticks and, for every variant, the frame list 0, 1.
            out.write(4);
            out.write(variants);
            for (int v = 0; v < variants; v++) bytes(out, 0, 1);
        }
    }

    /* BitmapFont: character codes, the glyph sheet (raster order), then each glyph's advance less one. */
    static void font(DataOutputStream out, int gw, int gh, Color colour, String family, int size) throws IOException
    {
        // These are the printable ASCII codes 32 to 126, 16 to a row and 6 rows. An 8x12 cell
        // gives a 128x72 sheet.
        int first = 32, count = 95, perRow = 16;
        BufferedImage img = new BufferedImage(perRow * gw, (count + perRow - 1) / perRow * gh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(family, Font.PLAIN, size));
        g.setColor(colour);
        FontMetrics fm = g.getFontMetrics();
        // the baseline leaves room below it for the descender, so the whole letter lies in its cell
        Rectangle ink = g.getFont().createGlyphVector(g.getFontRenderContext(), "g").getPixelBounds(null, 0, 0);
        // The bottom of the ink of "g" is placed on the cell's last row.
        int baseline = gh - (ink.y + ink.height);
        int[] codes = new int[count], advances = new int[count];
        for (int j = 0; j < count; j++)
        {
            char c = (char) (first + j);
            codes[j] = c;
            // A glyph wider than its cell is cut to the cell width. For example, a 9 px glyph in
            // an 8 px cell is stored as 7.
            advances[j] = Math.min(gw, fm.charWidth(c)) - 1;
            // The clip keeps any overhang out of the neighbouring cells.
            g.setClip(j % perRow * gw, j / perRow * gh, gw, gh);
            g.drawString(String.valueOf(c), j % perRow * gw, j / perRow * gh + baseline);
        }
        g.dispose();
        bytes(out, codes);
        image(out, img);
        bytes(out, advances);
    }

    //// THE FILES ////

    static byte[] fonts() throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        Color[] colours = {Color.BLACK, Color.WHITE, GOLD, Color.RED};
        // Four fonts with the same layout, differing only in colour.
        for (Color c : colours) font(out, 8, 12, c, Font.MONOSPACED, 11);
        return buf.toByteArray();
    }

    static byte[] res0() throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // logo, then the intro story: one pane and one page
        image(out, text(120, 60, DARK, "G_AC"));
        image(out, text(166, 86, BLUE, "Cyren"));
        bytes(out, 0);
        items(out, "The Zarudas have\nlanded on Cyren.\nThe Humans take up arms.");
        // border of panels, loading panel and bar
        sheet(out, 8, 4, 4, SAND);
        image(out, frames(120, 10, DARK));
        image(out, frames(108, 8, GOLD));
        // 0: small font; 1-4: info box, unit panels, tooltip box
        font(out, 7, 7, Color.BLACK, Font.SANS_SERIF, 7);
        image(out, frames(100, 24, DARK));
        image(out, frames(99, 40, DARK));
        image(out, frames(77, 50, DARK));
        image(out, frames(120, 34, DARK));
        // 5-6: soldiers of the two sides
        spriteSet(out, 20, 22, BLUE, 6, 4);
        spriteSet(out, 20, 22, RED, 6, 4);
        // 7: move markers, 8: equipment icons, 9: target marks
        image(out, frames(16, 15, repeat(22, GOLD)));
        sheet(out, 4, 12, 12, SAND);
        image(out, frames(20, 20, GOLD, RED, Color.WHITE));
        // 10-17: buildings, objects, spawners, bridges, switches and markers
        spriteSet(out, 24, 24, DARK, 4, 4);
        spriteSet(out, 20, 20, GREY, 3, 4);
        spriteSet(out, 20, 20, new Color(0x8B5A2B), 1, 9);
        spriteSet(out, 24, 24, GREY, 3, 4);
        spriteSet(out, 24, 24, SAND, 2, 4);
        spriteSet(out, 16, 16, GOLD, 2, 4);
        spriteSet(out, 16, 16, Color.WHITE, 3, 4);
        spriteSet(out, 16, 16, GREY, 1, 4);
        // 18: map tiles; types 0 (water, animated over tiles 1-4), 4 (grass, tile 5), 5 (rock, tile 6)
        Color water = new Color(0x2060A0);
        image(out, frames(24, 24, water, water.brighter(), water, water.darker(), new Color(0x4A8A3A), GREY, GREY, GREY));
        // 19: flags, 16 a team; 20: arrows and frames; 21-22: effects; 23: weapon cards; 24: action icons
        Color[] flags = new Color[32];
        // Frames 0 to 15 are blue for the first team, and frames 16 to 31 are red for the second.
        for (int i = 0; i < 32; i++) flags[i] = i < 16 ? BLUE : RED;
        image(out, frames(28, 28, flags));
        sheet(out, 19, 8, 8, GOLD);
        sheet(out, 56, 8, 8, new Color(0xFF8020));
        sheet(out, 20, 12, 12, new Color(0xFFD040));
        sheet(out, 7, 30, 16, GREY);
        image(out, frames(11, 11, repeat(7, GOLD)));
        // 25: emblems, 26: no-ammo sign, 27: title art, corner logo and texture
        sheet(out, 4, 16, 16, GOLD);
        image(out, frames(16, 16, RED));
        image(out, text(176, 60, DARK, "Humans vs Zarudas"));
        image(out, text(40, 16, DARK, "G_AC"));
        image(out, frames(32, 32, new Color(0x302820)));
        // 29: minimap tiles (4x4 a type), 30: campaign map
        image(out, frames(4, 4, water, water, water, water, new Color(0x4A8A3A), GREY, GREY, GREY));
        image(out, text(176, 120, new Color(0x4A8A3A), "Cyren"));
        // 31: locations, two campaigns of five missions, multiplayer maps
        items(out, "Landing Zone", "Old Town");
        bytes(out, 12, 20);
        bytes(out, 10, 24);
        for (String side : new String[] {"Humans", "Zarudas"})
        {
            items(out, numbered(side + " mission ", 5));
            String[] briefings = new String[5];
            for (int i = 0; i < 5; i++) briefings[i] = "Mission " + (i + 1) + ": defeat every enemy soldier.";
            items(out, briefings);
            bytes(out, 0, 1, 0, 1, 0);
        }
        items(out, "Crossing");
        // 32: texts
        items(out, "Ann", "Bob", "Cid", "Dan", "Eva", "Fay", "Gus", "Hal", "Ivo", "Jon", "Kim", "Lea", "Max", "Ned", "Ola", "Pia");
        items(out, "Ash", "Bay", "Cole", "Dale", "Eld", "Fenn", "Gray", "Hart", "Ives", "Jude", "Kent", "Lowe", "Mars", "Nash", "Orr", "Pike");
        items(out, "Ready!");
        items(out, "Moving.");
        items(out, "Door");
        items(out, "Can't do that.");
        items(out, "On my way.");
        items(out, "Private");
        items(out, "Waiting.");
        items(out, "Attack", "Move", "Wait", "Guard", "Heal", "Use", "Cancel");
        items(out, "Found ammo!", "Found a medikit!", "Found armour!", "Found a rifle!", "Found a bazooka!", "Found a grenade!",
                   "Empty crate.", "A trap!", "Found a scope!", "Found boots!", "Found rations!", "Found a map!");
        items(out, "Pistol", "Rifle", "Shotgun", "Machine gun", "Bazooka", "Mortar", "Flamer");
        items(out, "No scope", "Scope", "Radar");
        items(out, "No armour", "Vest", "Armour");
        items(out, "No kit", "Medikit", "Antidote");
        items(out, "No boots", "Boots");
        // 33: weapon, armour, kit and tile tables (weapons 0-2 kill a recruit at close range, weapon 3 barely hurts)
        bytes(out, 5, 5, 5, 4, 6, 7, 2);
        bytes(out, 6, 7, 8, 1, 9, 8, 6);
        bytes(out, 12, 8, 6, 20, 2, 3, 4);
        bytes(out, 0, 1, 0, 1, 1, 1, 0);
        bytes(out, 1, 1, 1, 2, 1, 1, 1);
        bytes(out, 1, 2, 2, 3, 2, 2, 2);
        bytes(out, 80, 75, 70, 60, 70, 60, 90);
        bytes(out, 0, 0, 0, 0, 1, 1, 0);
        bytes(out, 0, 0, 0, 0, 4, 6, 0);
        bytes(out, 0, 1, 2);
        bytes(out, 0, 2);
        bytes(out, 0, 4, 2);
        bytes(out, 0, 1, 2);
        bytes(out, 1, 0, 0, 0, 0, 1);
        bytes(out, 0, 0, 0, 0, 1, 0);
        bytes(out, 0, 0, 0, 0, 1, 0);
        bytes(out, 0, 0, 0, 0, 0, 0);
        // 34: ten effect paths, one step a byte (low nibble dx + 8, high nibble dy + 8)
        for (int i = 0; i < 10; i++)
        {
            int[] steps = new int[6 + i];
            // For i = 0 the step is 0x87, giving dx -1 and dy 0. For i = 1 it is 0x78 (dx 0, dy
            // -1), and for i = 2 it is 0x69 (dx +1, dy -2). Path i has 6 + i steps.
            for (int s = 0; s < steps.length; s++) steps[s] = (8 - (i % 3)) << 4 | (8 + (i % 3) - 1);
            bytes(out, steps);
        }
        return buf.toByteArray();
    }

    //// res1: entries behind a table of offsets, each counted from the end of its own slot ////

    static byte[] res1() throws IOException
    {
        List<byte[]> blobs = new ArrayList<>();
        // Every entry holds a blob index, and several entries can share one blob.
        int[] entry = new int[32];
        // 0: credits and their colours
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        items(out, "Humans vs Zarudas", "Version ", "", "A game by G_AC", "Thanks for playing!");
        ints(out, 0xEEBB22, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xEEBB22);
        entry[0] = add(blobs, b);
        // 1: keypad picture
        out = new DataOutputStream(b = new ByteArrayOutputStream());
        image(out, frames(64, 83, GREY));
        entry[1] = add(blobs, b);
        // 2: ending story image; 3, 4: its pages for each side
        out = new DataOutputStream(b = new ByteArrayOutputStream());
        image(out, text(166, 86, GOLD, "Victory"));
        entry[2] = add(blobs, b);
        out = new DataOutputStream(b = new ByteArrayOutputStream());
        // The value 255 is the byte that -1 becomes.
        bytes(out, 0, -1 & 0xFF);
        items(out, "Cyren is free again.", "The war is over.");
        entry[3] = entry[4] = add(blobs, b);
        // 5, 6: setup maps; 8: battle map (grass with a rock border)
        entry[5] = add(blobs, map(5, 7, 0));
        entry[6] = add(blobs, map(3, 9, 0));
        entry[8] = add(blobs, map(12, 10, 1));
        // Entries 9 to 20 all use the battle map of entry 8.
        for (int i = 9; i <= 20; i++) entry[i] = entry[8];
        // 7, 21-30: missions; 31: the multiplayer match
        entry[7] = add(blobs, mission(new int[] {0, 1}, false, pages("Welcome to the tutorial!", "Your soldiers are blue,\nthe enemy soldiers red."),
                                                 command(10, 1)));
        entry[21] = add(blobs, mission(new int[] {0, 1}, true));
        // Missions 22 to 30 share mission 21's data.
        for (int i = 22; i <= 30; i++) entry[i] = entry[21];
        entry[31] = add(blobs, mission(new int[] {1, 0}, false));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeInt(entry.length);
        int[] start = new int[blobs.size()];
        // The blobs follow the 4-byte count and a 4-byte slot for each entry, so with 32 entries
        // the first blob starts at 132.
        int pos = 4 + 4 * entry.length;
        for (int i = 0; i < blobs.size(); i++) { start[i] = pos; pos += blobs.get(i).length; }
        // Slot n ends at byte 8 + 4n, and the offset is counted from there. For example, entry 0
        // stores 132 - 8 = 124.
        for (int n = 0; n < entry.length; n++) f.writeInt(start[entry[n]] - (8 + 4 * n));
        for (byte[] blob : blobs) f.write(blob);
        return file.toByteArray();
    }

    static int add(List<byte[]> blobs, ByteArrayOutputStream b)
    {
        // The returned value is the new blob's index in the list.
        blobs.add(b.toByteArray());
        return blobs.size() - 1;
    }

    /* Map: rows, cols, a tile type a cell, then its buildings (row, col, type). */
    static ByteArrayOutputStream map(int rows, int cols, int buildings) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Rows and columns take one byte each.
        out.writeByte(rows);
        out.writeByte(cols);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                out.writeByte(buildings > 0 && (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) ? 5 : 4);
        out.writeByte(buildings);
        // The one building is type 0, at row 3 and column 1.
        if (buildings > 0) out.write(new byte[] {3, 1, 0});
        return b;
    }

    /* Mission on map 8: trigger 0 places the soldiers, arms the enemy with weapon 3, gives the player's soldiers a medikit and sets a crate, a switch,
       a barrel and a spawner (active in the campaign) beside the door of the map; the next two triggers end it when a side is out.
       result[t] is command 10's argument when team t has no soldier left. A tutorial adds the commands
       of its first turn. */
    static ByteArrayOutputStream mission(int[] result, boolean spawner, byte[]... tutorial) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(0);
        // There are three triggers, or four when tutorial commands are given.
        out.writeByte(tutorial.length > 0 ? 4 : 3);
        trigger(out, 0, 0,
                command(42, 2, 2, 0, 0), command(42, 3, 2, 0, 0),
                command(43, 2, 3, 0), command(43, 3, 3, 0),
                command(24, 1 << 5, 3), command(24, 1 << 5 | 1, 3), command(24, 0, 2 << 5 | 1), command(24, 1, 2 << 5 | 1),
                command(36, 2, 1), command(40, 4, 2, 0, 1, -1), command(37, 2, 6, 8), command(38, 10, 8, 1, 0, 0, spawner ? 1 : 0));
        trigger(out, 5, 1, command(10, result[1]));
        trigger(out, 5, 0, command(10, result[0]));
        if (tutorial.length > 0) trigger(out, 10, 0, tutorial);
        return b;
    }

    static byte[] command(int type, int... args) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // A command is its type, its argument count and its arguments, then a closing zero byte.
        out.writeByte(type);
        bytes(out, args);
        out.write(0);
        return b.toByteArray();
    }

    /* Command 11: dialogue pages. */
    static byte[] pages(String... texts) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(11);
        // Command 11 has no arguments and carries its page texts instead, with no closing zero.
        bytes(out);
        items(out, texts);
        return b.toByteArray();
    }

    static void trigger(DataOutputStream out, int kind, int target, byte[]... commands) throws IOException
    {
        out.writeByte(kind);
        // A trigger holds its kind, a true flag, its target, 0xFF, four zero bytes, then its
        // command count and commands.
        out.writeBoolean(true);
        out.writeByte(target);
        out.writeByte(-1);
        out.write(new byte[4]);
        out.write(commands.length);
        for (byte[] c : commands) out.write(c);
    }

    /* An empty format-0 MIDI file: header and one track that only ends. */
    static byte[] midi()
    {
        // The header has length 6, format 0, one track and 96 ticks a quarter note. The 4-byte
        // track is a zero delta and the end-of-track event FF 2F 00.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                           'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }
}
