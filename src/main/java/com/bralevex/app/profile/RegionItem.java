package com.bralevex.app.profile;

/**
 * One entry of a region asset (region/provinces.json, cities.json or areas.json): its code, name
 * and the code of the region it belongs to (empty for provinces).
 */
public class RegionItem {
    public String code;
    public String name;
    public String parentCode;

    public RegionItem() {
    }

    public RegionItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public RegionItem(String code, String name, String parentCode) {
        this.code = code;
        this.name = name;
        this.parentCode = parentCode;
    }

    @Override
    public String toString() {
        return name + "(" + code + ")";
    }
}
