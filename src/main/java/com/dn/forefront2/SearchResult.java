/*
 * Holds one lyrics search hit as three strings, its title, site name and link, each set and read
 * through its own setter and getter.
 */
package com.dn.forefront2;

/**
 * One lyrics page found by the web search.
 */
public class SearchResult {

    private String title;
    private String siteName;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
