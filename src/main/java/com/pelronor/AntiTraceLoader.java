/*
 * Loads the native library "antitrace" through a caller-supplied LibraryLoader, or a default one
 * that calls System.loadLibrary, and records a successful load so later calls skip it.
 * Constructing an instance triggers that load and then sets the initialized flag.
 */
package com.pelronor;

public class AntiTraceLoader {

    private static volatile boolean loaded = false;
    private static volatile boolean initialized = false;

    private static LibraryLoader defaultLoader = new LibraryLoader() {
        @Override
        public void load(String libName)
                throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };

    public static void loadAntiTrace(LibraryLoader loader) {
        synchronized (AntiTraceLoader.class) {
            if (!loaded) {
                // A null loader falls back to the System.loadLibrary default.
                LibraryLoader selectedLoader = loader == null ? defaultLoader
                        : loader;
                selectedLoader.load("antitrace");
                // Set only after load returns, so if load throws, loaded stays false and a later
                // call tries again.
                loaded = true;
            }
        }
    }

    public static void loadLibrary(String libName) {
        // Null or empty names are ignored; other names are loaded on every call, with no once-only
        // guard.
        if (libName != null && !"".equals(libName)) {
            synchronized (AntiTraceLoader.class) {
                defaultLoader.load(libName);
            }
        }
    }

    public AntiTraceLoader() {
        this(defaultLoader);
    }

    public AntiTraceLoader(LibraryLoader loader) {
        init(loader);
    }

    private void init(LibraryLoader loader) {
        loadAntiTrace(loader);
        markInitialized();
    }

    private void markInitialized() {
        synchronized (AntiTraceLoader.class) {
            if (!initialized) {
                initialized = true;
            }
        }
    }
}
