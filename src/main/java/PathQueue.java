/**
 * Steps along a straight line between two grid points, one unit of the longer axis per step. start
 * sets the endpoints, resets position and sets length to the larger axis distance. advance clamps
 * position to length and interpolates x and y with rounding. For example, from (0,0) to (4,2)
 * length is 4, and position 1 gives x (4+2)/4 = 1 and y (2+2)/4 = 1. A zero-length line stays at
 * its start.
 */
public final class PathQueue
{
    public       int          length;
    public       int          position;
    public       int          x;
    public       int          y;

    private      int          startX;
    private      int          startY;
    private      int          endX;
    private      int          endY;

    // walks the straight line from (x0, y0) to (x1, y1) one step at a time
    public void start(int x0, int y0, int x1, int y1)
    {
        this.startX   = this.x = x0;
        this.startY   = this.y = y0;
        this.endX     = x1;
        this.endY     = y1;
        this.position = 0;
        this.length   = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void advance()
    {
        this.advance(1);
    }

    public void advance(int n)
    {
        this.position = Math.min(this.position + n, this.length);
        if (this.length == 0) return;
        this.x = this.startX + ((this.endX - this.startX) * this.position + (this.endX > this.startX ? this.length : -this.length) / 2) / this.length;
        this.y = this.startY + ((this.endY - this.startY) * this.position + (this.endY > this.startY ? this.length : -this.length) / 2) / this.length;
    }
}
