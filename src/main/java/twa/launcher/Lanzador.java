/*
 * Launcher activity. Unless started with SIN_REVISAR, it asks UpdateChecker on a worker thread
 * whether a newer release is published (or saved from an earlier check) and opens Actualizar for
 * it; otherwise, or with SIN_REVISAR, it opens PaginaWeb. It then finishes.
 */
package twa.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.update.ReleaseInfo;
import app.update.UpdateChecker;

public class Lanzador extends Activity {
    public static final String SIN_REVISAR = "twa.launcher.Lanzador.SIN_REVISAR";

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        if (getIntent().getBooleanExtra(SIN_REVISAR, false)) {
            abrir(null);
            return;
        }
        final Context aplicacion = getApplicationContext();
        UpdateChecker.EXECUTOR.execute(() -> {
            final ReleaseInfo version = UpdateChecker.loadPendingUpdate(aplicacion);
            runOnUiThread(() -> abrir(version));
        });
    }

    private void abrir(ReleaseInfo version) {
        Intent siguiente = new Intent(this, PaginaWeb.class);
        if (version != null) {
            try {
                siguiente = new Intent(this, Actualizar.class)
                        .putExtra(Actualizar.VERSION, version.toJson().toString());
            } catch (Exception sinVersion) {
                // Sin datos de la versión se sigue a la página.
            }
        }
        startActivity(siguiente);
        finish();
    }
}
