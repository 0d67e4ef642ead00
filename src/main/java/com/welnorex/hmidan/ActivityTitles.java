/*
 * Turns a screen index into the label shown for that screen by asking the package manager for the
 * activity's label, with the app's own label whenever the lookup can't be made.
 */
package com.welnorex.hmidan;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen at index in activity_000_classes. An index outside the array, -1
     * included, or a screen without a label gives the app's label.
     */
    static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index >= 0 && index < classNames.length) {
            try {
                // Entries in activity_000_classes are relative to the package, so the package name
                // and a dot are put in front to form the full class name of the component.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);

                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // A class name that matches no activity in the manifest ends up here and falls
                // through to the app label below.
                e.printStackTrace();
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
