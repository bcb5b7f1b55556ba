/*
 * Non-instantiable static factory that hides StandardApiImpl behind StandardApi.
 */
package com.velnenor.areffect;

import android.content.Context;

public class StandardApiFactory {

    private StandardApiFactory() {
    }

    public static StandardApi create(Context context) {
        return new StandardApiImpl(context);
    }

}
