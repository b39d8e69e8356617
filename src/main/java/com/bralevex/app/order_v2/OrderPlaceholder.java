/*
 * Declares an empty public class with no members of its own.
 */
package com.bralevex.app.order_v2;

public class OrderPlaceholder {
}
