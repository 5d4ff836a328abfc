/*
 * Serializable award with a public level and name; toString prints them as, for example,
 * AwardEntity [level=2, name=Gold].
 */
package com.jalrevex.sun.module;

import java.io.Serializable;

public class AwardEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public int level;
    public String name;
    
    public String toString(){
        StringBuilder sb = new StringBuilder().append("AwardEntity [level=").append(level).append(", name=")
                .append(name).append("]");
        return sb.toString();
    }
    
}
