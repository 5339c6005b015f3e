/*
 * Reads a trigger record from a data stream in fixed field order, followed by its commands, each
 * parsed by Command.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Trigger
{
    public       byte         kind;
    public       boolean      enabled;
    public       byte         targetId;
    public       byte         unitId;
    public       byte         row1;
    public       byte         col1;
    public       byte         row2;
    public       byte         col2;
    public       Command[]    commands;
    public       int          step;

    public Trigger(DataInputStream ds)
        throws IOException
    {
        this.kind     = ds.readByte();
        this.enabled  = ds.readBoolean();
        this.targetId = ds.readByte();
        this.unitId   = ds.readByte();
        this.row1     = ds.readByte();
        this.col1     = ds.readByte();
        this.row2     = ds.readByte();
        this.col2     = ds.readByte();
        // The command count is one unsigned byte, from 0 to 255.
        this.commands = new Command[ds.read()];
        // Commands must be read in order, since each one consumes its bytes from the shared
        // stream.
        for (int i = 0; i < this.commands.length; i++) this.commands[i] = new Command(ds);
    }
}
