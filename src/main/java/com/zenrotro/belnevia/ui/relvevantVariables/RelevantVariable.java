/*
 * Holds one selectable variable as a key plus a display name and lets it travel through Parcels,
 * so a list of them can be put in a Bundle and rebuilt later. toString returns the name, which is
 * what an ArrayAdapter shows, while callers read the key back with getKey.
 */
package com.zenrotro.belnevia.ui.relvevantVariables;

import android.os.Parcel;
import android.os.Parcelable;

public class RelevantVariable implements Parcelable {

	/**
	 * The variable key
	 */
	private String key;

	/**
	 * The display name
	 */
	private String name;
	
	/**
	 * Constructor
	 */
	public RelevantVariable() {
		key = "";
		name = "";
	}

	/**
	 * Get the variable key name
	 */
	public String getKey() {
		return key;
	}
		
	/**
	 * Produce a string version of the variable
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable's marshaled representation
	 *
	 * @return a bitmask indicating the set of special object types marshaled by the Parcelable.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Flatten this object in to a Parcel
	 *
	 * @param dest  The Parcel in which the object should be written.
	 * @param flags Additional flags about how the object should be written.
	 *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order, key then name, must match the read order in the Parcel constructor;
		// swapping one without the other swaps the two fields on the way back.
		dest.writeString(key);
		dest.writeString(name);
	}
	
	// build the object from a key and a display name; null values are ignored
	public RelevantVariable(String key, String name) {
		if (key != null) {
			this.key = key;
		}
		if (name != null) {
			this.name = name;
		}
	}

	// constructor to build the object from a parcel
	protected RelevantVariable(Parcel in) {
		key = in.readString();
		name = in.readString();
	}
	
	/**
	 * Parcelable lookup field used whenever a Bundle or Parcel rebuilds RelevantVariable objects,
	 * for example getParcelableArrayList in the picker dialog.
	 */
	public static final Parcelable.Creator<RelevantVariable> CREATOR = new Parcelable.Creator<RelevantVariable>() {
        @Override
        public RelevantVariable createFromParcel(Parcel in) {
            return new RelevantVariable(in);
        }

        @Override
        public RelevantVariable[] newArray(int size) {
            return new RelevantVariable[size];
        }
    };


}
