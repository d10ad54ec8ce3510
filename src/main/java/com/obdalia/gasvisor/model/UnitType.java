/*
 * Names the two measurement systems, Metric and Imperial, that a unit setting can take.
 */
package com.obdalia.gasvisor.model;

public enum UnitType {
    Metric,
    Imperial;
}
