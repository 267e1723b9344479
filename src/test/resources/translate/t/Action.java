/*
 * Single-method interface that Ops implements and calls through, so the translated code holds an
 * interface call.
 */
package t;

public interface Action {
    int act(int value);
}
