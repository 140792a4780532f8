/*
 * Loads remote images into ImageViews through a memory map, an optional disk folder and a
 * download. DisplayImage answers a memory hit at once. Otherwise it shows the placeholder and
 * queues load on the shared pool, which fetches or reuses the file, decodes it downsampled and
 * posts the bitmap back on the UI thread. The views map lets a reused ImageView ignore stale
 * results.
 */
package tv.rentefen.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoaderCaching {
    /**
     * Static, so all loader instances together run at most three loads at a time.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Decoded bitmaps by url, written from worker threads; nothing in this class removes an entry.
     */
    final Map<String, Bitmap> memory = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The url each ImageView shows last: a recycled view drops the images it no longer wants.
    final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    final File folder;
    final boolean useDiskCache;
    final Bitmap placeholder;

    /**
     * useDiskCache: keep the downloaded files in the folder for later loads; placeholder: shown
     * while an image loads (null = none).
     */
    public ImageLoaderCaching(Context context, String folder, boolean useDiskCache, Bitmap placeholder) {
        // The folder string is appended to the cache path as plain text, so it needs its own
        // leading separator, for example "/images".
        this.folder = new File(context.getCacheDir() + folder);
        this.folder.mkdirs();
        this.useDiskCache = useDiskCache;
        this.placeholder = placeholder;
    }

    public void DisplayImage(final String url, final Activity activity, final ImageView imageView,
            final int requiredSize) {
        // Recorded before the memory check, so even a hit overrides the url that a pending load
        // would otherwise display.
        views.put(imageView, url);
        Bitmap cached = memory.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(placeholder);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, requiredSize);
                if (bitmap == null)
                    return;
                memory.put(url, bitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread: if the view was bound to another url
                        // meanwhile, the bitmap stays in memory only.
                        if (url.equals(views.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    Bitmap load(String url, int requiredSize) {
        // Named by the url's hashCode, so one url always maps to one file.
        File file = new File(folder, String.valueOf(url.hashCode()));
        try {
            if (!useDiskCache || !file.exists()) {
                // Written aside and renamed, so a file in the folder is always a whole one.
                File part = File.createTempFile("part", null, folder);
                InputStream in = new URL(url).openStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                out.close();
                in.close();
                part.renameTo(file);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass only fills outWidth and outHeight; no pixels are decoded.
            BitmapFactory.decodeFile(file.getPath(), options);
            // Example: a 1000x600 image with requiredSize 200 tries 2 (500x300 still fits) and
            // stops before 4 (150 high), so it decodes at 500x300.
            options.inSampleSize = 1;
            // The largest power of two that keeps both sides at least requiredSize.
            while (options.outWidth / options.inSampleSize / 2 >= requiredSize
                    && options.outHeight / options.inSampleSize / 2 >= requiredSize)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (!useDiskCache)
                file.delete();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
