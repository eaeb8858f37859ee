package ru.telralor.td.call.model.server;

import i.g.a.e;

/**
 * Notice that ringing for a call stopped, carrying chat jid, call uid and team.
 */
public class BuzzCancelServerPacket {

    @e(name = "jid")
    public final String jid;
    @e(name = "uid")
    public final String uid;
    /**
     * Unlike every other key in these packets, this one is capitalised.
     */
    @e(name = "Team")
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
