/*
 * Contract for any figure that reports its area as an int.
 */
package app;

public interface Shape {
    int area();
}
