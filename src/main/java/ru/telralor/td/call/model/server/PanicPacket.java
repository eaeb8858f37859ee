/*
 * Server error message with a raw code string and debug text. getCode turns the raw code into the
 * Code enum.
 */
package ru.telralor.td.call.model.server;

import com.squareup.moshi.Json;

public class PanicPacket {

    @Json(name = "code")
    public final String code;
    @Json(name = "debug")
    public final String debug;


    public PanicPacket(String code, String debug) {
        super();
        this.code = code;
        this.debug = debug;
    }

    /**
     * Code.valueOf needs an exact, case-sensitive constant name. Any other string throws
     * IllegalArgumentException and a null code throws NullPointerException; both map to UNKNOWN,
     * so "invalid_token" yields UNKNOWN.
     */
    public Code getCode() {
        try {
            return Code.valueOf(code);
        } catch (Exception e) {
            return Code.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "PanicPacket{" +
                "code='" + code + '\'' +
                ", debug='" + debug + '\'' +
                '}';
    }

    /**
     * Known codes. UNKNOWN is the fallback for any code string that matches no other constant.
     */
    enum Code {
        INVALID_TOKEN,
        INVALID_TEAM,
        SERVER_INTERNAL_ERROR,
        UNKNOWN
    }

}
