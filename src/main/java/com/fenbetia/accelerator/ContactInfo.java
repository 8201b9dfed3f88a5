package com.fenbetia.accelerator;

/**
 * Describes venue contact information.
 */
public class ContactInfo {
    /// Phone number
    public final String phone;

    /**
     * Venue URL
     */
    public final String url;

    ContactInfo(String phone, String url) {
        this.phone = phone;
        this.url = url;
    }

    @Override
    public String toString() {
        // A null field prints as "null".
        return "phone:" + phone + " url:" + url;
    }
}
