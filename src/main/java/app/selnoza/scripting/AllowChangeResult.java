/*
 * Callback through which a change check reports acceptance or an error message.
 */
package app.selnoza.scripting;

public interface AllowChangeResult {
    void allowed();
    void disallow(String error);
}
