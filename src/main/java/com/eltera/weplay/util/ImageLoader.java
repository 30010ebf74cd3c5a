/*
 * Loads images from URLs into ImageViews. display first checks a memory cache shared by all
 * instances. On a miss it shows a placeholder and hands the work to a five-thread pool. There
 * PhotoLoader reads the image from the disk cache or downloads it, decodes it reduced toward
 * requiredSize, runs processBitmap and stores the result in memory. The bitmap is shown on the
 * main thread only if the ImageView still maps to the same URL, so reused list rows never show
 * another row's image.
 */
package com.eltera.weplay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.eltera.weplay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片异步加载：后台线程下载，内存和磁盘(应用缓存目录)两级缓存，主线程显示
 */
public class ImageLoader {
	// 内存缓存，各实例共用，占最大内存的1/8
	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Counts bytes rather than entries, to match the byte-sized limit above; a 100x100
			// ARGB_8888 bitmap counts 40000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * Static, so at most five loads run at once across all loaders.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);

	// 显示宽度，解码时按它压缩
	protected int requiredSize;
	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());
	// 每个ImageView最后请求的地址，列表复用时避免错位
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private int preLoadingImageResource = R.drawable.image_preloading;
	private boolean smallImageCenterCrop = false;

	public ImageLoader(Context context, int requiredSize) {
		this.requiredSize = requiredSize;
		// Disk copies go under the app's own cache directory, which the system may clear.
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * 加载中显示的图片
	 */
	public void setPreLoadingImageResource(int resId) {
		this.preLoadingImageResource = resId;
	}

	/**
	 * 显示时是否按CENTER_CROP裁剪填满
	 */
	public void setSmallImageCenterCrop(boolean centerCrop) {
		this.smallImageCenterCrop = centerCrop;
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, null);
	}

	/**
	 * 显示图片，progressBar不为空时加载中显示、完成后隐藏
	 */
	protected void display(String url, ImageView imageView, ProgressBar progressBar) {
		if (url == null)
			url = "";
		// Recorded before any early return, so this view's latest URL always wins, even when it is
		// empty or cached. A PhotoLoader started earlier for the view then finds a different URL
		// and drops its result.
		imageViews.put(imageView, url);
		// The key includes requiredSize, so loaders with different sizes keep separate copies of
		// one URL.
		Bitmap bitmap = url.equals("") ? null : memoryCache.get(cacheKey(url));
		if (bitmap != null) {
			showBitmap(imageView, bitmap);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return;
		}
		// The placeholder replaces any image left on a reused view while the load runs.
		imageView.setImageResource(preLoadingImageResource);
		if (url.equals("")) {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return;
		}
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		executorService.submit(new PhotoLoader(url, imageView, progressBar));
	}

	/**
	 * 缓存键，子类处理过的图片各自缓存
	 */
	protected String cacheKey(String url) {
		// For example, url x with requiredSize 200 gives x#200; subclasses append their own
		// settings.
		return url + "#" + requiredSize;
	}

	/**
	 * 解码后的图片处理，子类可改写（如圆角）
	 */
	protected Bitmap processBitmap(Bitmap bitmap) {
		return bitmap;
	}

	private void showBitmap(ImageView imageView, Bitmap bitmap) {
		if (smallImageCenterCrop)
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bitmap);
	}

	private boolean imageViewReused(ImageView imageView, String url) {
		String tag = imageViews.get(imageView);
		// A view with no entry, or whose entry no longer matches, counts as reused. The map is
		// weak-keyed, so a collected view drops out of it.
		return tag == null || !tag.equals(url);
	}

	// 从磁盘缓存或网络取得图片
	private Bitmap getBitmap(String url) {
		// The disk file is named by the URL's hashCode and shared by all sizes; size reduction
		// happens only at decode time.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		Bitmap bitmap = decodeFile(f);
		if (bitmap != null)
			return bitmap;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);
			// Downloading into a .tmp file and renaming afterwards means a partial download is
			// never found under the final name and decoded.
			File tmp = new File(cacheDir, f.getName() + ".tmp");
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			conn.disconnect();
			tmp.renameTo(f);
			return decodeFile(f);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 按显示宽度压缩解码
	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		// A file that is not a decodable image gives no bounds, and so returns null.
		if (o.outWidth <= 0)
			return null;
		int scale = 1;
		if (requiredSize > 0) {
			// Doubles the sample size while the halved width still reaches requiredSize. At 1000
			// px wide with requiredSize 200, scale goes to 2, then 4 (250 ≥ 200), and stops before
			// 8 (125), so the image decodes at 250 px.
			while (o.outWidth / (scale * 2) >= requiredSize)
				scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	private class PhotoLoader implements Runnable {
		String url;
		ImageView imageView;
		ProgressBar progressBar;

		PhotoLoader(String url, ImageView imageView, ProgressBar progressBar) {
			this.url = url;
			this.imageView = imageView;
			this.progressBar = progressBar;
		}

		@Override
		public void run() {
			// Checked before the download, so a view already bound to another URL skips the
			// network.
			if (imageViewReused(imageView, url))
				return;
			Bitmap bitmap = getBitmap(url);
			if (bitmap != null) {
				bitmap = processBitmap(bitmap);
				// The processed bitmap is cached, so a cache hit needs no further processing. A
				// failed load is not cached and is tried again next time.
				memoryCache.put(cacheKey(url), bitmap);
			}
			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress bar is hidden even when the view was reused or the load failed.
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					// Checked again on the main thread, as the view may have been bound to another
					// URL during the download.
					if (imageViewReused(imageView, url))
						return;
					if (result != null)
						showBitmap(imageView, result);
				}
			});
		}
	}
}
