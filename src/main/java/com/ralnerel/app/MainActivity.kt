/*
 * Hosts the Flutter UI and answers its platform calls on five method channels: video export and
 * re-encoding with Media3 Transformer, daily reminder scheduling through WorkManager, a
 * device-maker check and build metadata. configureFlutterEngine must run before Dart can call any
 * of them. It routes each call name to a method here and answers unknown names with
 * notImplemented. The two video methods only start a Transformer and pass the channel result to
 * TransformerListener with the output path, sending no success reply themselves.
 * scheduleDailyReminder enqueues DailyReminderWorker, whose notification tap relaunches this
 * activity with the extra that wasOpenedFromReminder reads.
 */
package com.ralnerel.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.google.common.collect.ImmutableList

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Calendar
import java.util.concurrent.TimeUnit

import listener.TransformerListener

class MainActivity : FlutterActivity() {
	/**
	 * Holds the Transformer of the latest exportVideos call only; reencodeVideo builds its own
	 * local instance and leaves this field untouched.
	 */
	var transformer: Transformer? = null

	val videoProcessorChannel = "com.ralnerel.app/video_processor"
	val dailyReminderChannel = "daily_reminder"
	val buildConfigChannel = "com.ralnerel.app/build_config"
	val deviceInfoChannel = "com.ralnerel.app/device_info"
	val reencoderChannel = "com.ralnerel.app/reencoder"
	val dailyReminderWorkName = "daily_reminder_work"

	companion object {
		/**
		 * Detect if running on Huawei/HiSilicon device based on manufacturer, brand and hardware
		 */
		fun isHuaweiDevice(): Boolean {
			// Lowercasing makes the matches case-insensitive. Any one of the six substring checks
			// is enough; for example, a hardware string of kirin970 matches through kirin.
			val manufacturer = Build.MANUFACTURER.lowercase()
			val brand = Build.BRAND.lowercase()
			val hardware = Build.HARDWARE.lowercase()

			return manufacturer.contains("huawei") ||
					manufacturer.contains("honor") ||
					brand.contains("huawei") ||
					brand.contains("honor") ||
					hardware.contains("hi") ||
					hardware.contains("kirin")
		}
	}

	override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
		super.configureFlutterEngine(flutterEngine)
		val messenger = flutterEngine.dartExecutor.binaryMessenger

		MethodChannel(messenger, videoProcessorChannel).setMethodCallHandler { call, result ->
			if (call.method == "exportVideos") {
				// The !! arguments throw if Dart omits videos or outputPath. Both flags count as
				// false when absent or null, and a null maxDurationMs means no clipping.
				exportVideos(
					this,
					call.argument<List<String>>("videos")!!,
					call.argument<String>("outputPath")!!,
					call.argument<String>("overlayPath"),
					call.argument<Boolean>("onlyOriginal") == true,
					call.argument<Boolean>("useHuaweiCompatible") == true,
					// Dart sends an Int or a Long, depending on the value
					call.argument<Number>("maxDurationMs")?.toLong(),
					result
				)
			} else {
				result.notImplemented()
			}
		}

		MethodChannel(messenger, reencoderChannel).setMethodCallHandler { call, result ->
			if (call.method == "reencodeVideo") {
				reencodeVideo(call.argument<String>("inputPath")!!, call.argument<String>("outputPath")!!, result)
			} else {
				result.notImplemented()
			}
		}

		MethodChannel(messenger, dailyReminderChannel).setMethodCallHandler { call, result ->
			when (call.method) {
				"scheduleDailyReminder" -> {
					// Both hour and minute are required; a missing one throws before the null
					// reply is sent.
					scheduleDailyReminder(call.argument<Int>("hour")!!, call.argument<Int>("minute")!!)
					result.success(null)
				}
				// Set by the reminder notification's tap, see DailyReminderWorker
				"wasOpenedFromReminder" -> result.success(intent.getBooleanExtra("opened_from_reminder", false))
				else -> result.notImplemented()
			}
		}

		MethodChannel(messenger, deviceInfoChannel).setMethodCallHandler { call, result ->
			if (call.method == "isHuaweiDevice") result.success(isHuaweiDevice()) else result.notImplemented()
		}

		MethodChannel(messenger, buildConfigChannel).setMethodCallHandler { call, result ->
			if (call.method == "getBuildConfig") {
				// versionCode goes through PackageInfoCompat, so it is a Long on every API level.
				// debug reflects the FLAG_DEBUGGABLE bit of the installed app.
				val packageInfo = packageManager.getPackageInfo(packageName, 0)
				result.success(mapOf(
					"applicationId" to packageName,
					"versionName" to packageInfo.versionName,
					"versionCode" to PackageInfoCompat.getLongVersionCode(packageInfo),
					"debug" to (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
				))
			} else {
				result.notImplemented()
			}
		}
	}

