/*
 * Static helpers for the app. One private preferences file holds the token, the preroll limit and
 * the visit counter. Other methods wrap HTTP GET and form POST, network state, screen metrics and
 * a screenshot file. The HTTP helpers report any failure as null, and saveScreenshot does the same
 * for I/O errors.
 */
package tv.rentefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * How many "fatti" a user opens between two preroll ads until the server settings give one.
     */
    static final int DEFAULT_LIMIT = 3;

    /**
     * Each method here that stores state uses this one file, so the keys token, limit and visit
     * share it.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("utils", Context.MODE_PRIVATE);
    }

    /**
     * Null until a token is saved, and again after deleteToken.
     */
    public static String getToken(Context context) {
        return preferences(context).getString("token", null);
    }

    public static void saveToken(Context context, String token) {
        // A null token removes the key.
        preferences(context).edit().putString("token", token).apply();
    }

    public static void deleteToken(Context context) {
        saveToken(context, null);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // Without an active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static String getURL(String url) {
        try {
            // Any failure, including the non-2xx status that readBody raises, becomes null.
            return readBody((HttpURLConnection) new URL(url).openConnection());
        } catch (Exception e) {
            return null;
        }
    }

    public static String sendPOSTRequest(String url, HashMap<String, String> params) {
        try {
            // Joins the pairs as key=value with &, each side URL-encoded in UTF-8: {a: "x y"}
            // gives a=x+y. Pair order follows the HashMap. A null key or value throws, and so the
            // method returns null.
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send a body, which turns the request into a
            // POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // The body is written and closed before readBody asks for the response code.
            return readBody(connection);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole body as UTF-8 text; the connection is disconnected whether the read succeeds
     * or throws.
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        try {
            // Only a 2xx answer has the body the callers want.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static void saveLimit(Context context, int limit) {
        preferences(context).edit().putInt("limit", limit).apply();
    }

    public static int getLimit(Context context) {
        return preferences(context).getInt("limit", DEFAULT_LIMIT);
    }

    public static int getVisit(Context context) {
        return preferences(context).getInt("visit", 0);
    }

    public static void addVisit(Context context) {
        // The preroll's visit (at the limit) starts the count again.
        int visit = getVisit(context);
        // With limit 3 the counter runs 0, 1, 2, 3 and then back to 0, so one visit in four
        // reaches the limit.
        preferences(context).edit().putInt("visit", visit >= getLimit(context) ? 0 : visit + 1).apply();
    }

    public static int getPixel(Context context, int dp) {
        // Example: 10 dp at density 1.5 gives 15 pixels; 3 dp rounds 4.5 up to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // Keeps only the size bits of screenLayout; the large and xlarge sizes count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static File saveScreenshot(Context context, Bitmap bitmap) {
        File folder = context.getExternalCacheDir();
        // Uses the internal cache when external storage gives no cache dir; every call overwrites
        // the same screenshot.png.
        File file = new File(folder != null ? folder : context.getCacheDir(), "screenshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
