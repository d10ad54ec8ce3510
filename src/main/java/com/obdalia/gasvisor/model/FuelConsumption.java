/*
 * Holds a single consumption figure as a double that cannot change after construction; the value
 * carries no unit of its own.
 */
package com.obdalia.gasvisor.model;

public class FuelConsumption {

    private double mConsumption;

    public FuelConsumption(double consumption) {
        this.mConsumption = consumption;
    }

    public double getConsumption() {
        return mConsumption;
    }
}
