/*
 * Holds the single url field of a config server's JSON answer.
 */
package com.valroto.h5mcolor;

/**
 * {"url": ...}, as the config servers answer it.
 */
public class URLBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
