/*
 * Three outcomes a service call can report: success, unavailable, or error.
 */
package analytics.events;

public enum ServiceStatus {
    OPERATION_SUCCESS,
    SERVICE_NOT_AVAILABLE,
    SERVICE_ERROR
}
