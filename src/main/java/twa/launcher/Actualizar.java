/*
 * Update screen for the release that Lanzador found (handed on as ReleaseInfo.toJson() text in the
 * VERSION extra). Its action button starts DownloadTask, which downloads and checks the APK through
 * downloadFile and hands it to installApk; the PackageInstaller result comes back to
 * ReceptorInstalacion. The secondary button goes back to Lanzador without a check.
 */
package twa.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ordeneo.pide.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.update.DownloadTask;
import app.update.ReleaseInfo;
import app.update.UiUpdateTask;
import app.update.UpdateChecker;
import app.update.UpdateClickListener;
import app.update.UpdateScreen;
import app.update.ShowRetryTask;

/**
 * The tests and the app.update tasks read and change the public fields directly, and
 * ReceptorInstalacion posts through handler after casting its static activeScreen to this class.
 */
public class Actualizar extends Activity implements UpdateScreen {
    /**
     * Intent extra that holds the release as JSON text from ReleaseInfo.toJson(), with keys
     * versionCode, version, apk, size and sha256.
     */
    public static final String VERSION = "twa.launcher.Actualizar.VERSION";

    /**
     * Bound to the main looper, so code on the download worker or in ReceptorInstalacion can hand
     * view updates to the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ReleaseInfo release;
    /**
     * Set by startUpdate so that repeated taps start only one download while one is running.
     */
    public boolean working;
    public ProgressBar progressBar;
    public Button actionButton;
    public Button secondaryButton;
    private TextView estado;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        setContentView(R.layout.actualizar);
        estado = findViewById(R.id.estado);
        progressBar = findViewById(R.id.progreso);
        actionButton = findViewById(R.id.accion);
        secondaryButton = findViewById(R.id.secundario);
        // Mode 0 is the action button and mode 1 the secondary one; the tests show mode 1
        // returning to Lanzador with SIN_REVISAR.
        actionButton.setOnClickListener(new UpdateClickListener(this, 0));
        secondaryButton.setOnClickListener(new UpdateClickListener(this, 1));
        try {
            // A missing extra makes this a null string and a missing key makes getLong or
            // getString throw; both land in the catch. Only "version" is optional and defaults to
            // "".
            JSONObject datos = new JSONObject(getIntent().getStringExtra(VERSION));
            release = new ReleaseInfo(datos.getLong("versionCode"), datos.optString("version", ""),
                    Uri.parse(datos.getString("apk")), datos.getLong("size"), datos.getString("sha256"));
        } catch (Exception sinVersion) {
            // Sin versión que instalar se vuelve al lanzador sin revisar.
            new DownloadTask(this, 1).run();
            return;
        }
        // For example, version "1.1" shows "(1.1)", while an empty version with versionCode 2
        // shows "(2)".
        showStatus("Hay una versión nueva de la app ("
                + (release.version.isEmpty() ? String.valueOf(release.versionCode) : release.version)
                + "). Actualiza para seguir.", false);
    }

    public void startUpdate() {
        // Extra taps while a download runs are ignored.
        if (working) {
            return;
        }
        working = true;
        // The button is disabled and shown at half opacity, so it looks inactive until a task
        // changes it back.
        actionButton.setEnabled(false);
        actionButton.setAlpha(0.5f);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        showStatus("Descargando la nueva versión…", false);
        // The network work runs on UpdateChecker's executor because Android forbids network access
        // on the main thread.
        UpdateChecker.EXECUTOR.execute(new DownloadTask(this, 0));
    }

    /** Downloads url into file, posting the percentage to the progress bar; the body must be size bytes. */
    public void downloadFile(String url, File file, long size) throws IOException {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setConnectTimeout(10000);
        conexion.setReadTimeout(10000);
        conexion.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        conexion.setInstanceFollowRedirects(false);
        try {
            if (conexion.getResponseCode() != 200) {
                throw new IOException("descarga no disponible");
            }
            try (InputStream entrada = conexion.getInputStream(); OutputStream salida = new FileOutputStream(file)) {
                // Reads in 64 KiB chunks.
                byte[] buffer = new byte[65536];
                long total = 0;
                int avance = -1;
                int leidos;
                while ((leidos = entrada.read(buffer)) != -1) {
                    total += leidos;
                    // The check comes before the write, so the file never holds more than size
                    // bytes. For example, with size 1000, a total of 1200 throws before those 200
                    // extra bytes are written. With size 0, any byte throws here, so the division
                    // below never divides by zero.
                    if (total > size) {
                        throw new IOException("descarga demasiado grande");
                    }
                    salida.write(buffer, 0, leidos);
                    // For example, 32768 of 65536 bytes gives 50. A post happens only when the
                    // whole percentage changes, which is at most 101 posts per download.
                    int porcentaje = (int) (total * 100 / size);
                    if (porcentaje != avance) {
                        avance = porcentaje;
                        handler.post(new UiUpdateTask(this, porcentaje, 0));
                    }
                }
                // A body that ends short fails here; for example, a published size one byte larger
                // than the file.
                if (total != size) {
                    throw new IOException("descarga incompleta");
                }
            }
        } finally {
            // Runs on success and on every failure above.
            conexion.disconnect();
        }
    }

    /** Writes the APK into a PackageInstaller session and commits it; the result goes to ReceptorInstalacion. */
    public void installApk(File apk) throws IOException {
        // Set before the session is committed, because the installer result arrives later in
        // ReceptorInstalacion, which reads it.
        ReceptorInstalacion.activeScreen = this;
        PackageInstaller instalador = getPackageManager().getPackageInstaller();
        // Each call creates a new session whose id also serves as the PendingIntent request code
        // below.
        int sesionId = instalador.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session sesion = instalador.openSession(sesionId)) {
            try (InputStream entrada = new FileInputStream(apk);
                 OutputStream salida = sesion.openWrite("app.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int leidos;
                while ((leidos = entrada.read(buffer)) != -1) {
                    salida.write(buffer, 0, leidos);
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                sesion.fsync(salida);
            }
            // The request code keeps each session's PendingIntent separate. FLAG_MUTABLE is needed
            // because PackageInstaller adds EXTRA_STATUS and the other result extras to the
            // intent.
            PendingIntent aviso = PendingIntent.getBroadcast(this, sesionId,
                    new Intent(this, ReceptorInstalacion.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Returns without waiting; the outcome comes back as a broadcast to
            // ReceptorInstalacion.
            sesion.commit(aviso.getIntentSender());
        }
    }

    public void showFailure(String message, boolean showRetry) {
        // Goes through handler, so worker threads can call it.
        handler.post(new ShowRetryTask(this, showRetry, message));
    }

    public void showStatus(String text, boolean error) {
        estado.setText(text);
        // Errors are shown in red (176, 0, 32) and other messages in dark grey (33, 33, 33).
        estado.setTextColor(error ? Color.rgb(176, 0, 32) : Color.rgb(33, 33, 33));
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }
}
