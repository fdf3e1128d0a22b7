// Stand-in for Flutter's embedding, which is not served here: only what MainActivity calls, and
// BinaryMessenger.send for the Dart side's calls.
package io.flutter.plugin.common

class BinaryMessenger {
	val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

	/** Hands a call from the Dart side to the handler registered on the channel. */
	fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
		// Flutter's messenger passes encoded bytes; here the call and result go straight to the
		// handler.
		handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
	}
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
	fun interface MethodCallHandler {
		fun onMethodCall(call: MethodCall, result: Result)
	}

	interface Result {
		fun success(result: Any?)
		fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
		fun notImplemented()
	}

	fun setMethodCallHandler(handler: MethodCallHandler) {
		messenger.handlers[name] = handler
	}
}

class MethodCall(val method: String, val arguments: Any?) {
	@Suppress("UNCHECKED_CAST")
	fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}
