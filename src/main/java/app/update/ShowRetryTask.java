/*
 * Runnable that puts the Actualizar screen into its failed state. It clears the working flag,
 * hides the progress bar, re-enables the main button at full opacity with the retry label, and
 * shows the message.
 */
package app.update;

import android.view.View;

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

    @Override
    public final void run() {
        Actualizar actualizar = this.activity;
        actualizar.working = false;
        actualizar.progressBar.setVisibility(View.GONE);
        actualizar.actionButton.setEnabled(true);
        actualizar.actionButton.setAlpha(1.0f);
        actualizar.actionButton.setText("Intentar de nuevo");
        // The secondary button is visible only when showRetry is true and removed from the
        // layout otherwise.
        actualizar.secondaryButton.setVisibility(this.showRetry ? View.VISIBLE : View.GONE);
        actualizar.showStatus(this.message, true);
    }
}
