package com.oblaza.phoenixdartHK.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host set-up: lets the framework's own TabActivity run, so its tabs start their activities. */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivity {
}
