/*
 * Sealed outcome type: Success wraps the data, and Error holds an optional exception that defaults
 * to null.
 */
package cz.welnorex.ads.domain.entity

sealed class Result<T> {
    data class Success<T> (val data:T):Result<T>()
    data class Error<T> (val exception: Exception? = null):Result<T>()
}
