/*
 * Runnable that puts the Actualizar screen into its failed state. It clears the working flag,
 * hides the progress bar, re-enables the main button at full opacity with the retry label, and
 * shows the message.
 */
package app.update;

import twa.launcher.Actualizar;

public final class ShowRetryTask implements Runnable {
    public final Actualizar activity;
    public final boolean showRetry;
    public final String message;

    public ShowRetryTask(Actualizar actualizar, boolean showRetry, String message) {
        this.activity = actualizar;
        this.showRetry = showRetry;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Actualizar actualizar = this.activity;
        actualizar.working = false;
        actualizar.progressBar.setVisibility(8);
        actualizar.actionButton.setEnabled(true);
        actualizar.actionButton.setAlpha(1.0f);
        actualizar.actionButton.setText("Intentar de nuevo");
        // The secondary button is visible (0) only when showRetry is true and removed from the
        // layout (8) otherwise.
        actualizar.secondaryButton.setVisibility(this.showRetry ? 0 : 8);
        actualizar.showStatus(this.message, true);
    }
}
