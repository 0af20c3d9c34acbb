/*
 * Exercises PaginaWeb and its clients under Robolectric. The cases cover navigation kept on the
 * app's own https host, foreign pages sent to another app, history entries on foreign hosts being
 * undone, back handling, recovery from renderer crashes up to a limit, geolocation for the app's
 * own origin only, the file chooser with a camera option, and downloads. Each test opens the page
 * through Lanzador with SIN_REVISAR. It then calls the client callbacks directly, as the WebView
 * would, and reads the outcome through ShadowWebView and the activity's shadow.
 */
package twa.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaginaWebTest {
    /**
     * An https page on a host other than the start page's host.
     */
    private static final String AJENA = "https://otro.example.com/x";
    private PaginaWeb pagina;

    @Before
    public void abrir() throws Exception {
        // Launching with SIN_REVISAR makes Lanzador return an intent for PaginaWeb without
        // checking for updates.
        Intent intent = Servidor.lanzar(new Intent().putExtra(Lanzador.SIN_REVISAR, true));
        pagina = Robolectric.buildActivity(PaginaWeb.class, intent).setup().get();
    }

    private ShadowWebView web() {
        return shadowOf(pagina.webView);
    }

    private WebViewClient cliente() {
        return web().getWebViewClient();
    }

    private Intent abiertaFuera() {
        Intent fuera = shadowOf(pagina).getNextStartedActivity();
        // Only ACTION_VIEW intents count as opened outside; any other started activity, or none,
        // gives null.
        return fuera != null && Intent.ACTION_VIEW.equals(fuera.getAction()) ? fuera : null;
    }

    /**
     * A minimal request in which isForMainFrame separates top-level navigation from subframe
     * loads.
     */
    private static WebResourceRequest peticion(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void abreElInicioYDejaFueraLoAjeno() {
        assertEquals("https://pide.ordeneo.com/", web().getLastLoadedUrl());

        // A page on the app's own host stays in the WebView, so the method returns false.
        assertFalse(cliente().shouldOverrideUrlLoading(pagina.webView, peticion("https://pide.ordeneo.com/menu", true)));
        // A foreign subframe loads in place and opens nothing outside.
        assertFalse(cliente().shouldOverrideUrlLoading(pagina.webView, peticion(AJENA, false)));
        assertNull(abiertaFuera());
        // A foreign top-level navigation is taken over, so the method returns true and the page
        // opens in another app.
        assertTrue(cliente().shouldOverrideUrlLoading(pagina.webView, peticion(AJENA, true)));
        assertEquals(Uri.parse(AJENA), abiertaFuera().getData());
    }

    @Test
    public void historialAjenoSeDeshace() {
        pagina.webView.loadUrl("https://pide.ordeneo.com/menu");
        // With no history to go back to, a foreign entry reloads the start page and sends the
        // foreign page outside.
        cliente().doUpdateVisitedHistory(pagina.webView, AJENA, false);
        assertEquals("https://pide.ordeneo.com/", web().getLastLoadedUrl());
        assertEquals(Uri.parse(AJENA), abiertaFuera().getData());

        web().setCanGoBack(true);
        // When the WebView can go back, the foreign entry is undone with a single goBack instead.
        cliente().doUpdateVisitedHistory(pagina.webView, AJENA, false);
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(Uri.parse(AJENA), abiertaFuera().getData());

        // about:blank opens nothing outside.
        cliente().doUpdateVisitedHistory(pagina.webView, "about:blank", false);
        assertNull(abiertaFuera());
    }

    @Test
    public void atrasRecorreElHistorial() {
        web().setCanGoBack(true);
        // Once history allows going back, the client registers the back callback.
        cliente().doUpdateVisitedHistory(pagina.webView, "https://pide.ordeneo.com/menu", false);
        assertTrue(pagina.atrasRegistrado);
        pagina.atrasCallback.onBackInvoked();
        pagina.onBackPressed();
        // The callback and the older onBackPressed each go back once, which makes two calls.
        assertEquals(2, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // With no history left the callback is removed, and the back key then finishes the
        // activity.
        cliente().doUpdateVisitedHistory(pagina.webView, "https://pide.ordeneo.com/", false);
        assertFalse(pagina.atrasRegistrado);
        pagina.onBackPressed();
        assertTrue(pagina.isFinishing());
    }

    @Test
    public void caidasDelRenderizadorRecreanYLaCuartaCierra() {
        RenderProcessGoneDetail detalle = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // The last crash is set two minutes earlier, so the first crash below starts a new count.
        PaginaWeb.ultimaCaida = SystemClock.elapsedRealtime() - 120_000L;
        PaginaWeb.caidas = 0;
        for (int i = 0; i < 4; i++) {
            PaginaWeb actual = Robolectric.buildActivity(PaginaWeb.class).setup().get();
            // Returning true marks the crash as handled; the client then drops the WebView
            // reference.
            assertTrue(shadowOf(actual.webView).getWebViewClient().onRenderProcessGone(actual.webView, detalle));
            assertNull(actual.webView);
            // The first three crashes recreate the page, and only the fourth finishes it.
            assertEquals(i == 3, actual.isFinishing());
        }
        // The fourth crash shows this toast as it closes the page.
        assertEquals("La app no pudo cargar. Libera memoria y vuelve a abrirla.", ShadowToast.getTextOfLatestToast());

        // Advancing the main looper moves the clock 61 seconds past the last crash, so the next
        // crash counts as the first (1) even though caidas was 5.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        PaginaWeb.caidas = 5;
        PaginaWeb actual = Robolectric.buildActivity(PaginaWeb.class).setup().get();
        shadowOf(actual.webView).getWebViewClient().onRenderProcessGone(actual.webView, detalle);
        assertEquals(1, PaginaWeb.caidas);
        assertFalse(actual.isFinishing());
    }

    @Test
    public void ubicacionSoloParaElSitioPropio() {
        WebChromeClient cromo = web().getWebChromeClient();
        List<String> respuestas = new ArrayList<>();
        GeolocationPermissions.Callback anotar = (origen, si, recordar) -> respuestas.add(origen + " " + si);
        String propio = "https://pide.ordeneo.com";

        // For the app's own origin the system permission is requested with code 1, and no answer
        // is given until the result arrives.
        cromo.onGeolocationPermissionsShowPrompt(propio, anotar);
        assertEquals(1, shadowOf(pagina).getLastRequestedPermission().requestCode);
        assertTrue(respuestas.isEmpty());
        // Fine location is denied and coarse location granted, which still counts as allowed.
        pagina.onRequestPermissionsResult(1,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        assertNull(pagina.ubicacionPendiente);

        // A foreign origin is refused at once, with no permission request.
        cromo.onGeolocationPermissionsShowPrompt("https://otro.example.com", anotar);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is held, the app's own origin is answered true at once, with no
        // request.
        cromo.onGeolocationPermissionsShowPrompt(propio, anotar);

        // The answers arrive in the order of the three prompts.
        assertEquals(List.of(propio + " true", "https://otro.example.com false", propio + " true"), respuestas);
    }

    /** Robolectric has no WebView provider; this answers parseResult as the system one does for one file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class SelectorDelSistema {
        @Implementation
        protected static Uri[] parseResult(int resultado, Intent datos) {
            // RESULT_OK with a data Uri gives a one-element array; anything else gives null, the
            // case the camera path relies on.
            return resultado == Activity.RESULT_OK && datos != null && datos.getData() != null
                    ? new Uri[] { datos.getData() } : null;
        }
    }

    @Test
    @Config(shadows = SelectorDelSistema.class)
    public void elegirArchivoFotoOCancelar() throws Exception {
        WebChromeClient.FileChooserParams imagenes = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> respuestas = new ArrayList<>();
        Uri elegido = Uri.parse("content://galeria/1");

        // Returning true means the client keeps the callback and will answer it later.
        assertTrue(web().getWebChromeClient().onShowFileChooser(pagina.webView, respuestas::add, imagenes));
        Intent selector = shadowOf(pagina).getNextStartedActivity();
        // The chooser offers a camera intent first. Its EXTRA_OUTPUT is fotoUri, and the photo
        // file is placed under the cache folder fotos.
        Intent camara = ((Intent[]) selector.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(new File(pagina.getCacheDir(), "fotos"), pagina.fotoArchivo.getParentFile());
        assertEquals(pagina.fotoUri, camara.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // receiveResult delivers the result to onActivityResult with the request code of the
        // started chooser.
        shadowOf(pagina).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(elegido));

        web().getWebChromeClient().onShowFileChooser(pagina.webView, respuestas::add, imagenes);
        // One byte is written so the photo file is not empty; RESULT_OK with no data then returns
        // the photo's Uri.
        Files.write(pagina.fotoArchivo.toPath(), new byte[] { 1 });
        Uri foto = pagina.fotoUri;
        shadowOf(pagina).receiveResult(shadowOf(pagina).getNextStartedActivity(), Activity.RESULT_OK, null);

        web().getWebChromeClient().onShowFileChooser(pagina.webView, respuestas::add, imagenes);
        File descartada = pagina.fotoArchivo;
        // Cancelling answers null and deletes the prepared photo file.
        shadowOf(pagina).receiveResult(shadowOf(pagina).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] { elegido }, respuestas.get(0));
        assertArrayEquals(new Uri[] { foto }, respuestas.get(1));
        assertNull(respuestas.get(2));
        assertFalse(descartada.exists());
        // Each answer clears the pending callback.
        assertNull(pagina.archivosPendientes);
    }

    @Test
    public void descargaPropiaConCookieYAgenteAjenaFuera() {
        String url = "https://pide.ordeneo.com/ticket.pdf";
        // The cookie is stored for the download's own URL, so the listener can pass it on.
        CookieManager.getInstance().setCookie(url, "sesion=1");
        // A download from the app's own site is queued in DownloadManager with Cookie and
        // User-Agent headers, in that order.
        web().getDownloadListener().onDownloadStart(url, "Agente/1", null, "application/pdf", 10);

        DownloadManager descargas = (DownloadManager) pagina.getSystemService("download");
        List<Pair<String, String>> cabeceras = shadowOf(shadowOf(descargas).getRequest(0)).getRequestHeaders();
        assertEquals(List.of(Pair.create("Cookie", "sesion=1"), Pair.create("User-Agent", "Agente/1")), cabeceras);

        // A plain http download from a foreign host is neither queued here nor opened outside.
        web().getDownloadListener().onDownloadStart("http://otro.example.com/a.pdf", "Agente/1", null, "application/pdf", 10);
        assertNull(abiertaFuera());
        // A foreign https download opens in another app through ACTION_VIEW.
        web().getDownloadListener().onDownloadStart(AJENA, "Agente/1", null, "application/pdf", 10);
        assertEquals(Uri.parse(AJENA), abiertaFuera().getData());
    }
}
