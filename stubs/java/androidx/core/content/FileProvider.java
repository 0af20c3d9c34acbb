/*
 * Stand-in for androidx.core.content.FileProvider, which no registry here serves. It has only what
 * the app calls: getUriForFile, giving the content URI of a file under the app's cache folder
 * (cache/fotos/x.jpg -> content://<authority>/fotos/x.jpg, as the cache-path "fotos" of
 * res/xml/rutas.xml names it), and the bare ContentProvider members so the manifest entry loads.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String cache = context.getCacheDir().getAbsolutePath() + File.separator;
        String ruta = file.getAbsolutePath();
        if (!ruta.startsWith(cache)) {
            throw new IllegalArgumentException("Fuera de la carpeta compartida: " + ruta);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(ruta.substring(cache.length()), "/")).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
