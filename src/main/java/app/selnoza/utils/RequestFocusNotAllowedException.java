/*
 * Checked exception that adds nothing beyond a fixed serial version.
 */
package app.selnoza.utils;

public class RequestFocusNotAllowedException extends Exception {
    private static final long serialVersionUID = -1342623234117735537L;
}
