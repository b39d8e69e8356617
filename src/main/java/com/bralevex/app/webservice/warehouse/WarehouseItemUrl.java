/*
 * Parses a warehouse item URL into per-level segments and a hierarchy level, then rebuilds a
 * compact id from them. The constructor splits the path after the fixed prefix, fills the level
 * fields according to the segment count, and derives itemType from how many segments are positive.
 * buildId then concatenates the filled levels down to that type.
 */
package com.bralevex.app.webservice.warehouse;

import android.text.TextUtils;

/**
 * WarehouseItemUrl
 */

public class WarehouseItemUrl {

    private String fullUrl;

    private WarehouseItemType itemType;

    private String districtPart;

    private String housePart;

    private String groupPart;

    private String shelfPart;

    private String unitPart;

    public WarehouseItemUrl(String url) {
        fullUrl = url;
        // An empty URL, or one without the prefix, leaves every part and itemType null.
        if (!TextUtils.isEmpty(url) && url.startsWith("lacego://warehouse/")) {
            String suffix = url.substring("lacego://warehouse/".length());
            String[] segments = suffix.split("/");
            // Cases fall through, so a path of n segments fills the first n levels from district
            // down; more than five segments fill none.
            switch (segments.length) {
                case 5:
                    unitPart = segments[4];
                case 4:
                    shelfPart = segments[3];
                case 3:
                    groupPart = segments[2];
                case 2:
                    housePart = segments[1];
                case 1:
                    districtPart = segments[0];
                    break;
                default:
                    break;
            }
            // the type is the number of non-zero segments
            int valuePartCount = 0;
            for (String segment : segments) {
                // Each segment must be a decimal integer, or Integer.valueOf throws
                // NumberFormatException; e.g. 3/7/0/0 has two positive segments, so itemType is
                // HOUSE.
                if (Integer.valueOf(segment) > 0) {
                    valuePartCount++;
                }
            }
            itemType = WarehouseItemType.valueOf(valuePartCount);
        }
    }

    public WarehouseItemType getItemType() {
        return itemType;
    }

    public String getDistrictPart() {
        return districtPart;
    }

    public String getHousePart() {
        return housePart;
    }

    public String getGroupPart() {
        return groupPart;
    }

    public String getShelfPart() {
        return shelfPart;
    }

    public String buildId() {
        StringBuilder builder = new StringBuilder();
        // falls through so the id is built from the district part down to the item's own level
        switch (itemType) {
            case UNIT:
                // Each insert goes to the front, so the finished id reads from district first,
                // with no separators between parts.
                builder.insert(0, unitPart);
            case SHELF:
                builder.insert(0, shelfPart);
            case GROUP:
                builder.insert(0, groupPart);
            case HOUSE:
                builder.insert(0, housePart);
            case DISTRICT:
                builder.insert(0, districtPart);
                break;
            default:
                break;
        }
        return builder.toString();
    }
}
