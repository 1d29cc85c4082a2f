/*
 * Base for suspend use cases taking optional params, returning a Result.
 */
package cz.welnorex.ads.domain.usecase

import cz.welnorex.ads.domain.entity.Result

abstract class IUseCase<in PARAMS, T> {
    abstract suspend fun execute(params: PARAMS? = null): Result<T>
}
