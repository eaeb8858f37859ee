/*
 * Tests the custom_contact_book_plugin channel against a contacts provider registered under the
 * com.android.contacts authority: checking and requesting permission, fetching contacts grouped by
 * id with their numbers, and avatars as PNG bytes. The provider can hold one fetch open until it
 * is cancelled, which shows that a newer fetch cancels the older one and that the older reply gets
 * no answer. The provider's settings live in static fields because Robolectric creates the
 * provider instance; startApp resets them before each test.
 */
package ru.telralor.td;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.DartSideMessenger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactBookTest extends AppTestBase {

    private static final String CONTACTS = "custom_contact_book_plugin";

    /**
     * The phone's contacts provider (the device's part): phone rows, and one contact's photo. When
     * told to, a query waits until it is cancelled.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Counted down once the blocking query is running, so the test knows the first fetch is
         * inside the provider before it sends the second.
         */
        static CountDownLatch queryStarted;
        /**
         * Blocks only the next row query; the query clears it at once, so the newer fetch returns
         * rows without waiting.
         */
        static boolean blockNextQuery;
        /**
         * Photo bytes served for contact 1 only; null means no contact has a photo row.
         */
        static byte[] photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Passes a null signal, so a blocking query relies on the caller using the cancellable
            // form.
            return query(uri, projection, selection, args, sort, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort,
                            CancellationSignal signal) {
            // For photo URIs, path segment 1 is taken as the contact id.
            if (uri.getPath().endsWith("/photo")) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (uri.getPathSegments().get(1).equals("1") && photo != null) {
                    cursor.addRow(new Object[]{photo});
                }
                return cursor;
            }
            if (blockNextQuery) {
                blockNextQuery = false;
                CountDownLatch cancelled = new CountDownLatch(1);
                // The cancel listener ends the wait; the ten-second limit keeps the provider
                // thread from hanging if no cancel comes.
                signal.setOnCancelListener(cancelled::countDown);
                queryStarted.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // After a cancel this throws OperationCanceledException instead of returning rows;
                // if the wait ran out without a cancel, the rows below are returned.
                signal.throwIfCanceled();
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Ann has two rows with id 1 that are not next to each other, so the expected result
            // shows grouping by id in first-seen order: Ann with 111 and 222, then Bob with 333.
            cursor.addRow(new Object[]{"1", "Ann", "111"});
            cursor.addRow(new Object[]{"2", "Bob", "333"});
            cursor.addRow(new Object[]{"1", "Ann", "222"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private DartSideMessenger dart;

    @Before
    public void startApp() {
        // A new latch for each test, since a latch that has reached zero cannot be reset.
        PhoneContacts.queryStarted = new CountDownLatch(1);
        PhoneContacts.blockNextQuery = false;
        PhoneContacts.photo = null;
        // Registered before the activity starts so the plugin's queries reach this provider.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getDartSide();
    }

    /**
     * Sends a call and idles the main looper until its reply has been answered, for methods that
     * answer later rather than during invoke.
     */
    private DartSideMessenger.Reply answered(String method, Object args) {
        DartSideMessenger.Reply reply = dart.invoke(CONTACTS, method, args);
        until(method + " answered", () -> reply.answers() > 0);
        return reply;
    }

    @Test
    public void checkAndRequestPermission() {
        // Robolectric grants no permissions by default, so the check is false before any grant.
        assertEquals(false, dart.invoke(CONTACTS, "checkPermission", null).value());

        DartSideMessenger.Reply request = dart.invoke(CONTACTS, "requestPermission", null);
        // A second request while the first is pending; it is checked below to stay unanswered.
        DartSideMessenger.Reply second = dart.invoke(CONTACTS, "requestPermission", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A result with a request code one higher is ignored, so the first request is still
        // unanswered.
        controller.get().onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, granted);
        assertEquals(0, request.answers());

        // The permission is granted in the app's shadow before the matching result is delivered,
        // so the result and the later checkPermission both see it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertEquals(true, request.value());
        // The second request gets no answer even after the first completes.
        assertEquals(0, second.answers());
        assertEquals(true, dart.invoke(CONTACTS, "checkPermission", null).value());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fetchContactsGroupsNumbersAndANewerFetchSilencesTheOlder() throws Exception {
        PhoneContacts.blockNextQuery = true;
        // The first fetch blocks inside the provider; the second is sent while it waits there.
        DartSideMessenger.Reply older = dart.invoke(CONTACTS, "fetchContacts", null);
        assertTrue(PhoneContacts.queryStarted.await(10, TimeUnit.SECONDS));
        DartSideMessenger.Reply newer = answered("fetchContacts", null);
        // An extra idle lets any late answer from the cancelled fetch arrive before checking that
        // there was none.
        idle();
        assertEquals(0, older.answers());

        List<Map<String, Object>> contacts = (List<Map<String, Object>>) newer.value();
        assertEquals(2, contacts.size());
        assertEquals("Ann", contacts.get(0).get("name"));
        assertEquals(Arrays.asList("111", "222"), contacts.get(0).get("phones"));
        assertEquals("2", contacts.get(1).get("id"));
        assertEquals(Arrays.asList("333"), contacts.get(1).get("phones"));
    }

    @Test
    public void getAvatarGivesPngBytesOrNull() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The photo is stored as JPEG, so PNG bytes coming back show that getAvatar re-encodes it.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PhoneContacts.photo = jpeg.toByteArray();

        Map<String, Object> withPhoto = new HashMap<>();
        withPhoto.put("id", "1");
        byte[] png = (byte[]) answered("getAvatar", withPhoto).value();
        // 0x89 then 'P' starts the PNG signature, and a decoded width of 8 shows the image
        // survived the re-encoding.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertEquals(8, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        Map<String, Object> without = new HashMap<>();
        without.put("id", "2");
        DartSideMessenger.Reply none = answered("getAvatar", without);
        // A contact without a photo gets a success reply with a null value, not an error.
        assertEquals(DartSideMessenger.Reply.Kind.SUCCESS, none.kind());
        assertNull(none.value());
    }
}
