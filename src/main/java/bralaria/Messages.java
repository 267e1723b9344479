/*
 * Declares an empty class whose only declared member is a no-argument constructor.
 */
package bralaria;

public class Messages {

    public Messages() {}
}
