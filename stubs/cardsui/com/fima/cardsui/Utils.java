/*
 * Stand-in for CardsUI's com.fima.cardsui.Utils, which no registry here serves: the dp to pixel
 * conversion the app uses.
 */
package com.fima.cardsui;

import android.content.Context;
import android.util.TypedValue;

public class Utils {

    public static int convertDpToPixelInt(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
