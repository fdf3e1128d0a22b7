package b4

object a_2 {
	/** The exception's stack trace, as the details of a Flutter error. */
	fun b(e: Throwable): String = e.stackTraceToString()
}
