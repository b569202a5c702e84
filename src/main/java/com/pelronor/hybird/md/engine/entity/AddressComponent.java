package com.pelronor.hybird.md.engine.entity;

/**
 * The parts of an address that getAddress returns.
 */
public class AddressComponent {
    /**
     * Any part left unset stays null.
     */
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
}
