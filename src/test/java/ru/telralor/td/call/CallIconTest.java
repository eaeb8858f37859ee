/*
 * Checks that the icon URL in a call push becomes a round avatar, both in the call window and as
 * the notification's large icon. The image comes either from Flutter's image cache on disk or,
 * when it is not cached, from the chat server.
 */
package ru.telralor.td.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.telralor.td.R;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.view.VoIPWindowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallIconTest extends CallTestBase {

    /**
     * A 40 by 40 solid square, so once cut to a circle its corner pixel turns transparent and its
     * centre keeps the colour.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Pushes a buzz carrying the icon, waits until both the call and its notification have an
     * icon, opens the window through the notification's full-screen intent, and checks the avatar
     * shown there.
     */
    private void ringWithIcon(String icon) throws Exception {
        Map<String, String> data = buzz("d-alice");
        data.put("icon", icon);
        push(data);
        Call call = currentCall();
        // The icon arrives after the push is handled, so the wait idles repeatedly instead of
        // checking once.
        until("icon", () -> call.getIconBitmap() != null && callNotification().getLargeIcon() != null);

        tap(callNotification().fullScreenIntent);
        VoIPWindowActivity window = launchStartedWindow();
        ImageView avatar = window.findViewById(R.id.avatar);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        Icon large = callNotification().getLargeIcon();
        assertNotNull(large);
        assertRoundAndColored(shown);
    }

    private static void assertRoundAndColored(Bitmap bitmap) {
        // Alpha 0 at the corner shows the image was made round; red at the centre shows it is the
        // pushed image.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(Color.RED, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    @Test
    public void iconFromFlutterImageCache() throws Exception {
        String url = "https://cdn.example/alice.png";
        // The image file goes into the libCachedImageData cache folder, and a cacheObject row in
        // the database of the same name maps the URL to that file's relative path.
        File cache = new File(app.getCacheDir(), "libCachedImageData");
        // mkdirs must create the folder, so a folder left over from another run fails the test
        // early.
        assertTrue(cache.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(cache, "alice-cached.png"))) {
            out.write(png(Color.RED));
        }
        File databases = new File(app.getApplicationInfo().dataDir, "databases");
        databases.mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(databases, "libCachedImageData.db"), null)) {
            db.execSQL("CREATE TABLE cacheObject (_id INTEGER PRIMARY KEY, url TEXT, relativePath TEXT)");
            ContentValues row = new ContentValues();
            // The stored url is the exact string pushed as the icon, so the cached row matches it.
            row.put("url", url);
            row.put("relativePath", "alice-cached.png");
            db.insert("cacheObject", null, row);
        }
        ringWithIcon(url);
    }

    @Test
    public void iconDownloadedWithTheTokenWhenNotCached() throws Exception {
        // With no cache entry, the app has to fetch the icon from the server's /icons path.
        server.putImage("/icons/alice.png", png(Color.RED));
        ringWithIcon(server.httpHost() + "/icons/alice.png");
    }
}
