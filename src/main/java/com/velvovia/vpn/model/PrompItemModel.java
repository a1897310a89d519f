package com.velvovia.vpn.model;

/**
 * One promoted app: package name, download link (empty opens the store page), label and icon url.
 */
public class PrompItemModel {
    private String app;
    private String download;
    private String name;
    private String icon;

    public String getApp() {
        return app;
    }

    public String getDownload() {
        return download;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
