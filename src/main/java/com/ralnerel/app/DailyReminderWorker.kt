/*
 * Posts one reminder notification each time the job runs, then reports success. doWork first
 * registers a high-importance channel. It then builds a tap action that relaunches MainActivity
 * with the opened_from_reminder extra and posts the notification on that channel under a fixed id.
 * MainActivity.scheduleDailyReminder enqueues this worker as daily periodic work, and
 * MainActivity's wasOpenedFromReminder call reads the extra back.
 */
package com.ralnerel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class DailyReminderWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        Log.d("DailyReminderWorker", "📅 Daily reminder worker triggered!")

        // The builder below posts on this same id, so the two must stay equal or the notification
        // targets a channel that was never created.
        val channelId = "daily_reminder_channel"
        val channelName = "Daily Reminder"

        // Create notification channel
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Daily video recording reminders"
            enableVibration(true)
        }

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every execution. Re-creating a channel with an existing id does not reset its
        // importance, so changes the user made to the channel are kept.
        notificationManager.createNotificationChannel(channel)

        // Create intent to open the app
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK drops any existing task of the app, so a tap starts a fresh
            // MainActivity whose intent carries the extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("opened_from_reminder", true)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs and
        // refreshes its extras, and FLAG_IMMUTABLE keeps the receiver from altering it.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build the reminder notification
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("🎥 Shoot your daily video!")
            .setContentText("Time to capture your daily video journal")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 500, 250, 500))
            .setContentIntent(pendingIntent)
            .build()

        // A fixed id means each run replaces a previous reminder that is still showing, instead of
        // stacking a second one.
        val notificationId = 1001

        // Show notification
        val compatManager = NotificationManagerCompat.from(applicationContext)
        compatManager.notify(notificationId, notification)

        Log.d("DailyReminderWorker", "✅ Daily reminder notification shown")
        // No path returns failure or retry, so WorkManager treats every run as done and waits for
        // the next period.
        return Result.success()
    }
}
