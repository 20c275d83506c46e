/*
 * Holds one instance, created when InstanceHolder first loads. The private constructor prevents
 * any others.
 */
package com.mivorio.dev638528.app722231;

public final class SharedInstance {
    private SharedInstance() {}
    
    static final class InstanceHolder {
        public static final SharedInstance INSTANCE = new SharedInstance();
    }
}
