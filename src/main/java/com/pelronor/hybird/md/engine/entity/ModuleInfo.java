package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * One entry of the module list (res/raw/module).
 */
public class ModuleInfo {
    public String className;
    public String name;
    public List<String> methods;
    /**
     * Listed apart from methods, as the module entry gives them.
     */
    public List<String> syncMethods;
    public boolean global;
    public String launchClassMethod;
}
