/*
 * Rect with both sides equal, always named "square"; its area is side squared.
 */
package app;

public class Square extends Rect {
    public Square(long id, int side) {
        super("square", id, side, side);
    }
}
