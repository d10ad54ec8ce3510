/*
 * Holds one station comment as an immutable value: the constructor sets every field and there are
 * only getters. fullname is the author's name as given, and postedOnFacebook is a flag passed in
 * by the caller.
 */
package com.obdalia.gasvisor.model;

/**
 * A station rating with its text; date is epoch milliseconds and geoObjectId the station key.
 */
public class Comment {

    private String content;
    private String geoObjectId;
    /**
     * Kept as a double, so fractional ratings pass through unchanged.
     */
    private double rating;
    private long date;
    private String fullname;
    private boolean postedOnFacebook;

    public Comment(String content, String geoObjectId, double rating, long date, String fullname, boolean postedOnFacebook) {
        this.content = content;
        this.geoObjectId = geoObjectId;
        this.rating = rating;
        this.date = date;
        this.fullname = fullname;
        this.postedOnFacebook = postedOnFacebook;
    }

    public String getContent() {
        return content;
    }

    public String getGeoObjectId() {
        return geoObjectId;
    }

    public double getRating() {
        return rating;
    }

    public long getDate() {
        return date;
    }

    public String getFullname() {
        return fullname;
    }

    public boolean isPostedOnFacebook() {
        return postedOnFacebook;
    }
}
