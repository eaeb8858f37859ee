/*
 * Moshi-mapped server message that identifies a cancelled buzz by jid, uid and team.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class BuzzCancelServerPacket {

    @Json(name = "jid")
    public final String jid;
    @Json(name = "uid")
    public final String uid;
    /**
     * This JSON key is capitalized as "Team", unlike every other key here. The server's field must
     * match that case for Moshi to fill it.
     */
    @Json(name = "Team")
    public final String team;

    public BuzzCancelServerPacket(String jid, String uid, String team) {
        this.jid = jid;
        this.uid = uid;
        this.team = team;
    }

    @Override
    public String toString() {
        return "BuzzCancelServerPacket{" +
                "jid='" + jid + '\'' +
                ", uid='" + uid + '\'' +
                ", team='" + team + '\'' +
                '}';
    }
}
