package com.jalrevex.sun.module;

/**
 * What one share sends: the title and text shown, the link it opens, an image and the name of
 * the share board.
 */
public class ShareModel {
    /**
     * All fields start null and nothing here checks them.
     */
    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private String shareName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * This class has a setter for the image but no getter.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }
}
