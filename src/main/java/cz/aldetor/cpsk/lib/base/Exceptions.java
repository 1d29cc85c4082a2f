package cz.aldetor.cpsk.lib.base;

/**
 * Exceptions of the app's own framework.
 */
public class Exceptions {
	/**
	 * Thrown where a branch or method is not implemented for the given case.
	 */
	public static class NotImplementedException extends RuntimeException {
		public NotImplementedException() {
			super();
		}

		public NotImplementedException(String message) {
			super(message);
		}
	}
}
