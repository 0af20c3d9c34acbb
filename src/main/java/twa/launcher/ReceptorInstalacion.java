/*
 * Receives the PackageInstaller results of the session that Actualizar commits. Pending user action
 * starts the system's confirmation; a failure is shown on the active update screen.
 */
package twa.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.update.UiUpdateTask;
import app.update.UpdateScreen;

public class ReceptorInstalacion extends BroadcastReceiver {
    public static UpdateScreen activeScreen;

    @Override
    public void onReceive(Context context, Intent intent) {
        int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmar != null) {
                context.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (estado != PackageInstaller.STATUS_SUCCESS && activeScreen != null) {
            ((Actualizar) activeScreen).handler.post(new UiUpdateTask(activeScreen, estado, 1));
        }
    }
}
