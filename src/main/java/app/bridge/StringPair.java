/*
 * Holds two strings in final fields; the constructor accepts nulls and does no checks.
 */
package app.bridge;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
