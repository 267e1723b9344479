/*
 * Subclass of Ops adding a field named count like its parent's long field; main uses it as the
 * receiver of calls.
 */
package t;

public class Sub extends Ops {
    int count;
    Object extra;
}
