/*
 * Handles file downloads started from the PaginaWeb WebView. A URL that PaginaWeb.esPropia accepts
 * for the page's start URL is queued with the system DownloadManager into the public Downloads
 * folder, carrying the WebView's cookies and the user agent. Any other https URL is opened
 * externally, and other schemes are ignored.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import twa.launcher.PaginaWeb;

public final class WebDownloadListener implements DownloadListener {
    public final PaginaWeb page;

    public WebDownloadListener(PaginaWeb paginaWeb) {
        this.page = paginaWeb;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        PaginaWeb paginaWeb = this.page;
        Uri uri = Uri.parse(url);
        if (!PaginaWeb.esPropia(uri, paginaWeb.inicio)) {
            if ("https".equals(uri.getScheme())) {
                paginaWeb.abrirFuera(uri);
                return;
            }
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Cookies for this URL are copied from the WebView so the request carries them; no
            // header is added when there are none.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            // The system notification shows while the download runs and after it completes; the
            // file name is guessed from the URL, the Content-Disposition and the MIME type.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager downloadManager = (DownloadManager) paginaWeb.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
                Toast.makeText(paginaWeb, "Descargando…", Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException unused) {
            Toast.makeText(paginaWeb, "No se pudo descargar.", Toast.LENGTH_SHORT).show();
        }
    }
}
