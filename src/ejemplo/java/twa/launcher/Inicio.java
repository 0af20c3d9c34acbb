/*
 * Start example, kept out of the test run: launches Lanzador in Robolectric with the launcher
 * intent as the system does, waits for its update check and prints the screen it opened and what
 * that screen shows. Run it with the README's start command.
 */
package twa.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ordeneo.pide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void iniciar() throws Exception {
        Intent lanzar = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Lanzador.class);
        Activity lanzador = Robolectric.buildActivity(Lanzador.class, lanzar).setup().get();
        Intent siguiente = null;
        for (int i = 0; i < 100 && siguiente == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            siguiente = shadowOf(lanzador).getNextStartedActivity();
        }
        if (siguiente == null) {
            throw new AssertionError("Lanzador no abrió ninguna pantalla");
        }
        if (siguiente.getComponent().getClassName().equals(Actualizar.class.getName())) {
            Actualizar actualizar = Robolectric.buildActivity(Actualizar.class, siguiente).setup().get();
            System.out.println("Actualizar: " + ((TextView) actualizar.findViewById(R.id.estado)).getText());
        } else {
            PaginaWeb pagina = Robolectric.buildActivity(PaginaWeb.class, siguiente).setup().get();
            System.out.println("PaginaWeb: " + shadowOf(pagina.webView).getLastLoadedUrl());
        }
    }
}
