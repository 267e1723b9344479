/*
 * Abstract base for the example shapes that stores the name and id its subclasses pass up.
 */
package app;

public abstract class Figure implements Shape {
    protected String name;
    protected long id;

    protected Figure(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
