/*
 * Moshi-mapped server message that answers a call. It carries the call's jid and uid, the online
 * participants, a list of WebRTC candidates and a JSEP session description. @Json annotations bind
 * each field to its JSON key, and the nested static classes model the SDP payload and each
 * candidate.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

import java.util.List;

import ru.telralor.td.call.model.Onliner;

public class AnswerPacket {

    @Json(name = "jid")
    public final String jid;
    @Json(name = "uid")
    public final String uid;
    @Json(name = "onliners")
    public final List<Onliner> onliners;
    @Json(name = "candidates")
    public final List<CandidateModel> candidates;
    @Json(name = "jsep")
    public final JSEPModel jsep;

    public AnswerPacket(String jid, String uid, List<Onliner> onliners, List<CandidateModel> candidates, JSEPModel jsep) {
        this.jid = jid;
        this.uid = uid;
        this.onliners = onliners;
        this.candidates = candidates;
        this.jsep = jsep;
    }

    @Override
    public String toString() {
        // Logs only jid and the number of onliners, counting a null list as 0. uid, candidates and
        // jsep are left out of the text.
        return "AnswerPacket{" +
                "jid='" + jid + '\'' +
                ", onliners=" + (onliners == null ? 0 : onliners.size()) +
                '}';
    }

    /**
     * Session description as it arrives in JSON: the SDP text plus its type string.
     */
    public static class JSEPModel {
        @Json(name = "sdp")
        public final String sdp;
        @Json(name = "type")
        public final String type;

        JSEPModel(String sdp, String type) {
            this.sdp = sdp;
            this.type = type;
        }
    }

    public static class CandidateModel {
        /**
         * The JSON key "candidate" is bound to the Java field sdp, so the field name differs from
         * the wire name.
         */
        @Json(name = "candidate")
        public final String sdp;
        @Json(name = "sdpMLineIndex")
        public final int sdpMLineIndex;
        @Json(name = "sdpMid")
        public final String sdpMid;

        CandidateModel(String sdp, int sdpMLineIndex, String sdpMid) {
            this.sdp = sdp;
            this.sdpMLineIndex = sdpMLineIndex;
            this.sdpMid = sdpMid;
        }
    }
}
