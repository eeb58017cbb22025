/*
 * Mutable integer rectangle with half-open bounds for points: x to x+width-1 and y to y+height-1
 * are inside.
 */
package unnamed;

public final class Rect {
    public int x, y, width, height;

    /**
     * Copies the four int fields, so later changes to src do not affect this one.
     */
    public Rect(Rect src) {
        this.x = src.x;
        this.y = src.y;
        this.width = src.width;
        this.height = src.height;
    }

    public Rect(int X, int Y, int w, int h) {
        this.x = X;
        this.y = Y;
        this.width = w;
        this.height = h;
    }

    public Rect() {
    }

    /**
     * Example: Rect(0, 0, 10, 10) contains (9, 9) but not (10, 5).
     */
    public final boolean contains(int X, int Y) {
        return X >= this.x && X < this.x + this.width && Y >= this.y && Y < this.y + this.height;
    }

    /**
     * Edges may coincide, so every rectangle contains itself.
     */
    public final boolean containsRect(Rect other) {
        return this.x <= other.x && this.x + this.width >= other.x + other.width
                && this.y <= other.y && this.y + this.height >= other.y + other.height;
    }

    /**
     * Delegates the overlap test to MiscUtils.rectsIntersect with both rectangles' fields.
     */
    public final boolean intersects(Rect r) {
        return MiscUtils.rectsIntersect(this.x, this.y, this.width, this.height, r.x, r.y, r.width, r.height);
    }

    public final void setBounds(int X, int Y, int w, int h) {
        this.x = X;
        this.y = Y;
        this.width = w;
        this.height = h;
    }

    public final void copyFrom(Rect src) {
        setBounds(src.x, src.y, src.width, src.height);
    }

    public final boolean equals(Object obj) {
        if (obj instanceof Rect) {
            Rect other = (Rect) obj;
            return other.x == this.x && other.y == this.y && other.width == this.width && other.height == this.height;
        }
        return false;
    }
}
