package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Parameters of sms: silent sends directly, otherwise the messaging app opens.
 */
public class SmsParam {
    public boolean silent;
    /**
     * The recipients; the single text below is for all of them.
     */
    public List<String> numbers;
    public String text;
}
