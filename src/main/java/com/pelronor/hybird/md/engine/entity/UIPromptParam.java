package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Parameters of prompt; type is the input type (text, password, number, email, url).
 */
public class UIPromptParam {
    public String title;
    public String msg;
    /**
     * e.g. password makes the field mask what is typed.
     */
    public String type;
    public String text;
    public List<String> buttons;
    public boolean cancelAble;
}
