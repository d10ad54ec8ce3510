package com.obdalia.gasvisor.model;

/**
 * A country the server offers for download; code is the ISO-3166 alpha-2 code, count the number
 * of stations, saved whether it is in the local database.
 */
public class Country {

    private String code;
    private int count;
    private boolean saved;

    public Country(String code, int count, boolean saved) {
        this.code = code;
        this.count = count;
        this.saved = saved;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Countries are equal by code, ignoring case.
     */
    @Override
    public boolean equals(Object object) {
        // A null code equals nothing, not even the same object.
        return object instanceof Country && code != null && code.equalsIgnoreCase(((Country) object).code);
    }

    @Override
    public int hashCode() {
        // Upper-casing makes "ua" and "UA", which are equal, hash the same, as equals requires.
        return code != null ? code.toUpperCase().hashCode() : 0;
    }

    /**
     * The code alone, so a list prints as "[UA, PL]".
     */
    @Override
    public String toString() {
        return code;
    }
}
