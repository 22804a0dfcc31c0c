package com.galdafen.requality.api.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.ws.rs.core.Response;

/**
 * Error answer of the REST API: the HTTP status, and a body with a machine-readable error code and
 * a message.
 */
public class JsonError {
	/**
	 * Shared instance; its fields are final, so it cannot change.
	 */
	public static final JsonError INTERNAL_ERROR = new JsonError(Response.Status.INTERNAL_SERVER_ERROR, "internal_error", "Internal server error");

	private final Response.Status status;
	private final String error;
	private final String message;

	public JsonError(Response.Status status, String error, String message) {
		this.status = status;
		this.error = error;
		this.message = message;
	}

	/**
	 * Left out of the body: the status goes into the HTTP response, not the JSON.
	 */
	@JsonIgnore
	public Response.Status getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Exception that answers the request with this error.
	 */
	public JsonException exception() {
		return new JsonException(this);
	}

	@Override
	public String toString() {
		return "JsonError [" + status.getStatusCode() + " " + error + ": " + message + "]";
	}
}
