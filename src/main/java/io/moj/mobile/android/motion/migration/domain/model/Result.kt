package io.moj.mobile.android.motion.migration.domain.model

/**
 * The outcome of a repository call: a value, or an error of type E.
 */
sealed class Result<out T, out E> {

    data class Success<out T>(val value: T) : Result<T, Nothing>()

    data class Failure<out E>(val error: E) : Result<Nothing, E>()

    /** Runs block with the value when this is a success. */
    inline fun success(block: (T) -> Unit): Result<T, E> {
        if (this is Success) block(value)
        return this
    }

    /** Runs block with the error when this is a failure. */
    inline fun failure(block: (E) -> Unit): Result<T, E> {
        if (this is Failure) block(error)
        return this
    }

    companion object {
        fun <T> success(value: T): Result<T, Nothing> = Success(value)

        fun <E> failure(error: E): Result<Nothing, E> = Failure(error)
    }
}
