/*
 * A failed update check whose message is shown to the user as it is.
 */
package app.update;

public final class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }
}
