/*
 * Exposes a JAX-RS GET endpoint at /htest/say that reads query parameter x and returns a greeting
 * string in a 200 response, keeping no state between requests.
 */
package com.evvalio.bpms.server.ws.demo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/htest")
public class HelloRest {

    @GET
    @Path("/say")
    @Operation(description = "Put operation with form parameter",
            summary = "Update an existing new item",
            responses = {
                    @ApiResponse(responseCode = "200",
                            content = @Content(schema = @Schema(implementation = String.class))
                    )}
    )
    public Response sayHello(@QueryParam("x") String name) {
        // A request without x leaves name null, and string concatenation turns that into the body
        // "hello, null"; with x=Ann the body is "hello, Ann".
        return Response.ok().entity("hello, " + name).build();
    }

}
