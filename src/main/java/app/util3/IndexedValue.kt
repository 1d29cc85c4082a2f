/*
 * Pairs a value with its integer position, keeping the type T covariant.
 */
package app.util3

data class IndexedValue<out T>(val index: Int, val value: T)
