/*
 * Holds the push-messaging permission name as a constant.
 */
package com.norsatra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norsatra.permission.C2D_MESSAGE";
    }
}
