package com.oblaza.phoenixdartHK.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host set-up: lets the framework's own ActivityGroup run its LocalActivityManager. */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupReal extends ShadowActivity {
}
