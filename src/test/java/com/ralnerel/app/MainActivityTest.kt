/*
 * Exercises MainActivity's method channels under Robolectric: each check sends through call as the
 * Dart side would and compares the [kind, value] answer. A fresh test WorkManager and a new
 * activity are made before every test. The reminder test goes furthest: it schedules through the
 * channel, runs the work with the test driver, reads the posted notification, then launches a
 * second activity from that notification's intent.
 */
package com.ralnerel.app

import android.app.Notification
import android.app.NotificationManager

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper

import java.io.File
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	private lateinit var activity: MainActivity

	@Before
	fun start() {
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
		activity = launch()
	}

	@Test
	fun buildConfigComesFromTheManifest() {
		// versionCode is expected as a Long, 1L, because map equality compares the boxed values
		// and Integer 1 does not equal Long 1.
		val config = mapOf("applicationId" to "com.ralnerel.app", "versionName" to "1.0.0", "versionCode" to 1L, "debug" to false)
		assertEquals(listOf("success", config), activity.call(activity.buildConfigChannel, "getBuildConfig"))
	}

	@Test
	fun huaweiIsToldByManufacturerBrandOrHardware() {
		// Robolectric's default Build fields match none of the checks, so the channel answers
		// false first.
		assertEquals(listOf("success", false), activity.call(activity.deviceInfoChannel, "isHuaweiDevice"))
		ShadowBuild.setManufacturer("HUAWEI")
		assertTrue(MainActivity.isHuaweiDevice())
		// Each reset makes the next assertion hinge on one field alone.
		ShadowBuild.reset()
		ShadowBuild.setBrand("Honor")
		assertTrue(MainActivity.isHuaweiDevice())
		ShadowBuild.reset()
		ShadowBuild.setHardware("Kirin980")
		assertTrue(MainActivity.isHuaweiDevice())
	}

	@Test
	fun exportTrimsOneClip() {
		val output = File.createTempFile("export", ".mp4").apply { deleteOnExit() }.path
		val arguments = mapOf("videos" to listOf(File(javaClass.getResource("/clip.mp4")!!.toURI()).path),
			"outputPath" to output, "onlyOriginal" to true, "useHuaweiCompatible" to false, "maxDurationMs" to 500)
		assertEquals(listOf("success", output), activity.call(activity.videoProcessorChannel, "exportVideos", arguments))
		// The movie's duration, from the mvhd box: timescale, then duration
		val mp4 = File(output).readBytes()
		// In the box, the type is followed by version and flags, then creation and modification
		// times, four bytes each. For a version-0 box, the 8 bytes at type + 16 are therefore
		// timescale and duration.
		val mvhd = ByteBuffer.wrap(mp4, String(mp4, Charsets.ISO_8859_1).indexOf("mvhd") + 16, 8)
		// let reads the timescale before the duration is read; a timescale of 1000 and a duration
		// of 500 give 0.5 s, within the 0.05 tolerance.
		assertEquals(0.5, mvhd.int.let { timescale -> mvhd.int / timescale.toDouble() }, 0.05)
	}

	@Test
	fun missingInputAnswersAnErrorThroughTheListener() {
		val export = mapOf("videos" to listOf("/missing.mp4"), "outputPath" to "/tmp/out.mp4", "onlyOriginal" to true)
		val reencode = mapOf("inputPath" to "/missing.mp4", "outputPath" to "/tmp/out.mp4")
		val notFound = listOf("error", "ERROR_CODE_IO_FILE_NOT_FOUND")
		// take(2) keeps the kind and the code and leaves the message out.
		assertEquals(notFound, activity.call(activity.videoProcessorChannel, "exportVideos", export).take(2))
		assertEquals(notFound, activity.call(activity.reencoderChannel, "reencodeVideo", reencode).take(2))
	}

	@Test
	fun reminderIsScheduledOncePostedAndOpensTheApp() {
		val now = Calendar.getInstance()
		fun scheduleIn(hours: Int): WorkInfo {
			// % 24 keeps the hour valid: at 22:10, scheduleIn(2) asks for 0:10, which has already
			// passed today, so the reminder lands tomorrow, still about two hours ahead.
			val arguments = mapOf("hour" to (now.get(Calendar.HOUR_OF_DAY) + hours) % 24, "minute" to now.get(Calendar.MINUTE))
			assertEquals(listOf("success", null), activity.call(activity.dailyReminderChannel, "scheduleDailyReminder", arguments))
			val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("daily_reminder_work").get().single()
			// Seconds are zeroed, so the delay falls short of whole hours by up to a minute
			assertTrue(work.initialDelayMillis in TimeUnit.HOURS.toMillis(hours.toLong()) - 120_000..TimeUnit.HOURS.toMillis(hours.toLong()))
			return work
		}
		scheduleIn(2)
		// An hour already passed today goes to tomorrow, and the second call keeps one work
		val work = scheduleIn(23)
		assertEquals(TimeUnit.DAYS.toMillis(1), work.periodicityInfo!!.repeatIntervalMillis)

		// Marks the initial delay as met, so the test WorkManager runs the worker now.
		WorkManagerTestInitHelper.getTestDriver(activity)!!.setInitialDelayMet(work.id)
		val manager = activity.getSystemService(NotificationManager::class.java)!!
		val notification = shadowOf(manager).getNotification(1001)
		assertEquals("daily_reminder_channel", notification.channelId)
		assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("daily_reminder_channel").importance)
		assertEquals("🎥 Shoot your daily video!", notification.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("Time to capture your daily video journal", notification.extras.getString(Notification.EXTRA_TEXT))
		// Periodic work returns to ENQUEUED after a run instead of finishing.
		assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfoById(work.id).get()!!.state)

		assertEquals(listOf("success", false), activity.call(activity.dailyReminderChannel, "wasOpenedFromReminder"))
		// The Intent saved in the notification's PendingIntent stands for the user's tap, and the
		// activity it starts must report true.
		val tapped = launch(shadowOf(notification.contentIntent).savedIntent)
		assertEquals(listOf("success", true), tapped.call(tapped.dailyReminderChannel, "wasOpenedFromReminder"))
	}

	@Test
	fun unknownMethodsAreNotImplemented() {
		for (channel in listOf(activity.videoProcessorChannel, activity.reencoderChannel, activity.dailyReminderChannel,
				activity.deviceInfoChannel, activity.buildConfigChannel)) {
			assertEquals(listOf("notImplemented"), activity.call(channel, "unknown"))
		}
	}
}
