package com.galdafen.requality.api;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base of the REST resources. Every resource answers in JSON; the annotation is inherited by the
 * subclasses, and a method's own annotation takes precedence.
 */
@Produces(MediaType.APPLICATION_JSON)
public abstract class BaseService {
}
