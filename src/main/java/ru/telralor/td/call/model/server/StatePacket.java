/*
 * Moshi-mapped snapshot of a call's state sent by the server. It holds jid and uid, whether audio
 * recording and buzzing are on, the start and finish values as raw strings, and the list of
 * onliners. Two Java fields carry names that differ from their JSON keys.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

import java.util.List;

import ru.telralor.td.call.model.Onliner;

public class StatePacket {

    @Json(name = "jid")
    public final String jid;

    @Json(name = "uid")
    public final String uid;

    /**
     * The JSON key "audiorecord" is the same key that ToggleRecordPacket writes in its request
     * body.
     */
    @Json(name = "audiorecord")
    public final boolean isAudioRecording;

    @Json(name = "buzz")
    public final boolean isBuzz;

    /**
     * start and finish stay strings and are not parsed here, so their format is whatever the
     * server sends.
     */
    @Json(name = "finish")
    public final String finish;

    @Json(name = "start")
    public final String start;

    @Json(name = "onliners")
    public final List<Onliner> onliners;

    public StatePacket(String jid, String uid, boolean isAudioRecording, boolean isBuzz, String finish, String start, List<Onliner> onliners) {
        this.jid = jid;
        this.uid = uid;
        this.isAudioRecording = isAudioRecording;
        this.isBuzz = isBuzz;
        this.finish = finish;
        this.start = start;
        this.onliners = onliners;
    }

    @Override
    public String toString() {
        // Onliners are logged as a count, 0 when the list is null, and their contents are not
        // printed.
        return "StatePacket{" +
                "jid='" + jid + '\'' +
                ", uid='" + uid + '\'' +
                ", isAudioRecording=" + isAudioRecording +
                ", isBuzz=" + isBuzz +
                ", finish='" + finish + '\'' +
                ", start='" + start + '\'' +
                ", onliners=" + (onliners == null ? 0 : onliners.size()) +
                '}';
    }
}
