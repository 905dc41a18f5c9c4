/*
 * A geofence row that ORMLite maps to the location table. It has setters for filling it from the
 * config and three checks: whether its time window is open now, how far a Location lies from its
 * centre, and whether that Location is inside the fence or the wider region around it.
 */
package com.aldavio.sdk.core.objects;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A geofence from the config: a circle of radius metres around its position, optionally limited to
 * a time window. Start and end times of -1 leave that side of the window open.
 */
@DatabaseTable(tableName = "location")
public class SignalLocation {

    /** the region around a fence reaches this many times the fence's radius */
    private static final float REGION_FACTOR = 2f;

    /**
     * With id = true the value comes from the config, not the database. getId unboxes it, so
     * calling getId before setId throws NullPointerException.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * Stored as a float, which keeps about seven significant digits. Near 100 degrees that is
     * roughly a metre.
     */
    @DatabaseField(index = true)
    private float latitude;

    @DatabaseField(index = true)
    private float longitude;

    /**
     * In metres, compared directly with the result of distanceTo.
     */
    @DatabaseField
    private int radius;

    @DatabaseField
    private String name;

    @DatabaseField
    private long programId;

    /**
     * -1 marks an open side. The times are compared with System.currentTimeMillis, so they are
     * epoch milliseconds.
     */
    @DatabaseField
    private long startTime = -1;

    @DatabaseField
    private long endTime = -1;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public float getLatitude() { return latitude; }
    public void setLatitude(float latitude) { this.latitude = latitude; }
    public float getLongitude() { return longitude; }
    public void setLongitude(float longitude) { this.longitude = longitude; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getProgramId() { return programId; }
    public void setProgramId(long programId) { this.programId = programId; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }

    /**
     * @return whether the current time lies in the fence's time window
     */
    public boolean isActiveNow() {
        long now = System.currentTimeMillis();
        // Both ends are inclusive, so the fence is active when startTime or endTime equals now.
        // With both at -1 it is always active.
        return (startTime == -1 || startTime <= now) && (endTime == -1 || now <= endTime);
    }

    /**
     * @return the distance in metres from the fence's centre to the location
     */
    public float distanceTo(Location location) {
        float[] results = new float[1];
        // With a one-element array, distanceBetween fills in only the distance in metres.
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }

    /**
     * @param region true to test the wider region around the fence rather than the fence itself
     */
    public boolean containsLocation(Location location, boolean region) {
        // For example, a radius of 100 matches up to 100 m as a fence and up to 200 m as a region.
        return distanceTo(location) <= (region ? radius * REGION_FACTOR : radius);
    }

    @Override
    public String toString() {
        // The time window and the program are left out of the text.
        return "SignalLocation{id=" + id + ", name=" + name + ", latitude=" + latitude
                + ", longitude=" + longitude + ", radius=" + radius + "}";
    }
}
