package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of getMedia. sourceType "album" or "camera"; encodingType "jpg" or "png";
 * destinationType "url" or "base64"; quality 0-100.
 */
public class MDMedia {
    public String mediaType;
    public String sourceType = "album";
    public String encodingType = "jpg";
    public String destinationType = "url";
    /**
     * 50 on the 0-100 scale when the page gives none.
     */
    public int quality = 50;
    public int targetWidth;
    public int targetHeight;
    public boolean saveToPhotoAlbum;
}
