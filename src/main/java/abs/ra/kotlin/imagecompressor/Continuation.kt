/*
 * Splits each coroutine Result into two callbacks, so subclasses implement resume and
 * resumeWithException instead of resumeWith.
 */
package abs.ra.kotlin.imagecompressor

abstract class Continuation<T> : kotlin.coroutines.Continuation<T> {
    abstract fun resume(value: T)
    abstract fun resumeWithException(exception: Throwable)

    override fun resumeWith(result: Result<T>) {
        val exception = result.exceptionOrNull()
        // A null exception means success, so getOrThrow returns the value without throwing.
        if (exception == null) {
            resume(result.getOrThrow())
        } else {
            resumeWithException(exception)
        }
    }
}
