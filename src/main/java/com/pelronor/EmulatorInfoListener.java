package com.pelronor;

/**
 * Receives the emulator details gathered by ProxyPolicy.
 */
public interface EmulatorInfoListener extends ProbeOptions {
    /**
     * info is the gathered details as a single string.
     */
    void onEmulatorInfo(String info);
}
