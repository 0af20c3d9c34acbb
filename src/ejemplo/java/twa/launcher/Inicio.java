/*
 * Start example, kept out of the test run: launches Lanzador in Robolectric with the launcher
 * intent as the system does and waits for its update check (the tests' Servidor.lanzar), then
 * prints the screen it opened and what that screen shows. Run it with the README's start command.
 */
package twa.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ordeneo.pide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void iniciar() throws Exception {
        Intent siguiente = Servidor.lanzar(new Intent());
        if (siguiente.getComponent().getClassName().equals(Actualizar.class.getName())) {
            Actualizar actualizar = Robolectric.buildActivity(Actualizar.class, siguiente).setup().get();
            System.out.println("Actualizar: " + ((TextView) actualizar.findViewById(R.id.estado)).getText());
        } else {
            PaginaWeb pagina = Robolectric.buildActivity(PaginaWeb.class, siguiente).setup().get();
            System.out.println("PaginaWeb: " + shadowOf(pagina.webView).getLastLoadedUrl());
        }
    }
}
