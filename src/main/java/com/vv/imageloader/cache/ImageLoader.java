/*
 * Caches and shows pictures fetched by URL for ImageViews, which are often reused list rows.
 * DisplayImage records which URL a view wants and serves a memory hit at once. Otherwise it queues
 * getBitmap on a pool of three threads, which reads the file cache or downloads the picture and
 * writes the file. The memory cache and the pool are static and shared by every instance; the map
 * from view to URL belongs to one instance.
 */
package com.vv.imageloader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.vv.imageloader.util.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by URL: memory cache, then the file cache under FileManager.getSaveFilePath(),
 * then the network on a worker thread. The bitmap is set on the main thread, and only if the view
 * still waits for that URL (list rows are reused).
 */
public class ImageLoader {
	/**
	 * Bounded in bytes at an eighth of the maximum heap; sizeOf counts a bitmap as row bytes times
	 * height, e.g. 400 x 100 = 40000 for a 100 x 100 ARGB_8888 picture. The least recently used
	 * entries are dropped first.
	 */
	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys, so the map does not keep discarded views alive.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());
	private File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(FileManager.getSaveFilePath());
		cacheDir.mkdirs();
	}

	/**
	 * @param isLoadOnlyFromCache true: the caches only, no download
	 */
	public void DisplayImage(final String url, final ImageView imageView, final boolean isLoadOnlyFromCache) {
		// Recorded before the cache check, so an earlier download still pending for this view
		// finds a different URL and leaves the view alone.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url, isLoadOnlyFromCache);
				// A miss in cache-only mode, or a failed download, sets nothing, and the view
				// keeps what it showed before.
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, boolean isLoadOnlyFromCache) {
		// The file name is the URL's hashCode in decimal, which can be negative, such as "-1234".
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// An unreadable cache file falls through to the download, which then overwrites it; in
			// cache-only mode the result is null.
			if (bitmap != null) {
				return bitmap;
			}
		}
		if (isLoadOnlyFromCache) {
			return null;
		}
		byte[] data;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
				baos.write(buffer, 0, len);
			}
			is.close();
			conn.disconnect();
			data = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// 写入文件缓存，失败时只用内存缓存
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
