/*
 * Checks how Lanzador picks its next screen from the published index and the release saved under
 * "pendiente" in the "actualizacion" preferences. A newer published release opens Actualizar and
 * is saved. An empty index opens PaginaWeb and clears the saved release. A hidden index falls back
 * to the saved release only when it is newer. SIN_REVISAR skips the check and leaves the
 * preferences untouched.
 */
package twa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.update.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class LanzadorTest {
    /**
     * These are the preferences the update check reads and writes; they are opened the same way
     * for every test.
     */
    private final SharedPreferences guardado =
            RuntimeEnvironment.getApplication().getSharedPreferences("actualizacion", 0);

    @After
    public void restaurar() throws Exception {
        Servidor.restaurar();
    }

    private static String pantalla(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private void guardar(long versionCode) throws Exception {
        JSONObject entrada = Servidor.entrada();
        // commit writes synchronously, so the entry is stored before Lanzador runs. Only the
        // version code changes between calls.
        guardado.edit().putString("pendiente", new JSONObject().put("versionCode", versionCode)
                .put("apk", "https://descargas.ordeneo.com:8443/pide/pide-2.apk")
                .put("size", entrada.getLong("size")).put("sha256", entrada.getString("sha256")).toString()).commit();
    }

    @Test
    public void conVersionPublicadaAbreActualizar() throws Exception {
        Intent siguiente = Servidor.lanzar(new Intent());

        assertEquals(Actualizar.class.getName(), pantalla(siguiente));
        JSONObject version = new JSONObject(siguiente.getStringExtra(Actualizar.VERSION));
        // The default entry has versionCode 2, and its size and sha256 come from the test APK.
        assertEquals(2, version.getLong("versionCode"));
        assertEquals(Servidor.APK.length(), version.getLong("size"));
        assertEquals(UpdateChecker.sha256Hex(Servidor.APK), version.getString("sha256"));
        assertNotNull(guardado.getString("pendiente", null));
    }

    @Test
    public void sinVersionAbreLaPaginaYOlvidaLaGuardada() throws Exception {
        guardar(2);
        Servidor.publicar(new JSONObject());

        assertEquals(PaginaWeb.class.getName(), pantalla(Servidor.lanzar(new Intent())));
        assertNull(guardado.getString("pendiente", null));
    }

    @Test
    public void sinIndiceUsaLaVersionGuardadaSiEsNueva() throws Exception {
        // Makes the index unreachable, so only the saved release can lead to Actualizar.
        Servidor.ocultar();
        guardar(2);
        assertEquals(Actualizar.class.getName(), pantalla(Servidor.lanzar(new Intent())));

        // versionCode 1 is not newer than the installed app, so the saved release is dropped and
        // the page opens.
        guardar(1);
        assertEquals(PaginaWeb.class.getName(), pantalla(Servidor.lanzar(new Intent())));
        assertNull(guardado.getString("pendiente", null));
    }

    @Test
    public void sinRevisarAbreLaPaginaSinConsultar() throws Exception {
        Intent siguiente = Servidor.lanzar(new Intent().putExtra(Lanzador.SIN_REVISAR, true));

        assertEquals(PaginaWeb.class.getName(), pantalla(siguiente));
        assertNull(guardado.getString("pendiente", null));
    }
}
