/*
 * Moshi-mapped server message holding only a jid, read from the "jid" key; toString prints it for
 * logs.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class RestartPacket {

    @Json(name = "jid")
    public final String jid;

    public RestartPacket(String jid) {
        this.jid = jid;
    }

    @Override
    public String toString() {
        return "RestartPacket{" +
                "jid='" + jid + '\'' +
                '}';
    }
}
