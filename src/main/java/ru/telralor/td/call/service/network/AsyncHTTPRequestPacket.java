/*
 * Sends one JSON packet as an HTTP request off the main thread using AsyncTask and OkHttp, then
 * hands the response to a callback. doInBackground looks up the token for the packet's host,
 * builds and executes the request, and turns any failure into a null result. onPostExecute then
 * passes that result to the handler on the main thread and closes it afterwards. The task must be
 * executed with a Context as its first argument.
 */
package ru.telralor.td.call.service.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import ru.telralor.td.call.model.client.http.BaseHTTPPacket;
import ru.telralor.td.util.CommonUtils;

public class AsyncHTTPRequestPacket<T extends BaseHTTPPacket> extends AsyncTask<Context, Void, Response> {

    private final String  className = AsyncHTTPRequestPacket.class.getSimpleName();

    public interface AsyncResponse {
        void onResult(Response response);
    }

    private final T packet;
    private final AsyncResponse responseHandler;

    public AsyncHTTPRequestPacket(T packet, AsyncResponse responseHandler) {
        this.packet = packet;
        this.responseHandler = responseHandler;
    }

    @Override
    protected Response doInBackground(Context... contexts) {
        try {
            String host = packet.getHost();
            // With no Context passed, this index throws, and the catch below turns that into a
            // null result.
            Context context = contexts[0];
            String token = WebSocketClient.retrieveToken(context, CommonUtils.normalizeHost(host));

            if (token == null || token.isEmpty()) {
                throw new Exception("Token is empty");
            }

            // Url
            String url = packet.getURL();

            // RequestBody
            String json = packet.getBody();
            // A null body ends the task with a null response before any request is sent.
            if (json == null) { return null; }

            if (!url.matches("^(https?)://.*$")) {
                url = "https://" + url;
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // RequestBody
            RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));

            // Request builder
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Token", token);
            requestBuilder.url(url);

            // Method
            switch (packet.getMethod()) {
                case "PUT":
                    requestBuilder.put(requestBody);
                    break;
                case "GET":
                case "POST":
                // Only PUT uses put; GET, POST and any other method string are sent as a POST with
                // the JSON body.
                default:
                    requestBuilder.post(requestBody);
                    break;
            }

            Request request = requestBuilder.build();

            builder.connectTimeout(3, TimeUnit.SECONDS);
            builder.writeTimeout(5, TimeUnit.SECONDS);
            builder.readTimeout(10, TimeUnit.SECONDS);


            // Result response
            return builder.build().newCall(request).execute();
        } catch (Exception ex) {
            Log.e("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "doInBackground") + "Error: " + ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response result) {
        // The response is closed right after the handler returns, so the handler must read the
        // body inside onResult and must accept null.
        responseHandler.onResult(result);
        if (result != null) {
            result.close();
        }
    }

}
