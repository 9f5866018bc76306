/*
 * Reports which app is in the foreground and looks up app labels for an AppManager caller. On
 * Lollipop and later it scans the last ten seconds of usage events and caches the newest
 * foreground package in a field, so the last known package is returned until reset() clears it. On
 * older releases it asks ActivityManager for the top running task and does not touch the cache.
 */
package com.elrinia.android.keepscn.system;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.elrinia.android.keepscn.util.KeepScnUtils;

import java.util.List;

public class AppManagerImpl implements AppManager {
    private final Context context;
    private final ActivityManager activityManager;

    /**
     * Cached result from the usage-events path; null until an event is found or after reset().
     */
    private String foregroundAppPackageName;

    public AppManagerImpl(Context context) {
        this.context = context;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        this.foregroundAppPackageName = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("NewApi")
    public String getForegroundAppPackageName() {
        String appPackageName;
        if (isLollipopOrGreater()) {
            long end = System.currentTimeMillis();
            long begin = end - 1000 * 10; // last 10 sec

            UsageStatsManager usageStatsManager = getUsageStatsManager();
            UsageEvents events = usageStatsManager.queryEvents(begin, end);
            UsageEvents.Event lastForeground = null;
            if (events != null) {
                while (events.hasNextEvent()) {
                    // A fresh object is needed each time because lastForeground keeps a reference;
                    // reusing one Event would overwrite the kept event with each later one read.
                    UsageEvents.Event event = new UsageEvents.Event(); // creates a new event object on each iteration
                    events.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        // Keeps the newest move-to-foreground event, e.g. A at 3 s and B at 7 s
                        // gives B; on equal timestamps the strict comparison keeps the one read
                        // first.
                        if (lastForeground == null || event.getTimeStamp() > lastForeground.getTimeStamp()) {
                            lastForeground = event;
                        }
                    }
                }
            }
            // With no foreground event in the window the cached package stays, so an app that has
            // stayed in front longer than ten seconds is still reported.
            if (lastForeground != null) {
                this.foregroundAppPackageName = lastForeground.getPackageName();
            }
            appPackageName = this.foregroundAppPackageName;
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
            // Null is returned when no task is reported.
            if (taskInfos != null && !taskInfos.isEmpty()) {
                appPackageName = taskInfos.get(0).topActivity.getPackageName();
            } else {
                appPackageName = null;
            }
        }
        return appPackageName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAppName(String appPackageName) {
        return KeepScnUtils.getAppName(this.context, appPackageName);
    }

    private boolean isLollipopOrGreater() {
        return Build.VERSION.SDK_INT >= (Build.VERSION_CODES.LOLLIPOP);
    }

    private UsageStatsManager getUsageStatsManager() {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }
}
