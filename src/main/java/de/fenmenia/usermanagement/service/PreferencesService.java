/*
 * Declares the JAX-RS contract of the remote preferences resource, which
 * AsynchronousPreferencesService uses as an HTTP proxy to read and update one application's
 * key-value preferences per principal.
 */
package de.fenmenia.usermanagement.service;

import de.fenmenia.usermanagement.dto.ApplicationPreferences;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.providers.jaxb.Wrapped;

@Path("/preferences")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface PreferencesService {

  // GET /preferences/{principalId}/{applicationId}; AsynchronousPreferencesService treats a null
  // result as no stored preferences.
  @GET
  @Path("/{principalId}/{applicationId}")
  @Wrapped(element = "ApplicationPreferences")
  public ApplicationPreferences findApplicationPreferences(@NotNull @PathParam("principalId") long principalId,
                                                    @NotNull @PathParam("applicationId") long applicationId);

  // POST /preferences/{principalId}; the application id travels in the body, not in the path.
  @POST
  @Path("/{principalId}")
  @Wrapped(element = "ApplicationPreferences")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public void updateApplicationPreferences(@NotNull @PathParam("principalId") long principalId,
                                   @NotNull ApplicationPreferences applicationPreferences);
}
