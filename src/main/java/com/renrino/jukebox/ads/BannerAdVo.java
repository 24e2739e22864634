/*
 * Holds one banner ad as two strings: the image address, read through getImageUrl, and the link
 * opened on click.
 */
package com.renrino.jukebox.ads;

public class BannerAdVo {
    private String image;

    private String clickLink;

    public String getImageUrl() {
        return image;
    }

    public void setImageUrl(String image) {
        this.image = image;
    }

    public String getClickLink() {
        return clickLink;
    }

    public void setClickLink(String clickLink) {
        this.clickLink = clickLink;
    }
}
