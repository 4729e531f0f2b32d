package com.melnolix.eadmon.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Descarga imagenes en un hilo aparte, las guarda por url (cada url se descarga una vez)
 * y las pone en el ImageView desde el hilo de la interfaz.
 */
public class DrawableManager {
	private static final String TAG = "DrawableManager";

	private final Map<String, Bitmap> bitmapMap = new ConcurrentHashMap<String, Bitmap>();
	private final Map<String, Object> locks = new ConcurrentHashMap<String, Object>();
	// Ultima url pedida para cada vista: una fila reciclada no recibe la imagen anterior.
	private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DrawableManager() {
	}

	/**
	 * Pone en imageView la imagen de urlString. Si la descarga falla, la vista se queda como esta.
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView, Context context) {
		if (urlString == null || imageView == null)
			return;
		requested.put(imageView, urlString);
		Bitmap cached = bitmapMap.get(urlString);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = fetchBitmap(urlString);
				if (bitmap == null)
					return;
				handler.post(new Runnable() {
					public void run() {
						if (urlString.equals(requested.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}

	private Bitmap fetchBitmap(String urlString) {
		locks.putIfAbsent(urlString, new Object());
		synchronized (locks.get(urlString)) {
			Bitmap bitmap = bitmapMap.get(urlString);
			if (bitmap != null)
				return bitmap;
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(urlString).openConnection();
				con.setConnectTimeout(15000);
				con.setReadTimeout(15000);
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = con.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e(TAG, "fetchBitmap " + urlString + ": " + e);
			} finally {
				if (con != null)
					con.disconnect();
			}
			if (bitmap != null)
				bitmapMap.put(urlString, bitmap);
			return bitmap;
		}
	}
}
