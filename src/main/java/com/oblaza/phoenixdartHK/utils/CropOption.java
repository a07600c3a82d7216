/*
 * Mutable holder grouping a display title, a drawable icon and an Intent.
 */
package com.oblaza.phoenixdartHK.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
