import java.io.DataInputStream;
import java.io.IOException;

public final class Command
{
    public       byte         type;
    public       byte[]       args;
    public       MenuItem[]   texts;

    public Command()
    {
    }

    public Command(DataInputStream ds)
        throws IOException
    {
        this.type  = ds.readByte();
        this.args  = GameScreen.readBytes(ds);
        this.texts = GameScreen.readItems(ds);
    }

    // an argument packs a team (or slot) in its high bits and a unit (or item) in its low five
    public int unitPart(int i)
    {
        return this.args[i] & 0x1F;
    }

    public int teamPart(int i)
    {
        return (this.args[i] >> 5) & 7;
    }

    public void setUnit(Player2 unit, int i)
    {
        this.args[i] = (byte) (unit.slotB << 5 | unit.slotA);
    }
}
