/*
 * Sums the areas of a rectangle and a square, prints a word for how many shapes it counted, then
 * prints the message of the exception that check throws when the total exceeds 10.
 */
package app;

public class Main {
    static int count;

    public static native void print(String text);

    public static void main(String[] args) {
        Shape[] shapes = { new Rect("rect", 1L, 2, 3), new Square(2L, 4) };
        int total = 0;
        for (int i = 0; i < shapes.length; i++) {
            total += shapes[i].area();
            count++;
        }
        // count is 2 after the loop, so "many" is printed.
        switch (count) {
            case 0:
                print("none");
                break;
            case 1:
                print("one");
                break;
            default:
                print("many");
        }
        try {
            // The total is 2*3 + 4*4 = 22, so check throws and the handler prints "too large".
            check(total);
        } catch (RuntimeException e) {
            print(e.getMessage());
        }
    }

    static void check(int total) {
        if (total > 10) {
            throw new RuntimeException("too large");
        }
    }
}
