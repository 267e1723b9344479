/*
 * Figure whose area is width times height, computed in int arithmetic.
 */
package app;

public class Rect extends Figure {
    private int width;
    private int height;

    public Rect(String name, long id, int width, int height) {
        super(name, id);
        this.width = width;
        this.height = height;
    }

    public int area() {
        return width * height;
    }
}
