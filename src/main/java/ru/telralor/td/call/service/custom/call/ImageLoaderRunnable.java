/*
 * Loads the caller icon for a Call on a worker thread and stores it through setIconBitmap. It
 * first asks FlutterBridge for a cached image. Only on a miss does it download the URL itself over
 * HTTP with the stored auth token and crop the decoded bitmap to a circle. The interrupt flag is
 * polled between stages so that a cancelled load stops early, and the flag is cleared again before
 * run ends.
 */
package ru.telralor.td.call.service.custom.call;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.telralor.td.preferences.Preferences;
import ru.telralor.td.util.FlutterBridge;

public class ImageLoaderRunnable implements Runnable {

    private final Call call;

    public ImageLoaderRunnable(Call call) {
        this.call = call;
    }

    @Override
    public void run() {
        String url = call.getIcon();
        if (url == null || url.isEmpty()) {
            Log.w("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Icon is empty");
            return;
        }

        Bitmap result = null;

        try {
            // Thread.interrupted() also clears the flag, so each check consumes an interrupt, and
            // a later check sees only a new one.
            if (Thread.interrupted()) {
                Log.w("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Interrupted");
                return;
            }

            result = FlutterBridge.getCachedImage(call.getServiceContext(), url);

            // If a cached bitmap was found and the thread is then interrupted, this return still
            // passes through the outer finally, which applies that bitmap.
            if (Thread.interrupted()) {
                Log.w("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Interrupted");
                return;
            }

            if (null == result) {
                // Download bitmap manually
                String host = call.getHostAddress();
                if (host == null || host.isEmpty()) {
                    Log.w("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Host is empty");
                    return;
                }

                HttpURLConnection connection = null;
                InputStream input = null;

                try {
                    // Token manually
                    String token = Preferences.getInstance(call.getServiceContext()).getAuthToken();
                    if (token == null || token.isEmpty()) {
                        Log.w("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Token is empty");
                        return;
                    }

                    connection = (HttpURLConnection) (new URL(url).openConnection());
                    connection.setDoInput(true);
                    // Connecting gives up after 1 s and each read after 10 s, so a slow server
                    // ends in the catch below instead of blocking the worker.
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Token", token);
                    connection.connect();

                    input = connection.getInputStream();

                    if (Thread.interrupted()) {
                        Log.w("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Interrupted");
                        return;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    result = BitmapFactory.decodeStream(input, null, options);

                    if (result != null) {
                        // Обрезаю в кружок
                        result = FlutterBridge.getCircleBitmap(result);
                    }
                } catch (Exception e) {
                    // Any failure here, including an InterruptedIOException from the stream, is
                    // only logged. result keeps whatever it already held, so if the circle crop
                    // throws, the uncropped decoded bitmap is still applied.
                    Log.e("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Error while downloading image: " + e);
                } finally {
                    if (input != null) { input.close(); }
                    if (connection != null) { connection.disconnect(); }
                }
            }
        } catch (InterruptedIOException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", "[ImageLoaderRunnable.run] Error: " + e);
        } finally {
            if (result != null) {
                call.setIconBitmap(result);
            }

            // Clears any interrupt still set, including the one restored in the catch above, so
            // the thread always leaves run with the flag cleared.
            Thread.interrupted();
        }
    }

}
