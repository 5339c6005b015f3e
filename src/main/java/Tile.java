/**
 * Map cell holding its row, column and type id, its unit and building, and visibility and
 * passability flags. Passable means not blocked, while empty means walkable with no unit, so the
 * two checks use different flags. contentType gives the unit's kind or -1. estimateTo adds
 * Manhattan distance to cost, so cost 3 at (2,5) toward (4,1) gives 3+2+4 = 9.
 */
public final class Tile
{
    public       byte         row;
    public       byte         col;
    public       byte         typeId;

    public       Actor        unit;
    public       Actor        building;

    public       boolean      blocked;
    public       boolean      walkable;
    public       boolean      visible;

    // flood and path finding state
    public       int          cost      = -1;
    public       int          estimate  = -1;
    public       byte         state;
    public       byte         direction;
    public       Tile         parent;

    // turn in which the tile was last unseen
    public       byte         priority;

    public       byte         flags;
    public       byte         frameA;
    public       byte         frameB;

    public int contentType()
    {
        return this.unit == null ? -1 : this.unit.kind;
    }

    public boolean isPassable()
    {
        return !this.blocked;
    }

    public boolean isEmpty()
    {
        return this.walkable && this.unit == null;
    }

    public void estimateTo(int goalRow, int goalCol)
    {
        this.estimate = this.cost + Math.abs(this.row - goalRow) + Math.abs(this.col - goalCol);
    }
}
