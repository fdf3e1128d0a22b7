// Stand-in for Flutter's embedding, which is not served here: only what MainActivity calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
	var flutterEngine: FlutterEngine? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Builds a bare engine; Flutter's would also start Dart.
		flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
	}

	open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
