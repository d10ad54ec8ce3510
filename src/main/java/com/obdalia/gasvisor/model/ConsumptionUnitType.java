/*
 * Lists the two units a fuel consumption figure can be expressed in: LitersPer100Km and
 * GallonsPer100Ml.
 */
package com.obdalia.gasvisor.model;

public enum ConsumptionUnitType {
    LitersPer100Km,
    GallonsPer100Ml;
}
