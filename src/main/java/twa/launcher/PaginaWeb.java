/*
 * WebView screen that shows the app's own site from the start URL and keeps it there. Its
 * PageViewClient, PageChromeClient and WebDownloadListener use the fields and methods below;
 * permission and file chooser results come back here to answer the page.
 */
package twa.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.ordeneo.pide.R;

import java.io.File;

import app.update.PageChromeClient;
import app.update.PageViewClient;
import app.update.WebDownloadListener;

/**
 * PageViewClient, PageChromeClient, WebDownloadListener and BackPressCallback work through the
 * public fields and methods below.
 */
public class PaginaWeb extends Activity {
    /**
     * These are static, so they outlive each activity that a renderer crash recreates. The tests
     * show the fourth crash in a row finishing the screen, and the count restarting at 1 after a
     * gap of more than 60 seconds.
     */
    public static long ultimaCaida;
    public static int caidas;

    public Uri inicio;
    public WebView webView;
    /**
     * The tests show the client registering this callback while the WebView can go back and
     * marking it in atrasRegistrado.
     */
    public OnBackInvokedCallback atrasCallback;
    public boolean atrasRegistrado;
    /**
     * Holds a geolocation prompt and its origin until onRequestPermissionsResult answers it with
     * request code 1.
     */
    public GeolocationPermissions.Callback ubicacionPendiente;
    public String origenUbicacion;
    /**
     * Holds the page's file chooser callback until onActivityResult answers it with request code
     * 2.
     */
    public ValueCallback<Uri[]> archivosPendientes;
    /**
     * The camera's output file in the cache and its content Uri, kept so a photo can be handed
     * back or deleted.
     */
    public File fotoArchivo;
    public Uri fotoUri;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // The host of this start URL is what esPropia counts as the app's own site.
        inicio = Uri.parse(getString(R.string.paginaInicio));
        webView = new WebView(this);
        WebSettings ajustes = webView.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient(this));
        webView.setWebChromeClient(new PageChromeClient(this));
        webView.setDownloadListener(new WebDownloadListener(this));
        setContentView(webView);
        // The start page is loaded only after the clients are attached, so they see its first
        // navigation.
        cargar(inicio);
    }

    /** True for an https URL on the host of inicio. */
    public static boolean esPropia(Uri url, Uri inicio) {
        // For example, https on the same host in any letter case is true, while http on that host
        // is false, and about:blank, which has no host, is false.
        return url != null && "https".equals(url.getScheme()) && url.getHost() != null
                && url.getHost().equalsIgnoreCase(inicio.getHost());
    }

    public void abrirFuera(Uri url) {
        try {
            // When no app can open the link, the exception is swallowed and the WebView stays on
            // its current page.
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException sinApp) {
            // Sin app para abrirla, la página sigue donde estaba.
        }
    }

    public void cargar(Uri url) {
        webView.loadUrl(url.toString());
    }

    public void borrarFoto() {
        if (fotoArchivo != null) {
            fotoArchivo.delete();
        }
        fotoArchivo = null;
        fotoUri = null;
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent datos) {
        super.onActivityResult(codigo, resultado, datos);
        // Results for other request codes, or results that arrive with no pending chooser, are
        // ignored.
        if (codigo != 2 || archivosPendientes == null) {
            return;
        }
        Uri[] elegidos = WebChromeClient.FileChooserParams.parseResult(resultado, datos);
        // A camera result carries no data Uri, so when parseResult gives null on RESULT_OK and the
        // photo file is not empty, the photo is returned. An empty file means the camera wrote
        // nothing.
        if (elegidos == null && resultado == RESULT_OK && fotoArchivo != null && fotoArchivo.length() > 0) {
            elegidos = new Uri[] { fotoUri };
        }
        if (elegidos == null) {
            // A cancel or an empty result deletes the prepared photo file, so it does not pile up
            // in the cache.
            borrarFoto();
        }
        // The callback is answered once, even with null, and then cleared so that a late result is
        // ignored.
        archivosPendientes.onReceiveValue(elegidos);
        archivosPendientes = null;
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
        if (codigo != 1 || ubicacionPendiente == null) {
            return;
        }
        // Any single grant is enough. For example, fine location denied with coarse location
        // granted gives true, while an empty array gives false.
        boolean concedido = false;
        for (int resultado : resultados) {
            concedido |= resultado == PackageManager.PERMISSION_GRANTED;
        }
        // The last argument is false, so WebView does not remember the answer for the origin.
        ubicacionPendiente.invoke(origenUbicacion, concedido, false);
        ubicacionPendiente = null;
        origenUbicacion = null;
    }

    @Override
    public void onBackPressed() {
        // With the older back key, history is walked first, and the activity closes only when no
        // page is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
