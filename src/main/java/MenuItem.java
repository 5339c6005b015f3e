/*
 * Growable character buffer for menu text, where text holds the characters and length counts how
 * many are in use, leaving spare capacity beyond it. Text is read from and saved to a data stream
 * as one UTF string.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MenuItem
{
    public       char[]       text;
    public       int          length;

    public MenuItem()
    {
        this.text = new char[16];
    }

    public MenuItem(String s)
    {
        this.text = s.toCharArray();
        this.length = this.text.length;
        // An empty string gets a 16-char buffer rather than a zero-length array.
        if (this.text.length == 0) this.text = new char[16];
    }

    public MenuItem(MenuItem other)
    {
        // Only the used characters are copied, and capacity is at least 16.
        this.text = new char[Math.max(16, other.length)];
        System.arraycopy(other.text, 0, this.text, 0, other.length);
        this.length = other.length;
    }

    public MenuItem(DataInputStream ds)
        throws IOException
    {
        this(ds.readUTF());
    }

    //// MANAGE SAVE STATE //////////////////////////////
    public void save(DataOutputStream ds)
        throws IOException
    {
        // Only the first length characters are written, so spare capacity is not saved.
        ds.writeUTF(new String(this.text, 0, this.length));
    }

    public void append(char c)
    {
        if (this.length == this.text.length)
        {
            // Grows to twice plus 16, so a full 16-char buffer becomes 48; the +16 also covers a
            // zero-length array.
            char[] grown = new char[this.length * 2 + 16];
            System.arraycopy(this.text, 0, grown, 0, this.length);
            this.text = grown;
        }
        this.text[this.length++] = c;
    }

    public void append(String s)
    {
        // A null string appends nothing.
        if (s == null) return;
        for (int i = 0; i < s.length(); i++) this.append(s.charAt(i));
    }

    public void append(MenuItem other)
    {
        for (int i = 0; i < other.length; i++) this.append(other.text[i]);
    }

    public void append(int value)
    {
        this.append(Integer.toString(value));
    }

    public void setValue(int value)
    {
        this.append(value);
    }
}
