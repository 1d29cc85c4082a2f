package cz.aldetor.cpsk.lib.task;

import android.widget.Toast;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

/**
 * Errors that a task result carries. ERR_OK marks a valid result.
 */
public class TaskErrors {
	public interface ITaskError extends ApiBase.IApiParcelable {
		int getId();

		boolean isOk();

		CharSequence getMsg(TaskRequest.TaskPostBody context);

		void showToast(TaskRequest.TaskPostBody context);
	}

	/**
	 * Every error class implements this; results hand their error out under this type.
	 */
	public interface TaskError extends ITaskError {
	}

	/**
	 * Base of the errors: an error is OK only when its id is 0 (BaseError.ERR_OK).
	 */
	public static abstract class TaskErrorBase extends ApiBase.ApiParcelable implements TaskError {
		@Override
		public boolean isOk() {
			return getId() == BaseError.OK;
		}

		@Override
		public void showToast(TaskRequest.TaskPostBody context) {
			Toast.makeText(context.getContext(), getMsg(context), Toast.LENGTH_LONG).show();
		}

		/**
		 * The exception that ends a task with this error.
		 */
		public TaskException createExc(TaskRequest.TaskPostBody context) {
			return new TaskException(this);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || o.getClass() != getClass()) {
				return false;
			}
			return getId() == ((TaskErrorBase) o).getId();
		}

		@Override
		public int hashCode() {
			return getId();
		}
	}

	/**
	 * The common errors, identified by a code from 0 (OK) to -6; saved as that one code.
	 */
	public static class BaseError extends TaskErrorBase {
		static final int OK = 0;

		public static final BaseError ERR_OK = new BaseError(OK, 0);
		public static final BaseError ERR_UNKNOWN_ERROR = new BaseError(-1, R.string.err_unknown_error);
		public static final BaseError ERR_SERVER_ERROR = new BaseError(-2, R.string.err_server_error);
		public static final BaseError ERR_CONNECTION_ERROR_COMMUNICATION = new BaseError(-3, R.string.err_connection_error_communication);
		public static final BaseError ERR_CONNECTION_ERROR_UNEXPECTED_RES = new BaseError(-4, R.string.err_connection_error_unexpected_res);
		public static final BaseError ERR_FILE_ERROR = new BaseError(-5, R.string.err_file_error);
		public static final BaseError ERR_TOO_MUCH_SUGS = new BaseError(-6, R.string.err_too_much_sugs);

		public static final ApiCreator CREATOR = new TicketErrorTypeFactory(27);

		private final int id;
		private final int resId;

		private BaseError(int id, int resId) {
			this.id = id;
			this.resId = resId;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public CharSequence getMsg(TaskRequest.TaskPostBody context) {
			return resId == 0 ? "" : context.getContext().getString(resId);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(id);
		}
	}

	/**
	 * An error that carries only its message.
	 */
	public static class SimpleError extends TaskErrorBase {
		public static final ApiCreator CREATOR = new TicketErrorTypeFactory(29);

		private final String msg;

		public SimpleError(String msg) {
			this.msg = msg;
		}

		public SimpleError(ParcelReader reader) {
			this.msg = reader.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(msg);
		}

		@Override
		public int getId() {
			return BaseError.ERR_UNKNOWN_ERROR.getId();
		}

		@Override
		public CharSequence getMsg(TaskRequest.TaskPostBody context) {
			return msg;
		}
	}

	/**
	 * An error with the code and message that a server sent.
	 */
	public static class ErrCodeMsgError extends TaskErrorBase {
		public static final ApiCreator CREATOR = new TicketErrorTypeFactory(28);

		private final int errCode;
		private final String msg;

		public ErrCodeMsgError(int errCode, String msg) {
			this.errCode = errCode;
			this.msg = msg;
		}

		public ErrCodeMsgError(ParcelReader reader) {
			this.errCode = reader.readInt();
			this.msg = reader.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(errCode);
			out.write(msg);
		}

		@Override
		public int getId() {
			return errCode;
		}

		@Override
		public CharSequence getMsg(TaskRequest.TaskPostBody context) {
			return msg;
		}
	}

	/**
	 * Thrown inside a task to end it with the given error as its result.
	 */
	public static class TaskException extends Exception {
		private final TaskError taskError;

		public TaskException(TaskError taskError) {
			super(String.valueOf(taskError));
			this.taskError = taskError;
		}

		public TaskError getTaskError() {
			return taskError;
		}
	}
}
