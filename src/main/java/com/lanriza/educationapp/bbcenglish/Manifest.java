/*
 * Exposes this package's C2D_MESSAGE permission name as a string constant.
 */
package com.lanriza.educationapp.bbcenglish;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanriza.educationapp.bbcenglish.permission.C2D_MESSAGE";
    }
}
