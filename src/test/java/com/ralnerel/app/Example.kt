/*
 * Drives MainActivity from the JVM as the Dart side would. launch builds the activity through
 * Robolectric. call sends a MethodCall through the engine's messenger and pumps the main looper
 * until a Result callback records the answer. The run test takes its channel, method and JSON
 * arguments from system properties and prints that answer.
 */
package com.ralnerel.app

import android.content.Intent

import androidx.work.testing.WorkManagerTestInitHelper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.time.Instant
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Plays the Dart side: launches MainActivity, sends the call given by -Dchannel, -Dmethod and -Dargs (JSON), prints the answer. */
@RunWith(RobolectricTestRunner::class)
class Example {
	@Test
	fun run() {
		// Stands for the device's start-up, which initialises WorkManager
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
		// With no -Dargs the call carries null; otherwise the JSON is turned into maps and lists,
		// because MethodCall.argument reads only a Map.
		val args = System.getProperty("args")?.let { plain(JSONObject(it)) }
		println(launch().call(System.getProperty("channel"), System.getProperty("method"), args))
	}

	/**
	 * Converts recursively, so {"a":[1,null]} becomes mapOf("a" to listOf(1, null)), with
	 * JSONObject.NULL becoming a real null.
	 */
	private fun plain(json: Any?): Any? = when (json) {
		is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
		is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
		JSONObject.NULL -> null
		else -> json
	}
}

fun launch(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Sends a call as the Dart side does; the answer is [success, value], [error, code, message] or [notImplemented]. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): List<Any?> {
	var answer: List<Any?>? = null
	flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
		override fun success(result: Any?) { answer = listOf("success", result) }
		override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = listOf("error", errorCode, errorMessage) }
		override fun notImplemented() { answer = listOf("notImplemented") }
	})
	// media3 answers on the main looper, and its delayed steps need Robolectric's clock moved on
	val end = Instant.now().plusSeconds(60)
	// Each pass moves the looper clock on by 10 ms, but the limit is wall time, so a call that
	// never answers gives [no answer] after about 60 s.
	while (answer == null && Instant.now().isBefore(end)) {
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
	}
	return answer ?: listOf("no answer")
}
