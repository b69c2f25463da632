/*
 * Holds the custom permission names as string constants, grouped in a nested permission class.
 */
package com.galsaro.blueiris;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galsaro.blueiris.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.galsaro.blueiris.permission.RECEIVE_ADM_MESSAGE";
    }
}
