package com.galdafen.requality.api.models;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Thrown by a resource to answer with a JsonError: the response carries the error's status and the
 * error as JSON body.
 */
public class JsonException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	private final JsonError error;

	public JsonException(JsonError error) {
		// The runtime sends this built response in place of the resource's result: the error's
		// status with the error itself as JSON body.
		super(error.getMessage(), Response.status(error.getStatus()).entity(error).type(MediaType.APPLICATION_JSON_TYPE).build());
		this.error = error;
	}

	public JsonError getError() {
		return error;
	}
}
