/*
 * Runnable whose mode picks one step of the update: mode 0 does the network work, mode 1 returns
 * to the launcher, and any other mode shows the installing status. Mode 0 re-reads the index,
 * downloads the APK into the cache and checks it. It then posts mode 2 to the handler before
 * passing the file to installApk. When the index says there is no update, it posts mode 1 instead.
 */
package app.update;

import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import twa.launcher.Actualizar;
import twa.launcher.Lanzador;

public final class DownloadTask implements Runnable {
    public final int mode;
    public final Actualizar activity;

    public DownloadTask(Actualizar actualizar, int mode) {
        this.mode = mode;
        this.activity = actualizar;
    }

    @Override
    public final void run() {
        Actualizar actualizar = this.activity;
        switch (mode) {
            case 0: {
                Handler handler = actualizar.handler;
                UpdateResult result = UpdateChecker.fetchUpdateIndex(actualizar.getApplicationContext());
                int status = result.status;
                // Status 2 discards any saved release and leaves the screen; status 1 replaces
                // actualizar.release with the fresh one, while status 3 keeps whatever release it
                // already holds.
                if (status == 2) {
                    UpdateChecker.clearPendingUpdate(actualizar.getApplicationContext());
                    handler.post(new DownloadTask(actualizar, 1));
                    return;
                }
                if (status == 1) {
                    actualizar.release = result.info;
                }
                File directory = new File(actualizar.getCacheDir(), "actualizacion");
                File apkFile = new File(directory, "app.apk");
                try {
                    ReleaseInfo releaseInfo = actualizar.release;
                    long size = releaseInfo.size;
                    // The release is checked again here, since it may come from saved preferences:
                    // its size must be 1 byte to 50 MiB and its APK URI https.
                    if (size <= 0 || size > 52428800 || !"https".equals(releaseInfo.apkUri.getScheme())) {
                        throw new UpdateException("La versión publicada no es válida.");
                    }
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("sin carpeta");
                    }
                    actualizar.downloadFile(actualizar.release.apkUri.toString(), apkFile, actualizar.release.size);
                    // The download must match the published hash and then be this app's package at
                    // the expected version code; a mismatch or a bad release raises
                    // UpdateException, whose message is shown with true as the second argument.
                    if (!actualizar.release.sha256.equals(UpdateChecker.sha256Hex(apkFile))) {
                        throw new UpdateException("La descarga no coincide con la versión publicada.");
                    }
                    if (!UpdateChecker.isMatchingApk(actualizar, apkFile, actualizar.release.versionCode)) {
                        throw new UpdateException("El archivo publicado no es esta versión de la app.");
                    }
                    handler.post(new DownloadTask(actualizar, 2));
                    actualizar.installApk(apkFile);
                } catch (UpdateException ex) {
                    Actualizar.deleteFile(apkFile);
                    actualizar.showFailure(ex.getMessage(), true);
                } catch (Exception unused) {
                    Actualizar.deleteFile(apkFile);
                    actualizar.showFailure("No se pudo descargar. Revisa la conexión y vuelve a intentarlo.", false);
                }
                return;
            }
            case 1: {
                actualizar.startActivity(new Intent(actualizar, Lanzador.class).putExtra(Lanzador.SIN_REVISAR, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                actualizar.finish();
                return;
            }
            default: {
                actualizar.showStatus("Instalando…", false);
                return;
            }
        }
    }
}
