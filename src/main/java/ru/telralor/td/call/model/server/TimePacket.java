/*
 * Moshi-mapped server message carrying a single time value, left as an unparsed string from the
 * "time" key.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class TimePacket {

    @Json(name = "time")
    public final String time;

    public TimePacket(String time) {
        super();
        this.time = time;
    }

    @Override
    public String toString() {
        return "TimePacket{" +
                "time='" + time + '\'' +
                '}';
    }
}
