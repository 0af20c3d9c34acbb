/*
 * Immutable description of one downloadable release: its version code and label, where the APK is
 * fetched from, its expected byte size and its SHA-256 hex digest.
 */
package app.update;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseInfo {
    public final long versionCode;
    public final String version;
    public final Uri apkUri;
    public final long size;
    public final String sha256;

    public ReleaseInfo(long versionCode, String version, Uri apkUri, long size, String sha256) {
        this.versionCode = versionCode;
        this.version = version;
        this.apkUri = apkUri;
        this.size = size;
        this.sha256 = sha256;
    }

    /**
     * Uses the keys that UpdateChecker.loadPendingUpdate reads back, storing the URI as its string
     * under apk.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("versionCode", versionCode).put("version", version).put("apk", apkUri.toString()).put("size", size).put("sha256", sha256);
    }
}
