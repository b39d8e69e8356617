/*
 * Request body holding a list of long ids; @Keep stops shrinking from renaming its field.
 */
package com.bralevex.app.webservice.cart;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class CartDeleteBody {
    public List<Long> items;
}
