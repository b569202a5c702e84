/*
 * Loads a native library by name, and reports failure by throwing UnsatisfiedLinkError or
 * SecurityException.
 */
package com.pelronor;

public interface LibraryLoader {
    void load(String libName) throws UnsatisfiedLinkError, SecurityException;
}
