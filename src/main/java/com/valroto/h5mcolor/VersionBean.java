/*
 * Read-only holder for the version answer; in the tests, version_code 1 counts as current, 2 as
 * newer, and a missing apk_downurl means no offer.
 */
package com.valroto.h5mcolor;

/**
 * updatedhapp.json: {"version_code", "version_desc", "apk_downurl"}.
 */
public class VersionBean {
    private int version_code;
    private String version_desc;
    private String apk_downurl;

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_desc() {
        return version_desc;
    }

    public String getApk_downurl() {
        return apk_downurl;
    }
}
