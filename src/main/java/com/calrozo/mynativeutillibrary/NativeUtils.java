/*
 * Static Java bindings to the "native_utils" library, which the static initializer loads when the
 * class is first initialised, so every native method here needs that load to succeed. Arrays are
 * addressed by an int handle returned by createNativeArray, which takes one of the NATIVE_TYPE_*
 * ids. The getters and setters take that handle plus an element index.
 */
package com.calrozo.mynativeutillibrary;

public class NativeUtils {
    static {
        // System.loadLibrary throws UnsatisfiedLinkError when the library is not found, so any
        // first use of this class then fails.
        System.loadLibrary("native_utils");
    }

    public static final int NATIVE_TYPE_INT      = 1;
    public static final int NATIVE_TYPE_FLOAT    = 2;
    public static final int NATIVE_TYPE_LONG     = 3;
    public static final int NATIVE_TYPE_DOUBLE   = 4;

    public static native int createNativeArray(int typeId, int objectsCount);

    public static native void deleteNativeArray(int arrayId);

    public static native int[] getIntValueArray(int arrayId, int itemsCount);
    public static native int getIntValue(int arrayId, int index);
    public static native float getFloatValue(int arrayId, int index);
    public static native long getLongValue(int arrayId, int index);
    public static native double getDoubleValue(int arrayId, int index);

    public static native void setIntValueArray(int arrayId, int startIndex, int[] values);
    public static native void setIntValue(int arrayId, int index, int val);
    public static native void setFloatValue(int arrayId, int index, float val);
    public static native void setLongValue(int arrayId, int index, long val);
    public static native void setDoubleValue(int arrayId, int index, double val);

    public static native void onDestroy();

}
