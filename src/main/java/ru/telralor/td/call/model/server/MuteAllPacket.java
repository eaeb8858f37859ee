/*
 * Moshi-mapped server message carrying a chat jid, a muted flag and a reason string.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class MuteAllPacket {
    @Json(name = "jid")
    public final String jid;
    @Json(name = "muted")
    public final boolean muted;
    @Json(name = "reason")
    public final String reason;


    public MuteAllPacket(String jid, boolean muted, String reason) {
        super();
        this.jid = jid;
        this.muted = muted;
        this.reason = reason;
    }

    @Override
    public String toString() {
        // The boolean muted is printed inside quotes, e.g. muted='true', even though it is not a
        // string.
        return "MuteAllPacket{" +
                "jid='" + jid + '\'' +
                ", muted='" + muted + '\'' +
                ", reason='" + reason + '\'' +
                '}';
    }
}
