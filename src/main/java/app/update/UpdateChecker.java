/*
 * Shared helpers for the self-update flow. fetchUpdateIndex runs UpdateIndexLoader on a cached
 * thread pool with a three-second limit, and downloadText fetches the index body. sha256Hex and
 * isMatchingApk check a downloaded APK against the published release, and currentVersionCode gives
 * the installed code that a candidate must exceed. loadPendingUpdate combines a fresh check with
 * the release saved in the actualizacion preferences, so an update found earlier can still be
 * offered while the index is unreachable.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.ordeneo.pide.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class UpdateChecker {
    /**
     * Each pattern must match the whole string; a package key is a lowercase letter followed by up
     * to 40 lowercase letters, digits, underscores or hyphens, so 1 to 41 characters.
     */
    public static final Pattern PACKAGE_PATTERN = Pattern.compile("^[a-z][a-z0-9_-]{0,40}$");
    public static final Pattern SHA256_PATTERN = Pattern.compile("^[0-9a-f]{64}$");
    public static final Pattern VERSION_PATTERN = Pattern.compile("^[0-9A-Za-z.\\-]{1,20}$");
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static UpdateResult fetchUpdateIndex(Context context) {
        UpdateIndexLoader loader = new UpdateIndexLoader(context);
        Future future = EXECUTOR.submit(loader);
        try {
            // This bound covers the whole load, while the connection's own 3000 ms limits apply to
            // each connect and each read; a timeout, an interruption or a loader exception all
            // become status 3, and cancel(true) interrupts the worker.
            return (UpdateResult) future.get(3000, TimeUnit.MILLISECONDS);
        } catch (Exception unused) {
            future.cancel(true);
            return new UpdateResult(3, null);
        }
    }

    public static boolean isMatchingApk(Context context, File file, long versionCode) {
        try {
            PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            // Reads the APK's package data without installing it; it matches only if the package
            // name equals this app's and the version code equals the expected one, using the long
            // code from API 28 and the int code before that.
            if (packageArchiveInfo != null && context.getPackageName().equals(packageArchiveInfo.packageName) && (Build.VERSION.SDK_INT >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) == versionCode) {
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    public static String downloadText(String urlString) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urlString).openConnection();
        httpURLConnection.setConnectTimeout(3000);
        httpURLConnection.setReadTimeout(3000);
        httpURLConnection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply fails the 200 check below, and caching is off
        // so each check sees the current index.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (httpURLConnection.getResponseCode() != 200) {
                throw new IOException("índice no disponible");
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                        // The size is checked after every chunk, so a body is rejected as soon as
                        // it passes 65536 bytes, at most one 8192-byte read past the limit.
                        if (byteArrayOutputStream.size() > 65536) {
                            throw new IOException("índice demasiado grande");
                        }
                    } else {
                        // The body is decoded as UTF-8 without looking at any charset the server
                        // declares.
                        String text = byteArrayOutputStream.toString("UTF-8");
                        inputStream.close();
                        return text;
                    }
                }
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } finally {
            httpURLConnection.disconnect();
        }
    }

    public static long currentVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException unused) {
            // An unreadable own package yields Long.MAX_VALUE, so no candidate code can be greater
            // and no update is offered.
            return Long.MAX_VALUE;
        }
    }

    public static void clearPendingUpdate(Context context) {
        // With pendiente removed, the fallback in loadPendingUpdate finds nothing until a later
        // check saves a release again.
        context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE).edit().remove("pendiente").apply();
    }

    public static ReleaseInfo loadPendingUpdate(Context context) {
        // Status 1 returns the fresh release, which the loader has already saved; status 2 means
        // nothing newer exists, so any saved release is dropped.
        UpdateResult result = fetchUpdateIndex(context);
        int status = result.status;
        if (status == 1) {
            return result.info;
        }
        if (status == 2) {
            clearPendingUpdate(context);
            return null;
        }
        // Index unreachable: fall back to the release saved on the last successful check
        String savedJson = context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE).getString("pendiente", null);
        if (savedJson == null) {
            return null;
        }
        try {
            JSONObject saved = new JSONObject(savedJson);
            long versionCode = saved.getLong("versionCode");
            // A saved release that is no newer than the installed app, such as code 12 once 12 is
            // installed, is stale and removed.
            if (versionCode <= currentVersionCode(context)) {
                clearPendingUpdate(context);
                return null;
            }
            Uri apkUri = Uri.parse(saved.getString("apk"));
            Uri indexUri = Uri.parse(context.getString(R.string.twaUpdateIndex));
            // The saved APK must still be https and on the same host as the current index URL;
            // otherwise, or if a required field is missing or malformed, the saved entry is
            // cleared.
            if ("https".equals(apkUri.getScheme()) && apkUri.getHost() != null && apkUri.getHost().equals(indexUri.getHost())) {
                return new ReleaseInfo(versionCode, saved.optString("version", ""), apkUri, saved.getLong("size"), saved.getString("sha256"));
            }
            clearPendingUpdate(context);
            return null;
        } catch (Exception unused) {
            clearPendingUpdate(context);
            return null;
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, two per digest
     * byte, with negative bytes printed unsigned (-1 gives ff), the same form that SHA256_PATTERN
     * accepts.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
            fileInputStream.close();
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (Throwable th) {
            try {
                fileInputStream.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }
}
