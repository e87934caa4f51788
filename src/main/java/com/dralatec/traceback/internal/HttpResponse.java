/*
 * Holds one HTTP response. The constructor wraps the status code and message into a Status, and
 * the getters hand back the body and that Status as they were given, since there are no setters.
 */
package com.dralatec.traceback.internal;

/**
 * Holds an HTTP response: its body, and its status code and message.
 */
public final class HttpResponse {
	public static final class Status {
		public Status(int code, String message) {
			this.code = code;
			this.message = message;
		}

		private int code;
		private String message;

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	private String body;
	private Status status;

	/**
	 * Nothing is checked, so the body or the message may be null.
	 */
	public HttpResponse(String body, int code, String message) {
		this.body = body;
		this.status = new Status(code, message);
	}

	public String getBody() {
		return body;
	}

	public Status getStatus() {
		return status;
	}
}
