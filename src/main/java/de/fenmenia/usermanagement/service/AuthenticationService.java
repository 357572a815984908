package de.fenmenia.usermanagement.service;

import de.fenmenia.usermanagement.dto.User;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Remote service to authenticate users of an application.
 * 
 */
@Path("/authenticate")
public interface AuthenticationService {

  /**
   * Request to authenticate a user to an application. <br/>
   * password could be sent in request parameter or request header or both. <br/>
   * If generateAuthKey = true, a key for a "Remember Me"-Mechanism is requested
   * for that user.
   * 
   * @param username
   * @param queryPassword
   * @param headerPassword
   * @param applicationId
   * @param clientId
   * @param generateAuthKey
   * @return the authenticated user
   */
  @GET
  @Path("/user/{username}")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public User authenticateUser(@NotNull @PathParam("username") String username,
                                              @QueryParam("password") String queryPassword,
                                              @HeaderParam("password") String headerPassword,
                                              @NotNull @QueryParam("applicationId") long applicationId,
                                              @NotNull @QueryParam("clientId") long clientId,
                                              @QueryParam("generateAuthKey") @DefaultValue("false") boolean generateAuthKey)
      throws NotAuthorizedException, NotFoundException;

  
  /**
   * Authenticates a user without credentials on a website with a remembermekey cookie
   */
  @GET
  @Path("/validate")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public User validateRemeberMeKey(@NotNull @QueryParam("key") String key, 
      @NotNull @QueryParam("applicationId") Long applicationId)
      throws NotAuthorizedException;
}
