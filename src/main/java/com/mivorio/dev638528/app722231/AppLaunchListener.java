/*
 * Implements a() of b by passing the package name to a.a(String, String), then sending an
 * app_launch event with the same package_name parameter.
 */
package com.mivorio.dev638528.app722231;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {

    @Override
    public void a() {
        a.a("package_name", "com.mivorio.dev638528.app722231");
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev638528.app722231");
        a.a("app_launch", parameters);
    }
}
