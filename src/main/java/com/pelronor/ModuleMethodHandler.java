package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.MDModule;

/**
 * Finds the methods of one module that pages can call.
 */
public class ModuleMethodHandler {
    private final MDModule module;

    public ModuleMethodHandler(MDModule module) {
        this.module = module;
    }

    /** The module's public method methodName(String, String), or null when it has none. */
    public ModuleExecuteInfo getExecuteInfo(String methodName) {
        try {
            // getMethod finds only public methods, inherited included, with exactly two String
            // parameters. A new info is built on every lookup.
            return new ModuleExecuteInfo(module.getClass().getMethod(methodName, String.class, String.class));
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
