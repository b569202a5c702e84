/*
 * A plain holder with no defaults, so any field left unset stays null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Parameters of actionSheet.
 */
public class UIActionSheetParam {
    public String title;
    public String cancelTitle;
    public String destructiveTitle;
    public List<String> buttons;
}
