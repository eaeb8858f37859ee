/*
 * Moshi-mapped server message that reports a rejected call by jid and uid, with a reason string.
 * toString prints all three fields for logging.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class RejectServerPacket {

    @Json(name = "jid")
    public final String jid;
    @Json(name = "uid")
    public final String uid;
    @Json(name = "reason")
    public final String reason;

    public RejectServerPacket(String jid, String uid, String reason) {
        this.jid = jid;
        this.uid = uid;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "RejectServerPacket{" +
                "jid='" + jid + '\'' +
                ", uid='" + uid + '\'' +
                ", reason='" + reason + '\'' +
                '}';
    }
}
