/*
 * Holds the promo lists by country: each field name is the config key it is read from, and its
 * getter returns that list. A key absent from the config leaves its field null, because nothing
 * here assigns the fields. Callers pick the list for the current country and fall back to getAll.
 */
package com.velvovia.vpn.model;

import java.util.List;

/**
 * The promo config: one list per country code, and "all" for every other country.
 */
public class MainPrompModel {
    /**
     * Upper-case names match the country-code keys exactly; renaming them would stop those lists
     * from being read.
     */
    private List<PrompItemModel> US;
    private List<PrompItemModel> JP;
    private List<PrompItemModel> AE;
    private List<PrompItemModel> SA;
    private List<PrompItemModel> DE;
    private List<PrompItemModel> UA;
    private List<PrompItemModel> all;

    public List<PrompItemModel> getUS() {
        return US;
    }

    public List<PrompItemModel> getJP() {
        return JP;
    }

    public List<PrompItemModel> getAE() {
        return AE;
    }

    public List<PrompItemModel> getSA() {
        return SA;
    }

    public List<PrompItemModel> getDE() {
        return DE;
    }

    public List<PrompItemModel> getUA() {
        return UA;
    }

    public List<PrompItemModel> getAll() {
        return all;
    }
}
