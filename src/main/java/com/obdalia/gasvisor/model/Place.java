package com.obdalia.gasvisor.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point the user saved under a name; id is the local row id, -1 before saving.
 */
public class Place {

    private int id;
    private String address;
    private String name;
    private LatLng position;

    public Place(int id, String address, String name, LatLng position) {
        this.id = id;
        this.address = address;
        this.name = name;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * The place as the older version's search suggestions show it: its address text.
     */
    public String getPlace() {
        // Returns the same value as getAddress.
        return address;
    }
}
