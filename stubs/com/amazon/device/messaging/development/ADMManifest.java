// Stand-in for ADM's manifest checker (not the real SDK): fails unless the app declares an ADMMessageReceiver subclass.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.device.messaging.ADMMessageReceiver;

public final class ADMManifest {
    private ADMManifest() {
    }

    public static void checkManifestAuthoredProperly(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("ADM: package " + context.getPackageName() + " not found", e);
        }
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (receiver == null || receiver.name == null) {
                    continue;
                }
                Class<?> cls;
                try {
                    cls = Class.forName(receiver.name, false, context.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
                if (ADMMessageReceiver.class.isAssignableFrom(cls)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("ADM: manifest declares no receiver extending "
                + ADMMessageReceiver.class.getName());
    }
}
