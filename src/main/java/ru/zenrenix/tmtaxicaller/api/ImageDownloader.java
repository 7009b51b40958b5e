/*
 * Downloads images in the background and decodes them into Bitmaps on a shared pool of two
 * threads, so at most two downloads run at once. Each request is a Runner that fetches the URL,
 * decodes the stream and hands the result, or null on any failure, to the caller's listener. The
 * pool is created lazily on the first loadImage call.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {

  private static ExecutorService mExecutorService = null;

  private static class Runner implements Runnable {

    private final String mUrl;
    private final ImageListener mListener;

    private Bitmap mImage;

    public Runner(String url, ImageListener listener) {
      mUrl = url;
      mListener = listener;
    }

    /**
     * The listener runs on the pool thread, not the main thread, so UI work must be posted by the
     * listener itself.
     */
    @Override
    public void run() {
      execute();
      returnData();
    }

    private void execute() {
      try {
        URLConnection urlConnection = new URL(mUrl).openConnection();

        // decodeStream yields null when the data is not a decodable image, which the listener also
        // receives.
        mImage = BitmapFactory.decodeStream(urlConnection.getInputStream());
      } catch (Exception e) {
        mImage = null;
      }
    }

    private void returnData() {
      mListener.onResult(mImage);
    }
  }

  public interface ImageListener {
    public void onResult(Bitmap imageBitmap);
  }

  public static void loadImage(String url, ImageListener listener) {
    checkExecutorService();
    // Tasks beyond two wait in the pool's queue in submission order.
    mExecutorService.execute(new Runner(url, listener));
  }

  private static void checkExecutorService() {
    // The second null check inside the lock stops two first callers from each creating a pool.
    if (mExecutorService == null) {
      synchronized(ImageDownloader.class) {
        if(mExecutorService == null) {
          mExecutorService = Executors.newFixedThreadPool(2);
        }
      }
    }
  }
}
