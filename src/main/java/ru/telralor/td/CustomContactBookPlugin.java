/*
 * Answers Flutter method-channel calls for the device contact book: a synchronous READ_CONTACTS
 * check, a permission request whose reply is held until the activity forwards the result, a
 * contact list fetch and a per-contact photo fetch. The two fetches run as AsyncTasks on a private
 * executor, reading through a ContentResolver in the background and replying on completion. Shared
 * mutable state is the pending permission reply and the cancellation signal of the latest contact
 * fetch. Starting a new fetch or calling dispose cancels that signal, and a fetch aborted by the
 * cancel sends no reply.
 */
package ru.telralor.td;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContentResolverCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class CustomContactBookPlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = "CustomContactBookPlugin";

    private static final String PLUGIN_KEY = "custom_contact_book_plugin";

    /**
     * Derived from the key's string hash, so it is the same on every run;
     * handlePermissionRequestResult uses it to pick out its own permission results.
     */
    private static final int REQUEST_CODE = Math.abs(PLUGIN_KEY.hashCode());

    /**
     * Runs fetch off the main thread and replies from onPostExecute. Every exception is caught in
     * doInBackground and turned into a null result.
     */
    private static class GetContactsTask extends AsyncTask<Object, Void, List<Map<String, Object>>> {
        private ContentResolver contentResolver;
        private MethodChannel.Result getContactResult;
        private CancellationSignal cancellationSignal;

        GetContactsTask(ContentResolver contentResolver, MethodChannel.Result getContactResult, CancellationSignal cancellationSignal) {
            this.contentResolver = contentResolver;
            this.getContactResult = getContactResult;
            this.cancellationSignal = cancellationSignal;
        }

        @Override
        @TargetApi(5)
        protected List<Map<String, Object>> doInBackground(Object... args) {
            try {
                return fetch(contentResolver, cancellationSignal);
            } catch (OperationCanceledException e) {
                Log.d(TAG, "Fetch cancelled");
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> contacts) {
            // Null covers both a failed and a cancelled fetch; the state of the signal tells them
            // apart.
            if (contacts == null) {
                // A cancelled fetch reports nothing
                if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
                    getContactResult.error("error", "?", null);
                }
                return;
            }
            getContactResult.success(contacts);
        }
    }

    /**
     * Loads one contact's photo as PNG bytes. doInBackground returns the bytes, an empty array
     * when the contact has no photo, or null on any exception.
     */
    private static class GetAvatarTask extends AsyncTask<Void, Void, byte[]> {
        private String identifier;
        private ContentResolver contentResolver;
        private MethodChannel.Result getContactResult;

        GetAvatarTask(ContentResolver contentResolver, MethodChannel.Result getContactResult,
                      String identifier) {
            this.contentResolver = contentResolver;
            this.getContactResult = getContactResult;
            this.identifier = identifier;
        }

        @Override
        @TargetApi(5)
        protected byte[] doInBackground(Void... args) {
            try {
                // The identifier must parse as a long; null or non-numeric text throws
                // NumberFormatException, which is caught below and becomes an avatar_error. For
                // "42" the contact URI is the contacts content URI with 42 appended.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(this.identifier));
                // Passing false asks for the thumbnail photo, not the high-resolution one.
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream
                        (this.contentResolver, contactUri, false);
                if (input == null) {
                    return new byte[0];
                }
                // The photo is decoded and re-encoded, so a successful reply is always PNG
                // whatever format was stored. If decoding yields null, compress throws and the
                // result becomes an error.
                Bitmap contactThumb = BitmapFactory.decodeStream(input);
                input.close();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                contactThumb.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] bytes = outputStream.toByteArray();
                outputStream.close();
                return bytes;
            } catch (Exception e) {
                Log.w(TAG, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] avatar) {
            // Null means doInBackground caught an exception.
            if (avatar == null) {
                this.getContactResult.error("avatar_error", "?", null);
                return;
            }

            // An empty array means the contact has no photo
            if (avatar.length == 0) {
                avatar = null;
            }

            this.getContactResult.success(avatar);
        }
    }

    private final MethodChannel channel;
    private final PluginRegistry.Registrar registrar;

    /**
     * With a core size of 0, ThreadPoolExecutor queues tasks and runs them on a single thread
     * until the 1000-slot queue is full. Only then does it add threads up to 10, and beyond that
     * it rejects tasks. Contact and photo tasks therefore normally run one after another.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 10, 60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue(1000));

    /**
     * Signal of the most recent fetchContacts call, shared with its task; null before the first
     * fetch and after dispose.
     */
    private CancellationSignal cancellationSignal;

    private FlutterActivity activity;
    /**
     * Reply for a requestPermission call still waiting on the permission result; non-null means a
     * request is in flight, which blocks new ones.
     */
    private MethodChannel.Result delayedResult;

    private CustomContactBookPlugin(FlutterActivity activity, PluginRegistry.Registrar registrar, MethodChannel channel) {
        this.activity = activity;
        this.registrar = registrar;
        this.channel = channel;
    }

    /**
     * Queries rows carrying contact id, display name and the data1 value, and folds them into one
     * map per contact with keys id, name and phones. Passing the signal lets a cancel abort the
     * query with OperationCanceledException.
     */
    private static ArrayList<Map<String, Object>> fetch(ContentResolver contentResolver,
             CancellationSignal cancellationSignal) {
        Uri uri;
        String[] projection;
        // API 21 and later read the Callable table, earlier versions the Phone table; the
        // projection is the same for both.
        if (Build.VERSION.SDK_INT >= 21) {
            uri = ContactsContract.CommonDataKinds.Callable.CONTENT_URI;
            projection = new String[] { "contact_id", "display_name", "data1" };
        } else {
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            projection = new String[] { "contact_id", "display_name", "data1" };
        }
        Cursor cursor = ContentResolverCompat.query(contentResolver, uri, projection, null,
                null, null, cancellationSignal);
        try {
            // One entry per contact, collecting all of its phone numbers
            LinkedHashMap<String, Map<String, Object>> contacts =
                    new LinkedHashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                String displayName = cursor.getString(1);
                final String phone = cursor.getString(2);
                // Rows for a contact already seen only add their number, and the name comes from
                // the first row. Rows (7, Ann, 111), (7, Ann, 222), (9, Bob, 333) give Ann with
                // phones [111, 222] and Bob with [333].
                if (contacts.containsKey(contactId)) {
                    Map<String, Object> contact = contacts.get(contactId);
                    ArrayList<String> phones = (ArrayList<String>) contact.get("phones");
                    if (phones != null) {
                        phones.add(phone);
                    }
                } else {
                    Map<String, Object> contact = new HashMap<>();
                    contact.put("id", contactId);
                    contact.put("name", displayName);

                    final ArrayList<String> phones = new ArrayList<String>() {
                        {
                            add(phone);
                        }
                    };
                    contact.put("phones", phones);
                    contacts.put(contactId, contact);
                }
            }

            // The LinkedHashMap keeps the order in which each contact's first row appeared, so the
            // returned list follows cursor order.
            return new ArrayList<>(contacts.values());
        } finally {
            // Runs on success, exception or cancellation, so the cursor is released in every case
            // once the query has returned.
            cursor.close();
        }
    }

    /**
     * Wires a new plugin to a channel named after PLUGIN_KEY on the activity's registrar. The
     * caller keeps the instance to forward permission results and to call dispose.
     */
    public static CustomContactBookPlugin registerWith(FlutterActivity activity) {
        PluginRegistry.Registrar registrar = activity.registrarFor(PLUGIN_KEY);
        MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_KEY);
        CustomContactBookPlugin plugin = new CustomContactBookPlugin(activity, registrar, channel);
        channel.setMethodCallHandler(plugin);

        return plugin;
    }

    /**
     * Drops the activity and any pending permission reply without answering it. It also cancels
     * the latest fetch, so a task aborted by the cancel sends no reply.
     */
    public void dispose() {
        activity = null;
        delayedResult = null;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Results for other request codes are ignored. Only the first grant entry is checked because a
     * single permission is requested, and an empty grant array leaves the reply pending.
     */
    public void handlePermissionRequestResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (grantResults.length > 0 && delayedResult != null) {
            delayedResult.success(grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // Cleared so that a later requestPermission call can start a new request.
            delayedResult = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "checkPermission":
                // Replies at once with true or false from the current READ_CONTACTS grant state.
                result.success(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED);
                break;
            case "requestPermission":
                if (delayedResult == null) {
                    // The reply is stored rather than sent; handlePermissionRequestResult answers
                    // it once the activity receives the outcome.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_CODE);
                    delayedResult = result;
                }
                break;
            case "fetchContacts":
                // Only one fetch is tracked. The previous one is cancelled, and its task sends no
                // reply if the cancel aborted it.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
                cancellationSignal = new CancellationSignal();
                ContentResolver contentResolver = registrar.context().getContentResolver();
                new GetContactsTask(contentResolver, result, cancellationSignal)
                        .executeOnExecutor(executor);
                break;
            case "getAvatar":
                contentResolver = registrar.context().getContentResolver();
                // The contact id arrives as a string and is parsed to a long inside the task.
                final String id = call.argument("id");
                new GetAvatarTask(contentResolver, result, id).executeOnExecutor(
                        executor);
                break;
            default:
                Log.w(TAG, "Unhandled call: " + call.method);
                result.notImplemented();
                break;
        }
    }

}
