package com.elrinia.android.keepscn.system;

/**
 * Abstracts finding the app currently in the foreground and looking up an installed app's label by
 * its package name.
 */
public interface AppManager {

    /**
     * Resets previously detected foreground app.
     */
    public void reset();

    /**
     * Gets current foreground app package name (for example: com.android.chrome).
     * @return current foreground app package name
     */
    public String getForegroundAppPackageName();

    /**
     * Gets application value from installed application label according to specified appPackageName.
     * @param appPackageName package name of the app
     * @return application label
     */
    public String getAppName(String appPackageName);
}
