package com.quaroren.ffmonitor

import android.content.Context

/**
 * Which alert categories this phone posts, kept across restarts. A category never set is enabled.
 */
internal class NotificationPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("ff_monitor_notifications", Context.MODE_PRIVATE)

    fun enabled(category: MonitorNotificationCategory): Boolean = preferences.getBoolean(category.name, true)

    fun set(category: MonitorNotificationCategory, on: Boolean) {
        preferences.edit().putBoolean(category.name, on).apply()
    }
}
