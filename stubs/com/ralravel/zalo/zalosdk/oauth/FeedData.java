/*
 * Stand-in for the Zalo sign-in SDK's FeedData: the feed OpenAPIService.shareFeed posts.
 */
package com.ralravel.zalo.zalosdk.oauth;

public class FeedData {
    String msg;
    String link;
    String linkTitle;
    String linkSource;
    String[] linkThumb;

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLinkSource(String linkSource) {
        this.linkSource = linkSource;
    }

    public void setLinkThumb(String[] linkThumb) {
        this.linkThumb = linkThumb;
    }
}
