package ru.telralor.td.call.service.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import i.g.a.t_2;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import q.b0;
import q.c0;
import q.d0;
import q.x;
import q.y;

import ru.telralor.td.call.model.client.BaseClientPacket;
import ru.telralor.td.call.service.custom.call.Call;

public class AsyncHTTPRequestSocketPacket<T extends BaseClientPacket> extends AsyncTask<Context, Void, d0> {

    private final String  className = AsyncHTTPRequestSocketPacket.class.getSimpleName();

    private final T packet;
    private final Call call;

    public AsyncHTTPRequestSocketPacket(Call call, T packet) {
        this.call = call;
        this.packet = packet;
    }

    @Override
    protected d0 doInBackground(Context... contexts) {
        try {
            Context context = contexts[0];

            // URL
            String url = call.getHostAddress();
            String token = WebSocketClient.retrieveToken(context, url);

            if (token == null || token.isEmpty()) {
                throw new Exception("Token is empty");
            }

            // RequestBody
            String json = new t_2.a().a().a((Type) packet.getClass()).b(packet);
            String eventName = packet.getEventName();

            // ROUTE
            String route = "/api/v3/teams/" + call.getTeam() + "/ws/" + eventName;

            // FULL URL
            url = url + route;

            b0 request = null;

            y.a builder = new y.a();

            // RequestBody
            c0 requestBody = c0.a(json, x.a("application/json; charset=utf-8"));

            // Request builder
            b0.a requestBuilder = new b0.a();
            requestBuilder.a("Token", token);
            requestBuilder.b(url);
            requestBuilder.a(requestBody);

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
        String CLASS_NAME = String.format("[%s.%s] ", className, "onPostExecute");

        if (result == null) { return; }

        Log.i("VoIPFlutterPlugin", CLASS_NAME + "Response status: " + result.d() + " (" + packet.getEventName() + ")");
    }

}
