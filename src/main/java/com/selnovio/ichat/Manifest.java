/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.selnovio.ichat;

public final class Manifest {
    public static final class permission {
        public static final String CIM_MESSAGE="com.selnovio.permission.CIM_MESSAGE";
    }
}
