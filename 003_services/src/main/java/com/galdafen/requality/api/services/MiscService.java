/*
 * Answers GET /misc/ping with the JSON string pong and echoes the body of POST /misc/ping back.
 */
package com.galdafen.requality.api.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.galdafen.requality.api.BaseService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("/misc")
public class MiscService extends BaseService {

    @Path("/ping")
    @GET
    public JsonNode ping() {
        return new TextNode("pong");
    }

    @Path("/ping")
    @POST
    public JsonNode ping(JsonNode x) {
        // Returns the parsed request body unchanged.
        return x;
    }

}
