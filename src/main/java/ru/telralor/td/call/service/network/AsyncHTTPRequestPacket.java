package ru.telralor.td.call.service.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import q.b0;
import q.c0;
import q.d0;
import q.x;
import q.y;

import ru.telralor.td.call.model.client.http.BaseHTTPPacket;

public class AsyncHTTPRequestPacket<T extends BaseHTTPPacket> extends AsyncTask<Context, Void, d0> {

    private final String  className = AsyncHTTPRequestPacket.class.getSimpleName();

    public interface AsyncResponse {
        void onResult(d0 response);
    }

    private final T packet;
    private final AsyncResponse responseHandler;

    public AsyncHTTPRequestPacket(T packet, AsyncResponse responseHandler) {
        this.packet = packet;
        this.responseHandler = responseHandler;
    }

    @Override
    protected d0 doInBackground(Context... contexts) {
        try {
            String host = packet.getHost();
            Context context = contexts[0];
            String token = WebSocketClient.retrieveToken(context, host);

            if (token == null || token.isEmpty()) {
                throw new Exception("Token is empty");
            }

            // Url
            String url = packet.getURL();

            // RequestBody
            String json = null;
            String body = packet.getBody();
            if (body != null) {
                json = body;
            } else { return null; }

            if (!url.matches("^(https?)://.*$")) {
                url = "https://" + url;
            }

            b0 request = null;

            y.a builder = new y.a();

            // RequestBody
            c0 requestBody = c0.a(json, x.a("application/json; charset=utf-8"));

            // Request builder
            b0.a requestBuilder = new b0.a();
            requestBuilder.a("Token", token);
            requestBuilder.b(url);

            // Method
            switch (packet.getMethod()) {
                case "PUT":
                    requestBuilder.b(requestBody);
                    break;
                case "GET":
                case "POST":
                default:
                    requestBuilder.a(requestBody);
                    break;
            }

            request = requestBuilder.a();

            builder.a(3, TimeUnit.SECONDS);
            builder.c(5, TimeUnit.SECONDS);
            builder.b(10, TimeUnit.SECONDS);


            // Result response
            return builder.a().a(request).j();
        } catch (Exception ex) {
            Log.e("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "doInBackground") + "Error: " + ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(d0 result) {
        responseHandler.onResult(result);
    }

}
