package com.oblaza.phoenixdartHK.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host set-up: lets the framework's own TabHost run. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
