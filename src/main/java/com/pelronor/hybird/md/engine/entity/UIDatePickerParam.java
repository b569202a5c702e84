package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of openPicker: type "date", "time" or "date_time", date as "yyyy-MM-dd HH:mm".
 */
public class UIDatePickerParam {
    /**
     * One of date, time or date_time, as the class says.
     */
    public String type;
    public String date;
    public String title;
}
