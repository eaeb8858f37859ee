/*
 * Loads an image stored by the Flutter-side image cache and returns it cropped to a circle.
 * getCachedImage finds the cache directory and its SQLite index under the app's data directory,
 * then looks up the row for the URL and resolves its relative path inside the cache directory. It
 * decodes that file and passes the bitmap to getCircleBitmap. Each missing piece or error yields
 * null instead of an exception.
 */
package ru.telralor.td.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;

public class FlutterBridge {

    private final static String TAG = "FlutterBridge";

    public static Bitmap getCachedImage(Context context, String imageUrl) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {

            // The cache directory, database directory and database file must all exist; if any one
            // is missing, the method returns null before opening the database.
            File cacheDir = new File(context.getCacheDir(), "libCachedImageData");
            if (!cacheDir.exists()) {
                return null;
            }

            File databaseDir = new File(context.getApplicationInfo().dataDir, "databases");
            if (!databaseDir.exists()) {
                return null;
            }

            File databaseFile = new File(databaseDir.getAbsolutePath(), "libCachedImageData.db");

            if (!databaseFile.exists()) {
                return null;
            }

            // The database is opened read-only, so this lookup never writes to the index.
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

            if (!database.isOpen()) {
                return null;
            }

            cursor = database.rawQuery("SELECT * FROM cacheObject WHERE url = ?", new String[]{imageUrl});

            // Only the first matching row is used; any further rows with the same URL are ignored.
            if (cursor.moveToFirst()) {

                String imagePath = cursor.getString(cursor.getColumnIndex("relativePath"));
                File imageFile = new File(cacheDir.getAbsolutePath(), imagePath);
                if (imageFile.exists()) {

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // ARGB_8888 keeps an alpha channel in the decoded image. If decodeFile returns
                    // null, getCircleBitmap throws on getWidth and the catch below turns that into
                    // a null result.
                    return getCircleBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bitmapOptions));
                }
            }

            return null;
        } catch (Exception e) {
            Log.e(TAG, "[getCachedImage] Error: " + e.toString());
            return null;
        } finally {

            // The cursor is closed before the database it came from, and each close has its own
            // catch so one failure cannot skip the other.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e(TAG, "[getCachedImage] Error while closing cursor: " + e.toString());
                }
            }

            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    Log.e(TAG, "[getCachedImage] Error while closing database: " + e.toString());
                }
            }
        }
    }

    /**
     * Draws a white anti-aliased oval over the bitmap's bounds on a transparent ARGB_8888 canvas,
     * then draws the source with SRC_IN, which keeps source pixels only where the oval set alpha,
     * so the corners stay transparent. A non-square input gives an ellipse: a 200x100 bitmap
     * yields a 200x100 oval.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input bitmap is recycled, so callers must not use it after this call; only the
        // returned bitmap stays valid.
        bitmap.recycle();

        return output;
    }

}
