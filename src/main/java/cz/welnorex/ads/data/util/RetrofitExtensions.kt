package cz.welnorex.ads.data.util

/**
 * Function to execute a network request. However it catches the error from executing the request
 * and if the request was not successful just returns null.
 */
suspend fun <T> safeApiCallToObject(apiCall: suspend () -> T): T? {
    return try {
        apiCall()
    } catch (e: Throwable) {
        // Cancellation is caught too, so a cancelled call returns null instead of rethrowing.
        null
    }
}
