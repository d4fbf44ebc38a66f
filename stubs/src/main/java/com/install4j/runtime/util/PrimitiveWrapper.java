/*
 * Stand-in for the installer program's wrapper of primitive script results, which no registry
 * serves.
 */
package com.install4j.runtime.util;

public final class PrimitiveWrapper {

    private PrimitiveWrapper() {}

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
