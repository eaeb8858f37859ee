/*
 * Posts a client packet for a call to the server's per-team websocket event route over HTTP, off
 * the main thread. doInBackground serializes the packet with Moshi and builds the URL from the
 * call's host address, its team and the packet's event name. It then executes a POST carrying the
 * host's token. onPostExecute only logs the status code and closes the response, so no result
 * reaches the caller.
 */
package ru.telralor.td.call.service.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.moshi.Moshi;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import ru.telralor.td.call.model.client.BaseClientPacket;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.util.CommonUtils;

public class AsyncHTTPRequestSocketPacket<T extends BaseClientPacket> extends AsyncTask<Context, Void, Response> {

    private final String  className = AsyncHTTPRequestSocketPacket.class.getSimpleName();

    private final T packet;
    private final Call call;

    public AsyncHTTPRequestSocketPacket(Call call, T packet) {
        this.call = call;
        this.packet = packet;
    }

    @Override
    protected Response doInBackground(Context... contexts) {
        try {
            Context context = contexts[0];

            // URL
            String url = call.getHostAddress();
            // The token is looked up by the normalized host, while the request URL below appends
            // the route to the host address as given, with no scheme added.
            String token = WebSocketClient.retrieveToken(context, CommonUtils.normalizeHost(url));

            if (token == null || token.isEmpty()) {
                throw new Exception("Token is empty");
            }

            // RequestBody
            String json = new Moshi.Builder().build().adapter((Type) packet.getClass()).toJson(packet);
            String eventName = packet.getEventName();

            // ROUTE
            String route = "/api/v3/teams/" + call.getTeam() + "/ws/" + eventName;

            // FULL URL
            url = url + route;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // RequestBody
            RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));

            // Request builder
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Token", token);
            requestBuilder.url(url);
            requestBuilder.post(requestBody);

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
        String TAG = String.format("[%s.%s] ", className, "onPostExecute");

        // A null result means doInBackground already logged the failure, so there is nothing to
        // report or close.
        if (result == null) { return; }

        Log.i("VoIPFlutterPlugin", TAG + "Response status: " + result.code() + " (" + packet.getEventName() + ")");
        result.close();
    }

}
