/*
 * Test helper for the update-server stand-in (stubs/servidor_actualizaciones.py): changes the
 * index.json it serves and puts it back, and waits for the app's worker threads. The start example
 * (src/ejemplo) launches the app through lanzar.
 */
package twa.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class Servidor {
    static final File CARPETA = new File(System.getProperty("servidor.carpeta"), "pide");
    static final File INDICE = new File(CARPETA, "index.json");
    static final File APK = new File(CARPETA, "pide-2.apk");
    private static String original;

    private Servidor() {
    }

    /** The published entry of the stand-in, as it wrote it. */
    static JSONObject entrada() throws Exception {
        if (original == null) {
            original = new String(Files.readAllBytes(INDICE.toPath()), StandardCharsets.UTF_8);
        }
        return new JSONObject(original).getJSONObject("pide");
    }

    static void publicar(JSONObject indice) throws Exception {
        entrada();
        Files.write(INDICE.toPath(), indice.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The index answers 404, as when the server can't be read. */
    static void ocultar() throws Exception {
        entrada();
        Files.delete(INDICE.toPath());
    }

    static void restaurar() throws Exception {
        if (original != null) {
            Files.write(INDICE.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        new File(CARPETA, "pide-3.apk").delete();
    }

    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no llegó a tiempo");
    }

    static <T> T esperarValor(Supplier<T> valor) throws InterruptedException {
        Object[] visto = new Object[1];
        esperar(() -> (visto[0] = valor.get()) != null);
        @SuppressWarnings("unchecked")
        T resultado = (T) visto[0];
        return resultado;
    }

    /** Starts Lanzador as the launcher does and returns the screen it opens. */
    static Intent lanzar(Intent extra) throws InterruptedException {
        Intent lanzar = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Lanzador.class).putExtras(extra);
        Activity lanzador = Robolectric.buildActivity(Lanzador.class, lanzar).setup().get();
        return esperarValor(() -> shadowOf(lanzador).getNextStartedActivity());
    }
}
