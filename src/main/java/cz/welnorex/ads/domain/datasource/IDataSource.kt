/*
 * Generic suspending data source whose execute takes optional params, defaulting to null, and
 * returns T.
 */
package cz.welnorex.ads.domain.datasource

abstract class IDataSource<PARAMS, T> {

    abstract suspend fun execute(params: PARAMS? = null): T
}
