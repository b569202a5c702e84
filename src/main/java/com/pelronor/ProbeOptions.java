package com.pelronor;

/**
 * Options handed to a probe; an EmulatorInfoListener is one.
 */
public interface ProbeOptions {
}
