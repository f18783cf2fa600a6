// Stand-in for the user-acquisition library's invite campaign (com.daldavel.module.useracquisition.Campaign).
package com.daldavel.module.useracquisition;

import org.json.JSONObject;

public class Campaign {

    private final String title;
    private final String desc;
    private final String imgUrl;
    private final JSONObject item;
    private final int count;
    private final int limit;

    Campaign(String title, String desc, String imgUrl, JSONObject item, int count, int limit) {
        this.title = title;
        this.desc = desc;
        this.imgUrl = imgUrl;
        this.item = item;
        this.count = count;
        this.limit = limit;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public JSONObject getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }
}
