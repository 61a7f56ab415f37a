package com.milavia.lrshop.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, registered in robolectric.properties: Robolectric's default TabHost, TabSpec,
 * TabActivity and ActivityGroup shadows create no child activity, so these empty shadows let the
 * real TabHost -> LocalActivityManager code run, as on a device.
 */
public final class RealTabShadows {
    private RealTabShadows() {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /** getParent() returns the real mParent that LocalActivityManager passed to Activity.attach(). */
    @Implements(Activity.class)
    public static class RealParentActivity extends ShadowActivity {
        @RealObject private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParentActivity {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {}

    /** SDK 34+: launching an activity asks the SDK sandbox, which Robolectric cannot answer. */
    @Implements(value = SdkSandboxActivityAuthority.class, minSdk = 34, isInAndroidSdk = false)
    public static class NoSdkSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
