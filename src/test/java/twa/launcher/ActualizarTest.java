/*
 * Drives Actualizar against the local Servidor. The cases cover download and install, a hash
 * mismatch, a wrong size, returning to Lanzador, and the results that ReceptorInstalacion
 * receives. Each test opens the screen through the real launch path, so the VERSION extra comes
 * from Lanzador. A test republishes the index when it needs other data, then polls until
 * background work changes the status text. Servidor.restaurar runs after every test.
 */
package twa.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import com.ordeneo.pide.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActualizarTest {
    @After
    public void restaurar() throws Exception {
        Servidor.restaurar();
    }

    private static Actualizar abrir() throws Exception {
        // Servidor.lanzar returns the intent that Lanzador started; with the default index it
        // points at Actualizar.
        return Robolectric.buildActivity(Actualizar.class, Servidor.lanzar(new Intent())).setup().get();
    }

    private static String estado(Actualizar actualizar) {
        return ((TextView) actualizar.findViewById(R.id.estado)).getText().toString();
    }

    private static void esperarEstado(Actualizar actualizar, String texto) throws Exception {
        // Polls because the status changes only after the executor task posts back through
        // handler.
        Servidor.esperar(() -> estado(actualizar).equals(texto));
    }

    private static void publicarEntrada(JSONObject entrada) throws Exception {
        // The published index keeps the entry under the key "pide".
        Servidor.publicar(new JSONObject().put("pide", entrada));
    }

    @Test
    public void descargaLaVersionYLaInstala() throws Exception {
        Actualizar actualizar = abrir();
        // The default entry publishes version 1.1.
        assertEquals("Hay una versión nueva de la app (1.1). Actualiza para seguir.", estado(actualizar));

        boolean[] instalada = new boolean[1];
        // Registered on the activity's handler, so onFinished reports whether the committed
        // session installed.
        actualizar.getPackageManager().getPackageInstaller().registerSessionCallback(
                new PackageInstaller.SessionCallback() {
                    @Override public void onCreated(int id) { }
                    @Override public void onBadgingChanged(int id) { }
                    @Override public void onActiveChanged(int id, boolean activa) { }
                    @Override public void onProgressChanged(int id, float avance) { }
                    @Override public void onFinished(int id, boolean exito) { instalada[0] = exito; }
                }, actualizar.handler);
        actualizar.actionButton.performClick();
        // This is the state right after the click, before the download finishes.
        assertEquals(View.VISIBLE, actualizar.progressBar.getVisibility());
        assertTrue(!actualizar.actionButton.isEnabled());
        Servidor.esperar(() -> instalada[0]);

        File descargado = new File(actualizar.getCacheDir(), "actualizacion/app.apk");
        // The file is downloaded into the cache folder actualizacion/app.apk and must match the
        // published APK byte for byte.
        assertArrayEquals(Files.readAllBytes(Servidor.APK.toPath()), Files.readAllBytes(descargado.toPath()));
        assertEquals(100, actualizar.progressBar.getProgress());
        // installApk left the screen in place for later installer results.
        assertEquals(actualizar, ReceptorInstalacion.activeScreen);
    }

    @Test
    public void unaDescargaQueNoCoincideSeOfreceDeNuevo() throws Exception {
        Actualizar actualizar = abrir();
        // The wrong hash is published after the screen opened, so the click must read the
        // republished entry and not only the VERSION extra.
        publicarEntrada(Servidor.entrada().put("sha256", "0".repeat(64)));
        actualizar.actionButton.performClick();
        esperarEstado(actualizar, "La descarga no coincide con la versión publicada.");
        // A hash mismatch offers a retry: the secondary button is visible and the enabled action
        // button reads "Intentar de nuevo".
        assertEquals(View.VISIBLE, actualizar.secondaryButton.getVisibility());
        assertEquals("Intentar de nuevo", actualizar.actionButton.getText().toString());
        assertTrue(actualizar.actionButton.isEnabled());

        Files.copy(Servidor.APK.toPath(), new File(Servidor.CARPETA, "pide-3.apk").toPath());
        // The same APK under versionCode 3 passes the size and hash checks, yet fails with a
        // different message because the package is not that version.
        publicarEntrada(Servidor.entrada().put("versionCode", 3).put("file", "pide-3.apk"));
        actualizar.actionButton.performClick();
        esperarEstado(actualizar, "El archivo publicado no es esta versión de la app.");
    }

    @Test
    public void unTamanoDistintoEsUnFalloDeDescarga() throws Exception {
        Actualizar actualizar = abrir();
        // A size one byte too large ends as "descarga incompleta". That shows the generic download
        // message, hides the secondary button and leaves no file behind.
        publicarEntrada(Servidor.entrada().put("size", Servidor.APK.length() + 1));
        actualizar.actionButton.performClick();
        esperarEstado(actualizar, "No se pudo descargar. Revisa la conexión y vuelve a intentarlo.");
        assertEquals(View.GONE, actualizar.secondaryButton.getVisibility());
        assertTrue(!new File(actualizar.getCacheDir(), "actualizacion/app.apk").exists());
    }

    @Test
    public void sinVersionOConElSecundarioVuelveAlLanzadorSinRevisar() throws Exception {
        Actualizar actualizar = abrir();
        // With an empty index the click finds no release, starts Lanzador with SIN_REVISAR and
        // finishes the screen.
        Servidor.publicar(new JSONObject());
        actualizar.actionButton.performClick();
        Intent lanzador = Servidor.esperarValor(() -> shadowOf(actualizar).getNextStartedActivity());
        assertEquals(Lanzador.class.getName(), lanzador.getComponent().getClassName());
        assertTrue(lanzador.getBooleanExtra(Lanzador.SIN_REVISAR, false));
        assertTrue(actualizar.isFinishing());

        // This release's APK address is never fetched; the secondary button goes straight back to
        // Lanzador without a download.
        Actualizar otra = Robolectric.buildActivity(Actualizar.class, new Intent()
                .putExtra(Actualizar.VERSION, Servidor.entrada().put("apk", "https://x/").toString())).setup().get();
        otra.secondaryButton.performClick();
        assertTrue(shadowOf(otra).getNextStartedActivity().getBooleanExtra(Lanzador.SIN_REVISAR, false));
    }

    private static void enviarResultado(int estado, Intent extra) {
        // Stands in for the PackageInstaller broadcast by sending the status extra straight to the
        // receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(),
                ReceptorInstalacion.class).putExtra(PackageInstaller.EXTRA_STATUS, estado).putExtras(extra));
    }

    private static void resultado(Actualizar actualizar, int estado, String texto) throws Exception {
        enviarResultado(estado, new Intent());
        esperarEstado(actualizar, texto);
    }

    @Test
    public void losResultadosDeInstalacionSeMuestran() throws Exception {
        Actualizar actualizar = abrir();
        // Set by hand because no session was committed in this test.
        ReceptorInstalacion.activeScreen = actualizar;
        // 3, 6 and 5 are PackageInstaller's STATUS_FAILURE_ABORTED, STATUS_FAILURE_STORAGE and
        // STATUS_FAILURE_CONFLICT, each with its own message.
        resultado(actualizar, 3, "Cancelaste la actualización. Toca «Actualizar» para seguir.");
        resultado(actualizar, 6, "No hay espacio en el teléfono. Libera espacio y vuelve a intentarlo.");
        assertEquals(View.GONE, actualizar.secondaryButton.getVisibility());
        resultado(actualizar, 5, "No se pudo instalar esta versión.");
        // The secondary button appears for the install failure, after being hidden for the storage
        // case.
        assertEquals(View.VISIBLE, actualizar.secondaryButton.getVisibility());

        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action starts the intent carried in EXTRA_INTENT. Because it is started
        // from a receiver's context, FLAG_ACTIVITY_NEW_TASK is required.
        enviarResultado(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirmar));
        // Read from the application's shadow, because the receiver starts the activity through the
        // context it was given.
        Intent abierta = Servidor.esperarValor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", abierta.getAction());
        assertTrue((abierta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
