/*
 * Sends one inline reply to the server in the background. doWork reads the values FcmReplyReceiver
 * stored and removes the notification first. It then POSTs a JSON body with the text to the team
 * message endpoint, using an OkHttp client whose interceptor retries failed attempts. Only a
 * successful response leads to success. Any IOException, including the one thrown after the last
 * failed attempt, yields failure, so WorkManager does not run the work again.
 */
package ru.telralor.td.fcm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.telralor.td.notification.NativeNotification;

public class FcmReplyWorker extends Worker {

    public FcmReplyWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {
        String host = getInputData().getString(FcmConstants.WORKER_HOST);
        String token = getInputData().getString(FcmConstants.WORKER_TOKEN);
        String team = getInputData().getString(FcmConstants.WORKER_TEAM);
        String chat = getInputData().getString(FcmConstants.WORKER_CHAT);
        String replyMessage = getInputData().getString(FcmConstants.WORKER_REPLY_MESSAGE);
        // 0 when the key is absent, matching the receiver's own default.
        int notificationId = getInputData().getInt(FcmConstants.WORKER_NOTIFICATION_ID, 0);

        final NativeNotification notificationCenter = NativeNotification.getInstance(getApplicationContext());
        // The notification is removed before the request, so it disappears even when sending later
        // fails.
        notificationCenter.removeNotification(notificationId);

        final String urlPath = "/api/v3/teams/" + team + "/messages/" + chat;
        String url = "https://" + host + urlPath;
        JSONObject postData = new JSONObject();

        try {
            // The body is {"text": message}; a JSON error is only printed, which leaves an empty
            // object to send.
            postData.put("text", replyMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Tries the request up to three times. After a non-2xx response (closed before the next
        // try) or an IOException it waits 120 s times the attempt number before the next try:
        // 120 s, then 240 s. If all three attempts fail, it throws an IOException.
        builder.interceptors().add(chain -> {
            Request request = chain.request();
            Response response = null;
            boolean responseOK = false;

            for (int i = 1; i <= 3; i++) {
                try {
                    response = chain.proceed(request);
                    responseOK = response.isSuccessful();
                    if (responseOK) {
                        break;
                    }
                    response.close();
                }
                catch (IOException e){
                    Log.e(FcmConstants.TAG, "Request error - " + i);
                }

                // otherwise retry the request
                Log.d(FcmConstants.TAG, "Request is not successful - " + i);
                if (i == 3) {
                    break;
                }
                long sleepDuration = (120 * 1000) * i;

                try {
                    // Sleeps on the worker thread; an interrupt restores the flag and the loop
                    // goes on to the next attempt.
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            if (!responseOK) {
                throw new IOException("Retry attempt 0!");
            }

            return response;
        });

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(postData.toString(), JSON);

        Request.Builder requestBuilder = new Request.Builder();
        // The auth token is sent in a header named Token.
        requestBuilder.addHeader("Token", token);
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();

        // These timeouts apply to each attempt, so with the 120 s and 240 s waits the worst-case
        // call takes well over six minutes.
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();

        try {
            Response response = client.newCall(request).execute();
            response.close();
        } catch (IOException e) {
            Log.e(FcmConstants.TAG, "Error - " + e.getMessage());
            return Result.failure();
        }

        return Result.success();
    }
}
