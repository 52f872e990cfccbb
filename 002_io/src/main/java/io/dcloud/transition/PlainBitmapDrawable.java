/*
 * A final BitmapDrawable subclass that adds nothing beyond passing the resources and bitmap to the
 * parent constructor.
 */
package io.dcloud.transition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class PlainBitmapDrawable extends BitmapDrawable {
    public PlainBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
