/*
 * Holds one immutable entry with a jid, an icon, a display name and a mute flag. Moshi fills these
 * fields from JSON using the @Json names. The entry can pass between components as a Parcelable,
 * and toMap turns it into a map for the Flutter channel.
 */
package ru.telralor.td.call.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.os.ParcelCompat;

import com.squareup.moshi.Json;

import java.util.HashMap;
import java.util.Map;

public class Onliner implements Parcelable {

	@Json(name = "jid")
	public final String jid;
	@Json(name = "icon")
	public final String icon;
	@Json(name = "display_name")
	public final String displayName;
	@Json(name = "muted")
	public final boolean isMuted;

	/**
	 * Fields are read in the same order writeToParcel writes them (jid, icon, displayName,
	 * isMuted); reordering either side gives values to the wrong fields.
	 */
	private Onliner( Parcel in ) {
		jid = in.readString();
		icon = in.readString();
		displayName = in.readString();
		// isMuted goes through ParcelCompat here and in writeToParcel, so both sides must change together.
		isMuted = ParcelCompat.readBoolean(in );
	}

	private Onliner(final String jid, final String icon, final String displayName, final boolean isMuted) {
		this.jid = jid;
		this.icon = icon;
		this.displayName = displayName;
		this.isMuted = isMuted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Onliner> CREATOR = new Creator<Onliner>() {
		@Override
		public Onliner createFromParcel(final Parcel in) {
			return new Onliner(in);
		}

		@Override
		public Onliner[] newArray(final int size) {
			return new Onliner[size];
		}
	};

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("jid", jid);
		map.put("icon", icon);
		map.put("display_name", displayName);
		map.put("muted", isMuted);
		return map;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(jid);
		parcel.writeString(icon);
		parcel.writeString(displayName);
		ParcelCompat.writeBoolean(parcel, this.isMuted);
	}
}
