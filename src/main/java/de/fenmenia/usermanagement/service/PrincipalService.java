package de.fenmenia.usermanagement.service;

import de.fenmenia.auditing.Principal;
import de.fenmenia.usermanagement.dto.Application;
import de.fenmenia.usermanagement.dto.Person;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.providers.jaxb.Wrapped;

/**
 * All principal related services can be served in this facade.
 * 
 * 
 */
@Path("/principal")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface PrincipalService {

  /**
   * Find person by associated principal id.
   * 
   * @param principalId
   * @return
   * @throws NotFoundException
   *           if there is no person associated to given principal id.
   */
  @GET
  @Path("/person/{principalId}")
  Person findPersonByPrincipalId(@NotNull @PathParam("principalId") long principalId)
      throws NotFoundException, BadRequestException;

  /**
   * Update given person by the principal she owns.
   * 
   * @param principalId
   *          ID which principal wants to update his/her person.
   * @param person
   *          new data for that person
   * @throws NotFoundException
   *           if there is no principal associated to given principal id or no person associated to
   *           that principal.
   * @throws BadRequestException
   *           if any argument is invalid.
   */
  @PUT
  @Path("person/{principalId}")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  void updatePersonOfPrincipal(@NotNull @PathParam("principalId") long principalId,
                                    @NotNull Person person) throws NotFoundException,
      BadRequestException;

  // Resolved under the interface path, so the full path is /principal/principal/{principalId}.
  @GET
  @Path("/principal/{principalId}")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  Principal findPrincipalById(@NotNull @PathParam("principalId") long principalId)
      throws NotFoundException;

  // Returned as plain text, so the boolean goes over the wire as the text true or false.
  @GET
  @Path("/principal/{principalId}/changePasswordPermitted")
  @Produces(MediaType.TEXT_PLAIN)
  boolean isPasswordChangePermitted(@NotNull @PathParam("principalId") long principalId);

  // Both the old and new passwords travel as HTTP headers, not in the query or the body.
  @PUT
  @Path("/principal/{principalId}/changePassword")
  void changePasswordOfPrincipal(@NotNull @PathParam("principalId") long principalId,
                                 @HeaderParam("oldpassword") String oldPassword,
                                 @HeaderParam("newpassword") String newPassword);

  /**
   * find all authorized applications for an authorized principal.
   * 
   * @param principalId
   * @return
   */
  @GET
  @Path("/{principalId}/applications")
  @Wrapped(element = "Applications")
  List<Application> findAuthorizedApplication(@NotNull @PathParam("principalId") long principalId);

  // Both query parameters are optional. principalId is a Long, so it is null when absent. The path
  // is /principal/applications, unlike the per-principal /principal/{principalId}/applications.
  @GET
  @Path("/applications")
  @Wrapped(element = "Applications")
  List<Application> findApplication(@QueryParam("principalId") Long principalId,
      @QueryParam("applicationType") String applicationType);

}
