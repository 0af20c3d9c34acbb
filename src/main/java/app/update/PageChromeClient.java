/*
 * Answers the web page's geolocation and file-upload requests for a PaginaWeb activity.
 * Geolocation is granted only to origins that PaginaWeb.esPropia accepts. When location permission
 * is missing, the WebView callback and its origin are parked on pagina while permissions are
 * requested. File uploads keep a single pending ValueCallback in pagina.archivosPendientes. When
 * image types are accepted, a camera capture is prepared into a cache file exposed through
 * FileProvider. The camera and the system chooser both start with request code 2, and
 * pagina.fotoArchivo and pagina.fotoUri hold the capture target that pagina.borrarFoto clears.
 */
package app.update;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.ordeneo.pide.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import twa.launcher.PaginaWeb;

public final class PageChromeClient extends WebChromeClient {
    public final PaginaWeb pagina;

    public PageChromeClient(@NonNull PaginaWeb pagina) {
        this.pagina = pagina;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origen, final GeolocationPermissions.Callback permitir) {
        if (PaginaWeb.esPropia(Uri.parse(origen), pagina.inicio)) {
            // Either fine or coarse location is enough. The third invoke argument, false, means
            // the WebView does not remember the grant.
            if (pagina.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || pagina.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                permitir.invoke(origen, true, false);
            else {
                // Solo se atiende una petición; cualquier pedido anterior se cancela.
                if (pagina.ubicacionPendiente != null)
                    pagina.ubicacionPendiente.invoke(pagina.origenUbicacion, false, false);

                pagina.ubicacionPendiente = permitir;
                pagina.origenUbicacion = origen;

                // Request code 1 marks this permission request. origenUbicacion is kept so the
                // parked callback can be answered with the origin it was asked for.
                pagina.requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
            }
        } else
            permitir.invoke(origen, false, false);
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        // The WebView withdrew the prompt, so the parked callback is dropped without being
        // invoked.
        pagina.ubicacionPendiente = null;
        pagina.origenUbicacion = null;
    }

    @Override
    public final boolean onShowFileChooser(
            @NonNull final WebView vista,
            @NonNull final ValueCallback<Uri[]> callback,
            @NonNull final FileChooserParams parametros) {
        if (pagina.archivosPendientes != null) {
            // La elección pendiente se responde antes de reemplazarla.
            pagina.archivosPendientes.onReceiveValue(null);
        }
        pagina.archivosPendientes = callback;

        final Intent elegidor = parametros.createIntent();
        final var adicionales = new ArrayList<Intent>();

        // Any photo left from an earlier chooser is cleared before a new one may be prepared.
        pagina.borrarFoto();
        final String[] tipos = parametros.getAcceptTypes();
        boolean pideImagen = false;
        if (tipos != null) {
            for (final String tipo : tipos) {
                if (tipo != null && tipo.startsWith("image/")) {
                    pideImagen = true;
                    break;
                }
            }
        }

        if (pideImagen) {
            try {
                final File carpetaFotos = new File(pagina.getCacheDir(), "fotos");
                // If the folder is missing and mkdirs fails, control jumps to the catch below,
                // which drops the camera option.
                if (!carpetaFotos.isDirectory() && !carpetaFotos.mkdirs())
                    throw new IOException("sin carpeta");

                // Each call creates a new uniquely named file under the cache folder fotos, and
                // the camera writes its capture there through fotoUri.
                pagina.fotoArchivo = File.createTempFile("foto-", ".jpg", carpetaFotos);
                pagina.fotoUri = FileProvider.getUriForFile(
                        pagina,
                        pagina.getString(R.string.providerAuthority),
                        pagina.fotoArchivo);

                final Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camara.putExtra(MediaStore.EXTRA_OUTPUT, pagina.fotoUri);
                // El URI de salida va también en ClipData para que reciba los permisos.
                camara.setClipData(ClipData.newRawUri("", pagina.fotoUri));
                camara.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // When the page asks for direct capture, the camera opens without the chooser. If
                // no camera app exists or the launch is refused, the camera intent is offered
                // inside the chooser instead.
                if (parametros.isCaptureEnabled()) {
                    boolean abierta;
                    try {
                        pagina.startActivityForResult(camara, 2);
                        abierta = true;
                    } catch (final ActivityNotFoundException | SecurityException ignored) {
                        abierta = false;
                    }

                    if (abierta)
                        return true;
                }

                adicionales.add(camara);
            } catch (final Exception ignored) {
                // Sin foto, se sigue con el selector de archivos.
                pagina.borrarFoto();
            }
        }

        // A null title leaves the chooser heading to the system. Extra camera intents appear
        // beside the document picker.
        final Intent elegidorFinal = Intent.createChooser(elegidor, null);
        if (!adicionales.isEmpty())
            elegidorFinal.putExtra(Intent.EXTRA_INITIAL_INTENTS, adicionales.toArray(new Intent[0]));

        try {
            pagina.startActivityForResult(elegidorFinal, 2);
        } catch (final ActivityNotFoundException | SecurityException ignored) {
            // If even the chooser cannot start, the page receives null so its file input is
            // released, and the prepared photo is removed.
            if (pagina.archivosPendientes != null) {
                pagina.archivosPendientes.onReceiveValue(null);
                pagina.archivosPendientes = null;
            }
            pagina.borrarFoto();
        }

        // Returning true tells the WebView the request is handled here, so the stored callback
        // must still be answered later with the chosen URIs or null.
        return true;
    }
}
