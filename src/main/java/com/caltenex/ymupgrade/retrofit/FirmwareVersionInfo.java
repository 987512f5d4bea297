/*
 * Has no setters, so its values come only from Gson's reflection, and a key missing from the JSON
 * leaves its getter returning null.
 */
package com.caltenex.ymupgrade.retrofit;

/**
 * The firmware server's answer to iot/upgrade, filled by Gson from the JSON fields md5 and url.
 */
public class FirmwareVersionInfo {

    private String md5;
    private String url;

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }
}
