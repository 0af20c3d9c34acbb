/*
 * Reads the update index named by the twaUpdateIndex string resource on a worker thread and parses
 * it as a JSON object. It then looks for the entry whose package field equals this app's package
 * name. A valid entry becomes a ReleaseInfo and is saved under pendiente in the actualizacion
 * preferences, so UpdateChecker.loadPendingUpdate can reuse it when the index cannot be read.
 */
package app.update;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.ordeneo.pide.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class UpdateIndexLoader implements Callable {
    public final Context context;

    public UpdateIndexLoader(Context context) {
        this.context = context;
    }

    @Override
    public final Object call() {
        String indexUrl = context.getString(R.string.twaUpdateIndex);
        Uri indexUri = Uri.parse(indexUrl);
        // A non-https scheme or a missing host counts as unreadable (status 3), the same as a
        // failed download or unparsable JSON.
        if (!"https".equals(indexUri.getScheme()) || indexUri.getHost() == null) {
            return new UpdateResult(3, null);
        }
        JSONObject index;
        try {
            index = new JSONObject(UpdateChecker.downloadText(indexUrl));
        } catch (Exception unused) {
            return new UpdateResult(3, null);
        }
        Iterator<String> keys = index.keys();
        while (true) {
            if (!keys.hasNext()) {
                return new UpdateResult(2, null);
            }
            String key = keys.next();
            JSONObject entry = index.optJSONObject(key);
            // Keys whose value is not an object, or whose package differs, are skipped; the first
            // match decides the result, and running out of keys means no update (status 2).
            if (entry != null && context.getPackageName().equals(entry.optString("package"))) {
                long versionCode = entry.optLong("versionCode", 0L);
                String fileName = entry.optString("file");
                String sha256 = entry.optString("sha256").toLowerCase(Locale.ROOT);
                String version = entry.optString("version", "");
                long size = entry.optLong("size", 0L);
                int minSdk = entry.optInt("minSdk", 1);
                ReleaseInfo releaseInfo = null;
                // Every check must pass: the key shape, a file name of key-versionCode.apk (key
                // app with code 12 gives app-12.apk), a 64-hex digest, an optional short version,
                // a size from 1 byte to 50 MiB, a code above the installed one, and a minSdk no
                // higher than the device's.
                if (UpdateChecker.PACKAGE_PATTERN.matcher(key).matches() && fileName.equals(key + "-" + versionCode + ".apk") && UpdateChecker.SHA256_PATTERN.matcher(sha256).matches() && (version.isEmpty() || UpdateChecker.VERSION_PATTERN.matcher(version).matches()) && size > 0 && size <= 52428800 && versionCode > UpdateChecker.currentVersionCode(context) && Build.VERSION.SDK_INT >= minSdk) {
                    // A null path becomes "/", so the cut at the last '/' below still works; for
                    // /d/index.json the APK path is /d/ plus the file name, and the index's query
                    // and fragment are dropped.
                    String path = indexUri.getPath();
                    if (path == null) {
                        path = "/";
                    }
                    // The APK lives next to the index file
                    releaseInfo = new ReleaseInfo(versionCode, version, indexUri.buildUpon().path(path.substring(0, path.lastIndexOf('/') + 1) + fileName).clearQuery().fragment(null).build(), size, sha256);
                }
                if (releaseInfo == null) {
                    return new UpdateResult(2, null);
                }
                try {
                    // Saving is best effort: a failure to serialise is ignored and the release is
                    // still returned.
                    context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE).edit().putString("pendiente", releaseInfo.toJson().toString()).apply();
                } catch (Exception unused) {
                }
                return new UpdateResult(1, releaseInfo);
            }
        }
    }
}
