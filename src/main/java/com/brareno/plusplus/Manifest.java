/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.brareno.plusplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renmemex.seastarworld.slot.poker.permission.C2D_MESSAGE";
    }
}
