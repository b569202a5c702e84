package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Parameters of alert, confirm and permissionAlert.
 */
public class UIAlertParam {
    public String title;
    public String msg;
    public boolean cancelAble;
    /**
     * Left null, the dialog shows its default two buttons.
     */
    public List<String> buttons;
}
