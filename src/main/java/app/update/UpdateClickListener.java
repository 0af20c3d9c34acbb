/*
 * Click handler for the update screen whose mode picks the action: mode 0 starts the update on the
 * Actualizar activity, and any other mode goes back to the launcher.
 */
package app.update;

import android.content.Intent;
import android.view.View;

import twa.launcher.Actualizar;
import twa.launcher.Lanzador;

public final class UpdateClickListener implements View.OnClickListener {
    public final int mode;
    public final Actualizar activity;

    public UpdateClickListener(Actualizar actualizar, int mode) {
        this.mode = mode;
        this.activity = actualizar;
    }

    @Override
    public final void onClick(View view) {
        Actualizar actualizar = this.activity;
        switch (mode) {
            case 0: {
                actualizar.startUpdate();
                return;
            }
            default: {
                actualizar.startActivity(new Intent(actualizar, Lanzador.class).putExtra(Lanzador.SIN_REVISAR, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                actualizar.finish();
                return;
            }
        }
    }
}
