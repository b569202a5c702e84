package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of mail; attachments are widget file paths.
 */
public class EmailBodyParam {
    /**
     * Both lists start empty, not null.
     */
    public List<String> recipients = new ArrayList<>();
    public List<String> attachments = new ArrayList<>();
    public String subject;
    public String body;
}
