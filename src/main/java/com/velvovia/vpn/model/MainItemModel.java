/*
 * One entry of FeatureModel's features list; it carries only an icon url and has no setter, so it
 * is filled from parsed JSON.
 */
package com.velvovia.vpn.model;

public class MainItemModel {
    private String icon;

    public String getIcon() {
        return icon;
    }
}
