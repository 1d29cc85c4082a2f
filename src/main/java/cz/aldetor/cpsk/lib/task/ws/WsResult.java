/*
 * Marker type for web-service task results; it adds no members.
 */
package cz.aldetor.cpsk.lib.task.ws;

import cz.aldetor.cpsk.lib.task.TaskResult;

public interface WsResult extends TaskResult {
}
