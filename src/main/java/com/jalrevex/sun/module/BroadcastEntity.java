/*
 * Serializable holder with public, writable fields for a broadcast's id, title, description, link
 * and image link.
 */
package com.jalrevex.sun.module;

import java.io.Serializable;

public class BroadcastEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public String title;
    public String desc;
    public String url;
    public String imgUrl;
    
}
