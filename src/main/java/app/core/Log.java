/*
 * Prints tagged messages: ordinary ones to standard output after a colon, errors to standard
 * error.
 */
package app.core;

/** Tagged messages on the console. */
public final class Log {

    public static void print(String tag, String message) {
        System.out.println(tag + ": " + message);
    }

    public static void error(String tag, String message) {
        System.err.println(tag + " " + message);
    }
}
