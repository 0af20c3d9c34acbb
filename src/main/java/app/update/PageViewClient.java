/*
 * Keeps the WebView of a PaginaWeb activity on its own site and brings it back when its renderer
 * dies. Main-frame navigations and history entries whose URL fails PaginaWeb.esPropia against
 * pagina.inicio are handed to pagina.abrirFuera, and such history entries are undone. On API 33
 * and above, each history update also registers or unregisters the back callback, depending on
 * whether the WebView can go back. When the renderer is lost, the WebView is torn down and the
 * activity is recreated, and static counters on PaginaWeb make it give up after repeated losses.
 */
package app.update;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import compat.BackInvokedCompat;

import callbacks.BackPressCallback;

import twa.launcher.PaginaWeb;

public final class PageViewClient extends WebViewClient {
    public final PaginaWeb pagina;

    public PageViewClient(@NonNull PaginaWeb pagina) {
        this.pagina = pagina;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(@NonNull final WebView view, @NonNull final WebResourceRequest peticion) {
        // Solo las navegaciones principales ajenas al sitio se abren fuera.
        if (peticion.isForMainFrame()) {
            final Uri url = peticion.getUrl();
            if (!PaginaWeb.esPropia(url, pagina.inicio)) {
                pagina.abrirFuera(url);
                // Returning true cancels the WebView's own load, so the foreign page never opens
                // inside the app. Subframe requests and own URLs fall through to false and load
                // normally.
                return true;
            }
        }

        return false;
    }

    @Override
    public final void doUpdateVisitedHistory(final WebView view, final String url, final boolean recargar) {
        super.doUpdateVisitedHistory(view, url, recargar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (pagina.webView != null) {
                // The callback is created once and reused, so a later unregister removes the same
                // instance that was registered.
                if (pagina.atrasCallback == null)
                    pagina.atrasCallback = new BackPressCallback(2, pagina);

                final boolean controlarAtras = pagina.webView.canGoBack();
                // atrasRegistrado mirrors the dispatcher state, so the callback is registered at
                // most once and is unregistered only while registered.
                if (controlarAtras && !pagina.atrasRegistrado) {
                    BackInvokedCompat.register(pagina.getOnBackInvokedDispatcher(), pagina.atrasCallback);
                    pagina.atrasRegistrado = true;
                } else if (!controlarAtras && pagina.atrasRegistrado) {
                    pagina.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(pagina.atrasCallback);
                    pagina.atrasRegistrado = false;
                }
            }
        }

        final Uri nuevaUrl = Uri.parse(url);
        // about: URLs are exempt. Any other foreign entry is stopped and replaced by the previous
        // page, or by inicio when there is no history, before it is opened outside.
        if (!PaginaWeb.esPropia(nuevaUrl, pagina.inicio) && !"about".equals(nuevaUrl.getScheme())) {
            view.stopLoading();

            if (view.canGoBack())
                view.goBack();
            else
                pagina.cargar(pagina.inicio);

            pagina.abrirFuera(nuevaUrl);
        }
    }

    @Override
    public final boolean onRenderProcessGone(
            @NonNull final WebView view,
            @NonNull final RenderProcessGoneDetail detalle) {
        // El WebView queda inservible: se descarta y se recrea la actividad.
        final ViewGroup vista = (ViewGroup) view.getParent();
        if (vista != null)
            vista.removeView(view);

        view.destroy();
        pagina.webView = null;

        final long ahora = SystemClock.elapsedRealtime();
        // The window starts at the first loss and does not slide. With the last loss long past,
        // losses at 0 s, 10 s and 20 s leave caidas at 1, 2 and 3 and recreate the activity, and a
        // fourth at 30 s reaches 4 and finishes it.
        if (ahora - PaginaWeb.ultimaCaida > 60_000L) {
            PaginaWeb.ultimaCaida = ahora;
            PaginaWeb.caidas = 0;
        }

        if (++PaginaWeb.caidas > 3) {
            Toast.makeText(
                    pagina,
                    "La app no pudo cargar. Libera memoria y vuelve a abrirla.",
                    Toast.LENGTH_LONG).show();
            pagina.finish();
        } else
            pagina.recreate();

        // Returning true reports the loss as handled, so the app process is not killed along with
        // the renderer.
        return true;
    }
}
