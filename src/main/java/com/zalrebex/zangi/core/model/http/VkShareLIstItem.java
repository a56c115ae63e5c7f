/*
 * Pairs a display name with a vkId string, both stored and returned as set, with no validation.
 */
package com.zalrebex.zangi.core.model.http;

public class VkShareLIstItem {
    private String name;
    private String vkId;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVkId(String vkId) {
        this.vkId = vkId;
    }

    public String getVkId() {
        return vkId;
    }
}
