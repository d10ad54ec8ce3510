package com.obdalia.gasvisor.model;

/**
 * An image of a profile; url is an image name or a full URL.
 */
public class Image {

    private String url;

    /**
     * The url is kept as given, with no check of which form it has.
     */
    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
