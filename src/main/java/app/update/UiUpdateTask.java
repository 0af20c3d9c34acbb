/*
 * Runnable posted to the Actualizar screen. Kind 0 sets the progress bar to state; any other kind
 * reads state as an install result code and shows a failure message for it.
 */
package app.update;

import twa.launcher.Actualizar;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final UpdateScreen target;
    public final int state;

    public UiUpdateTask(UpdateScreen updateScreen, int state, int kind) {
        this.kind = kind;
        this.target = updateScreen;
        this.state = state;
    }

    @Override
    public final void run() {
        int status = this.state;
        switch (kind) {
            case 0:
                ((Actualizar) target).progressBar.setProgress(status);
                return;
            default:
                Actualizar activity = (Actualizar) target;
                boolean offerAlternative = true;
                // Only codes 4, 5 and 7 pass true as the second argument; code 3 shows the
                // cancelled message, code 6 the out-of-space message, and any other code the
                // generic install failure, all three passing false.
                if (status != 5 && status != 7 && status != 4) {
                    offerAlternative = false;
                }
                if (status != 3) {
                    if (status == 6) {
                        activity.showFailure("No hay espacio en el teléfono. Libera espacio y vuelve a intentarlo.", false);
                        return;
                    } else {
                        activity.showFailure("No se pudo instalar esta versión.", offerAlternative);
                        return;
                    }
                }
                activity.showFailure("Cancelaste la actualización. Toca «Actualizar» para seguir.", false);
                return;
        }
    }
}
