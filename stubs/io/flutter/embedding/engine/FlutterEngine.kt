// Stand-in for Flutter's embedding, which is not served here: only what MainActivity calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's FlutterEngine requires a Context; this takes none.
 */
class FlutterEngine {
	val dartExecutor = DartExecutor()

	class DartExecutor {
		val binaryMessenger = BinaryMessenger()
	}
}
