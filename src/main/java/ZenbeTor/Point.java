package ZenbeTor;

final class Point
{
    /**
     * Public, mutable coordinates that callers read and assign directly.
     */
    public int x, y;

    Point(int pX, int pY)
    {
        x = pX;
        y = pY;
    }

    /**
     * Starts at the origin, (0, 0).
     */
    Point()
    {
        x = y = 0;
    }
}
