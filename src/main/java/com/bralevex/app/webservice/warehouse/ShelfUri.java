package com.bralevex.app.webservice.warehouse;

/**
 * Reads the parts of a shelf url "lacego://warehouse/d/h/g/s[/u]": the warehouse is the district,
 * the area the house, the rack the group and the shelf the shelf segment.
 */
public class ShelfUri {
    private WarehouseItemUrl itemUrl;

    public ShelfUri(String uri) {
        itemUrl = new WarehouseItemUrl(uri);
    }

    public String getWarehouse() {
        return itemUrl.getDistrictPart();
    }

    public String getArea() {
        return itemUrl.getHousePart();
    }

    public String getRack() {
        return itemUrl.getGroupPart();
    }

    public String getShelf() {
        return itemUrl.getShelfPart();
    }
}
