package com.oblaza.phoenixdartHK.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host set-up: lets the framework's own TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
