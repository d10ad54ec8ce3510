/*
 * Holds permission name strings as constants in a nested permission class.
 */
package com.obdalia.gasvisor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.obdalia.gasvisor.permission.C2D_MESSAGE";
    }
}
