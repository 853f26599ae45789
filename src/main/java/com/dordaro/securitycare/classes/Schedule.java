/*
 * Stores one schedule: who made it, which alert it covers, a clock time, a status, an optional
 * place and seven weekday flags. writeToParcel produces the parcel form, and the Parcel
 * constructor, called through CREATOR, reads it back. The two must handle the same fields in the
 * same order, because a parcel stores no field names. Getters and setters expose every field to
 * the rest of the app.
 */
package com.dordaro.securitycare.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A record under schedules/<key>. Parcelable, so the list can hand it to the editor in an intent;
 * the parcel carries every field, the location included.
 */
public class Schedule implements Parcelable {

    private String key;
    /**
     * Uid of the user who made the schedule.
     */
    private String parent;
    /**
     * Key of the alert the schedule is for.
     */
    private String child;
    /**
     * Epoch millis of the clock time on 1 January 1970.
     */
    private long time;
    /**
     * 0 is active.
     */
    private int status;
    private LatLon location;
    private boolean sunday;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;

    public Schedule() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; adding a field to one side only
     * would shift every later read.
     */
    protected Schedule(Parcel in) {
        key = in.readString();
        parent = in.readString();
        child = in.readString();
        time = in.readLong();
        status = in.readInt();
        // This is the flag byte written by writeToParcel: nonzero means lat, lon and name follow,
        // and zero leaves location null, so a schedule without a place comes back null rather than
        // as a zeroed LatLon.
        if (in.readByte() != 0) {
            location = new LatLon();
            location.setLat(in.readDouble());
            location.setLon(in.readDouble());
            location.setName(in.readString());
        }
        // Each weekday comes back from one byte, so 1 becomes true and 0 becomes false, starting
        // with Sunday to match the write order.
        sunday = in.readByte() != 0;
        monday = in.readByte() != 0;
        tuesday = in.readByte() != 0;
        wednesday = in.readByte() != 0;
        thursday = in.readByte() != 0;
        friday = in.readByte() != 0;
        saturday = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(parent);
        dest.writeString(child);
        dest.writeLong(time);
        dest.writeInt(status);
        // A leading flag tells whether a location follows.
        if (location != null) {
            dest.writeByte((byte) 1);
            dest.writeDouble(location.getLat());
            dest.writeDouble(location.getLon());
            dest.writeString(location.getName());
        } else {
            dest.writeByte((byte) 0);
        }
        // Each boolean goes out as byte 1 or 0, and the read side treats any nonzero byte as true.
        dest.writeByte((byte) (sunday ? 1 : 0));
        dest.writeByte((byte) (monday ? 1 : 0));
        dest.writeByte((byte) (tuesday ? 1 : 0));
        dest.writeByte((byte) (wednesday ? 1 : 0));
        dest.writeByte((byte) (thursday ? 1 : 0));
        dest.writeByte((byte) (friday ? 1 : 0));
        dest.writeByte((byte) (saturday ? 1 : 0));
    }

    /**
     * The parcel holds no file descriptors, so the contents bitmask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static field to rebuild a Schedule from a parcel; newArray only allocates
     * an array of the requested size with null entries.
     */
    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is accepted; only 0 has a stated meaning.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public LatLon getLocation() {
        return location;
    }

    /**
     * A null location is allowed; it travels through the parcel as the zero flag.
     */
    public void setLocation(LatLon location) {
        this.location = location;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }
}
