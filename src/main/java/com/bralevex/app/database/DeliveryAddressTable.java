/*
 * Supplies the content URI and table-creation SQL for stored delivery addresses. The local _id
 * autoincrements, while the separate id column holds whatever integer the caller inserts.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class DeliveryAddressTable {

    public final static Uri DELIVERY_ADDRESS_URI = Uri.parse("content://com.bralevex.app.provider.user_data/delivery_address");

    public static String createDeliveryAddressTableSql() {
        return "CREATE TABLE delivery_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "name TEXT, " +
                "zipCode TEXT, " +
                "phone TEXT, " +
                "address TEXT, " +
                "company TEXT)";
    }
}
