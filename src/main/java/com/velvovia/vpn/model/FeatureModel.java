package com.velvovia.vpn.model;

import java.util.List;

/**
 * main_features.json: {"features": [{"icon": url}, ...]}, in the order vip, server, network, promo.
 */
public class FeatureModel {
    private List<MainItemModel> features;

    public List<MainItemModel> getFeatures() {
        return features;
    }
}
