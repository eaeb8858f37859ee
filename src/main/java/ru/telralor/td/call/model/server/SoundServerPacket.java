/*
 * Moshi-mapped server message giving a jid and whether it is muted.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class SoundServerPacket {

    @Json(name = "jid")
    public final String jid;
    @Json(name = "muted")
    public final boolean muted;

    public SoundServerPacket(String jid, boolean muted) {
        this.jid = jid;
        this.muted = muted;
    }

    @Override
    public String toString() {
        // The boolean is quoted in the log text, e.g. muted='false'.
        return "SoundServerPacket{" +
                "jid='" + jid + '\'' +
                ", muted='" + muted + '\'' +
                '}';
    }

}
