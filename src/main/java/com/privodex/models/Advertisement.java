package com.privodex.models;

import br.com.telein.androidframework.dominio.GenericEntity;

/**
 * An ad shown on the main screen. The id is the server's; content is HTML; contactMe asks the
 * user whether the advertiser may get in touch.
 */
public class Advertisement extends GenericEntity<String> {

    private String name;
    private String content;
    private String link;
    private boolean contactMe;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isContactMe() {
        return contactMe;
    }

    public void setContactMe(boolean contactMe) {
        this.contactMe = contactMe;
    }
}
