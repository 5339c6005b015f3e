/**
 * Plain holder for two coordinate pairs and byte-sized kind, frame, life and param values.
 */
public final class Effect
{
    public       short        x;
    public       short        y;
    public       short        x2;
    public       short        y2;
    public       byte         kind;
    public       byte         frame;
    public       byte         life;
    public       byte         param;
}
