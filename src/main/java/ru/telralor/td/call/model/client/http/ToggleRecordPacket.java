/*
 * Builds a PUT request that turns audio recording on or off for a call. The body carries the
 * boolean flag as JSON, and the URL is built from the call's host address, team and chat, with the
 * chat prefix choosing the API route.
 */
package ru.telralor.td.call.model.client.http;

import android.util.Log;

import ru.telralor.td.call.service.custom.call.Call;

public class ToggleRecordPacket extends BaseHTTPPacket {

    private final String className = ToggleRecordPacket.class.getSimpleName();

    final Call call;
    final boolean value;

    public ToggleRecordPacket(Call call, boolean value) {
        super();
        this.call = call;
        this.value = value;
    }

    @Override
    public String getBody() {
        // Produces {"audiorecord": true} or {"audiorecord": false}, because StringBuilder appends
        // a boolean as its literal text.
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"audiorecord\": ");
        sb.append(value);
        sb.append("}");

        return sb.toString();
    }

    @Override
    public String getHost() {
        return this.call.getHostAddress();
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    @Override
    public String getURL() {

        try {
            String chat = this.call.getChat();
            String router = "";

            // The chat prefix picks the route segment: "d-" gives contacts, "g-" gives groups and
            // "t-" gives tasks. For example, chat "g-42" in team T gives host +
            // /api/v3/teams/T/groups/g-42/call.
            if (chat.startsWith("d-")) {
                router = "contacts";
            } else if (chat.startsWith("g-")) {
                router = "groups";
            } else if (chat.startsWith("t-")) {
                router = "tasks";
            } else {
                // Any other prefix lands in the catch block, and so does a null chat, through the
                // exception from startsWith. The error is logged and the method returns null, so
                // callers must handle a null URL.
                throw new Exception("Wrong JID");
            }

            return this.getHost() +
                    "/api/v3/teams/" +
                    this.call.getTeam() +
                    "/" +
                    router +
                    "/" +
                    chat +
                    "/call";

        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "getURL") + "Error: " + e);
        }

        return null;
    }

}
