/*
 * Task parameters produce results. TaskResult keeps the parameter, its error and whether it came
 * from the cache. TaskCache stores results by parameter, but only those that declare themselves
 * cacheable, and drops an entry when it is read after it stops being usable. BatchTaskParam runs
 * its child parameters in turn on the same environment and run context and collects their results
 * into a BatchTaskResult.
 */
package cz.aldetor.cpsk.lib.task;

import app.container.ApiDataOutput;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

import java.util.HashMap;

/**
 * Base classes of task parameters and results, the batch task and the result cache.
 */
public class TaskCommon {
	public static abstract class TaskParam extends ApiBase.ApiModel implements TaskRequest.ITaskParam {
	}

	/**
	 * Results are valid only when their error is OK. By default they are never cached and are
	 * always reusable, and subclasses override these defaults.
	 */
	public static abstract class TaskResult<P extends TaskRequest.ITaskParam> extends ApiBase.ApiModel implements TaskRequest.ITaskResult {
		private final P param;
		private final TaskErrors.TaskError error;
		private boolean fromCache;

		/**
		 * Every error class implements TaskError, so the error is kept under that type.
		 */
		public TaskResult(P param, TaskErrors.ITaskError error) {
			this.param = param;
			// A passed error that is not a TaskError fails here with a ClassCastException.
			this.error = (TaskErrors.TaskError) error;
		}

		@Override
		public P getParam() {
			return param;
		}

		@Override
		public TaskErrors.TaskError getError() {
			return error;
		}

		@Override
		public boolean isValidResult() {
			// Needs a non-null error. Success results pass ERR_OK, as BatchTaskParam does.
			return error.isOk();
		}

		@Override
		public boolean isCacheableResult() {
			// With this default, TaskCache.put keeps nothing for a result type unless the subclass
			// returns true.
			return false;
		}

		@Override
		public boolean canUseCachedResultNow() {
			return true;
		}

		@Override
		public boolean isFromCache() {
			return fromCache;
		}

		@Override
		public void setFromCache(boolean fromCache) {
			this.fromCache = fromCache;
		}
	}

	/**
	 * Results kept by parameter, so that the same request asked again within the result's own
	 * validity (canUseCachedResultNow) is answered without running it.
	 */
	public static class TaskCache {
		private final HashMap<TaskRequest.ITaskParam, cz.aldetor.cpsk.lib.task.TaskResult> results = new HashMap<>();

		/**
		 * A stored result that can no longer be used is removed on this read and reported as
		 * absent, so the caller runs the task again.
		 */
		public synchronized cz.aldetor.cpsk.lib.task.TaskResult get(TaskRequest.ITaskParam param) {
			final cz.aldetor.cpsk.lib.task.TaskResult result = results.get(param);
			if (result != null && !result.canUseCachedResultNow()) {
				results.remove(param);
				return null;
			}
			return result;
		}

		public synchronized void put(TaskRequest.ITaskParam param, cz.aldetor.cpsk.lib.task.TaskResult result) {
			// Non-cacheable results are ignored rather than stored, and an existing entry for the
			// same parameter is left as it was.
			if (result.isCacheableResult()) {
				results.put(param, result);
			}
		}

		public synchronized void clear() {
			results.clear();
		}
	}

	/**
	 * Runs several parameters one after another in one task; the result holds their results in
	 * the same order.
	 */
	public static class BatchTaskParam extends TaskParam {
		public static final ApiBase.ApiCreator<BatchTaskParam> CREATOR = new ApiBase.ApiCreator<BatchTaskParam>() {
			@Override
			public BatchTaskParam create(ApiDataIO.ApiDataReader reader) {
				// Reads a count and then that many named parameters. This is the layout save must
				// produce.
				final int size = reader.readInt();
				final ImmutableList.Builder<TaskRequest.ITaskParam> params = ImmutableList.builder();
				for (int i = 0; i < size; i++) {
					params.add(reader.<TaskRequest.ITaskParam>readParcelableWithName());
				}
				return new BatchTaskParam(params.build());
			}

			@Override
			public BatchTaskParam[] newArray(int size) {
				return new BatchTaskParam[size];
			}
		};

		private final ImmutableList<? extends TaskRequest.ITaskParam> params;

		public BatchTaskParam(ImmutableList<? extends TaskRequest.ITaskParam> params) {
			this.params = params;
		}

		public ImmutableList<? extends TaskRequest.ITaskParam> getParams() {
			return params;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeWithNames(params, flags);
		}

		@Override
		public String getSerialExecutionKey(TaskRequest.TaskPostBody context) {
			// A null key lets the batch run at once instead of queuing behind others.
			return null;
		}

		@Override
		public BatchTaskResult createResultUncached(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			final ImmutableList.Builder<cz.aldetor.cpsk.lib.task.TaskResult> results = ImmutableList.builder();
			for (TaskRequest.ITaskParam param : params) {
				// Cancellation is checked before each child runs, so a cancel takes effect between
				// children, not during one.
				if (requestContext.isCanceled()) {
					return null;
				}
				cz.aldetor.cpsk.lib.task.TaskResult result;
				try {
					result = param.createResultUncached(context, requestContext);
				} catch (TaskErrors.TaskException e) {
					// A child's TaskException becomes that child's error result and the batch goes
					// on. For example, with three children where the second throws, the results
					// are [r1, error2, r3] and the batch error is ERR_OK. Runtime exceptions are
					// not caught here and end the whole batch.
					result = param.createErrorResult(context, requestContext, e.getTaskError());
				}
				if (result == null) {
					// If any child returns null, the whole batch returns null and the earlier
					// results are dropped.
					return null;
				}
				results.add(result);
			}
			return new BatchTaskResult(this, TaskErrors.BaseError.ERR_OK, results.build());
		}

		@Override
		public BatchTaskResult createErrorResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error) {
			// An error for the batch as a whole carries no child results.
			return new BatchTaskResult(this, error, ImmutableList.<cz.aldetor.cpsk.lib.task.TaskResult>of());
		}
	}

	public static class BatchTaskResult extends TaskResult<BatchTaskParam> {
		public static final ApiBase.ApiCreator<BatchTaskResult> CREATOR = new ApiBase.ApiCreator<BatchTaskResult>() {
			@Override
			public BatchTaskResult create(ApiDataIO.ApiDataReader reader) {
				// Reads in the order save writes: the parameter, the named error, then the count
				// and the named child results.
				final BatchTaskParam param = reader.readObject(BatchTaskParam.CREATOR);
				final TaskErrors.TaskError error = reader.readParcelableWithName();
				final int size = reader.readInt();
				final ImmutableList.Builder<cz.aldetor.cpsk.lib.task.TaskResult> results = ImmutableList.builder();
				for (int i = 0; i < size; i++) {
					results.add(reader.<cz.aldetor.cpsk.lib.task.TaskResult>readParcelableWithName());
				}
				return new BatchTaskResult(param, error, results.build());
			}

			@Override
			public BatchTaskResult[] newArray(int size) {
				return new BatchTaskResult[size];
			}
		};

		private final ImmutableList<cz.aldetor.cpsk.lib.task.TaskResult> results;

		public BatchTaskResult(BatchTaskParam param, TaskErrors.ITaskError error, ImmutableList<cz.aldetor.cpsk.lib.task.TaskResult> results) {
			super(param, error);
			this.results = results;
		}

		public ImmutableList<cz.aldetor.cpsk.lib.task.TaskResult> getResults() {
			return results;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(getParam(), flags);
			out.writeWithName(getError(), flags);
			out.writeWithNames(results, flags);
		}
	}
}