	fun exportVideos(
		context: Context,
		videos: List<String>,
		outputPath: String,
		overlayPath: String?,
		onlyOriginal: Boolean,
		useHuaweiCompatible: Boolean,
		maxDurationMs: Long?,
		result: MethodChannel.Result
	) {
		val sequences = mutableListOf<EditedMediaItemSequence>()

		// Build list of video items
		val items = videos.map { file ->
			val builder = MediaItem.Builder().apply {
				setUri(Uri.parse("file://$file"))
			}
			// Each clip is cut separately to its first maxDurationMs, so three clips with 5000
			// give at most 15 s of video.
			if (maxDurationMs != null) {
				builder.setClippingConfiguration(
					MediaItem.ClippingConfiguration.Builder()
						.setStartPositionMs(0)
						.setEndPositionMs(maxDurationMs)
						.build()
				)
			}
			val mediaItem = builder.build()

			// When an overlay will be added, the clips' own audio is dropped so only the overlay
			// sequence supplies sound. With onlyOriginal set, the overlay is ignored and clip
			// audio stays.
			EditedMediaItem.Builder(mediaItem)
				.setRemoveAudio(!onlyOriginal && overlayPath != null)
				.build()
		}

		// Create the video sequence
		sequences.add(EditedMediaItemSequence.Builder(items).build())

		// Add overlay if available
		if (!onlyOriginal && overlayPath != null) {
			val overlayMediaItem = MediaItem.fromUri(Uri.parse("file://$overlayPath"))

			val overlayItem = EditedMediaItem.Builder(overlayMediaItem).build()
			// Looping repeats the single overlay item for as long as the non-looping clip sequence
			// runs, so a short overlay covers the whole export.
			sequences.add(EditedMediaItemSequence.Builder(ImmutableList.of(overlayItem)).setIsLooping(true).build())
		}

		// Create composition
		val composition = Composition.Builder(sequences).build()

		// Build transformer
		val builder = Transformer.Builder(context)
			.addListener(TransformerListener(result, outputPath))
		// Both paths request H.264 video and AAC audio
		if (useHuaweiCompatible) {
			builder.setVideoMimeType(MimeTypes.VIDEO_H264)
				.setAudioMimeType(MimeTypes.AUDIO_AAC)
		} else {
			builder.setVideoMimeType(MimeTypes.VIDEO_H264)
				.setAudioMimeType(MimeTypes.AUDIO_AAC)
		}
		transformer = builder.build()
		// Returns as soon as the export starts and sends no reply itself; the result object was
		// handed to TransformerListener above.
		transformer!!.start(composition, outputPath)
	}

	/**
	 * Re-encode video with specific settings for Huawei device compatibility
	 */
	fun reencodeVideo(inputPath: String, outputPath: String, result: MethodChannel.Result) {
		// The catch covers only setup and start, so failures during the asynchronous export are
		// not thrown here.
		try {
			// Create media item from input
			val mediaItem = MediaItem.fromUri(Uri.parse("file://$inputPath"))

			// The output frame is 640x360 and the input is scaled to fit inside it, keeping its
			// aspect ratio. For example, 1920x1080 becomes exactly 640x360, while a 1080x1920 clip
			// ends up about 203 px wide.
			val presentation = Presentation.createForWidthAndHeight(640, 360, Presentation.LAYOUT_SCALE_TO_FIT)

			// Create edited media item with specific Huawei-compatible settings
			val editedMediaItem = EditedMediaItem.Builder(mediaItem)
				.setEffects(Effects(emptyList(), listOf(presentation)))
				.build()

			// Create composition
			val sequence = EditedMediaItemSequence.Builder(listOf(editedMediaItem)).build()
			val composition = Composition.Builder(listOf(sequence)).build()

			// Build transformer with Huawei-compatible settings
			val transformer = Transformer.Builder(applicationContext)
				.setVideoMimeType(MimeTypes.VIDEO_H264)
				.setAudioMimeType(MimeTypes.AUDIO_AAC)
				// Add listener to track completion
				.addListener(TransformerListener(result, outputPath))
				.build()

			// Start re-encoding
			Log.d("VideoReencoder", "🔄 Starting re-encoding: $inputPath -> $outputPath")
			Log.d("VideoReencoder", "   Using Huawei-compatible settings (640x360 resolution)")
			transformer.start(composition, outputPath)

		} catch (e: Exception) {
			Log.e("VideoReencoder", "❌ Re-encoding exception: ${e.message}", e)
			// An exception while building or starting is answered as REENCODE_EXCEPTION, with the
			// message and the stack trace as details.
			result.error("REENCODE_EXCEPTION", e.message, e.stackTraceToString())
		}
	}

	fun scheduleDailyReminder(hour: Int, minute: Int) {
		// padStart affects only the log, so hour 9 and minute 5 log as 9:05.
		Log.d("DailyReminder", "📅 Scheduling daily reminder for $hour:${minute.toString().padStart(2, '0')}")

		val currentTime = Calendar.getInstance()
		val scheduledTime = Calendar.getInstance().apply {
			set(Calendar.HOUR_OF_DAY, hour)
			set(Calendar.MINUTE, minute)
			set(Calendar.SECOND, 0)
			set(Calendar.MILLISECOND, 0)

			// If time has already passed today, schedule for tomorrow
			if (before(currentTime)) {
				// The comparison is to the current instant. A target in the current minute whose
				// seconds have already passed also moves to tomorrow, and DAY_OF_MONTH rolls over
				// month and year ends.
				add(Calendar.DAY_OF_MONTH, 1)
			}
		}

		// Example: at 20:30 with hour 9 and minute 0, the target is 09:00 tomorrow and the delay
		// is 12.5 h, or 45,000,000 ms.
		val delayMs = scheduledTime.timeInMillis - currentTime.timeInMillis

		// The initial delay places only the first run. After that WorkManager runs the work once
		// per one-day interval, not at an exact clock time.
		val workRequest = PeriodicWorkRequestBuilder<DailyReminderWorker>(
			1, TimeUnit.DAYS
		).setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
			.build()

		// UPDATE keeps one work item under this name and replaces its schedule with the new
		// request, so calling again with a new time does not add a second reminder.
		WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
			dailyReminderWorkName,
			ExistingPeriodicWorkPolicy.UPDATE,
			workRequest
		)

		Log.d("DailyReminder", "✅ Daily reminder scheduled successfully for ${scheduledTime.time}")
	}
}
