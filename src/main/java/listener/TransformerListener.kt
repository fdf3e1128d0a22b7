/*
 * Turns media3 Transformer's completion callbacks into the answer of one Flutter
 * MethodChannel.Result, so the export's outcome reaches the Dart caller.
 */
package listener

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import io.flutter.plugin.common.MethodChannel

/**
 * Hands the end of an export to the Flutter result: the output path on success, the error otherwise.
 */
class TransformerListener(
	private val result: MethodChannel.Result,
	private val outputPath: String
) : Transformer.Listener {
	override fun onCompleted(composition: Composition, exportResult: ExportResult) {
		result.success(outputPath)
	}

	override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
		// The code is the exception's error-code name, such as the ERROR_CODE_IO_FILE_NOT_FOUND
		// the tests check, and the whole stack trace travels as the error details.
		result.error(exportException.errorCodeName, exportException.message, exportException.stackTraceToString())
	}
}
