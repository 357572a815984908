/*
 * Checks the client side alone: one factory with Basic credentials yields proxies of three
 * services, and every call goes to the UserManagementStub that HostTestSupport starts; no host is
 * started. Writes are read back through the same proxy, and error answers are checked by exception
 * type.
 */
package de.fenmenia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenmenia.example.HostTestSupport;
import de.fenmenia.usermanagement.dto.Application;
import de.fenmenia.usermanagement.dto.builder.ApplicationPreferencesBuilder;
import de.fenmenia.usermanagement.dto.builder.PersonBuilder;
import de.fenmenia.usermanagement.service.AuthenticationService;
import de.fenmenia.usermanagement.service.PreferencesService;
import de.fenmenia.usermanagement.service.PrincipalService;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;

import org.junit.jupiter.api.Test;

/**
 * The remote-service-client job: proxies built as UserManagementClientSecurityConfiguration builds
 * them, against the stand-in of the user-management service.
 */
class ClientFactoryTest extends HostTestSupport {

  @Test
  void proxiesCarryCallsAndErrorsOfTheRemoteServices() throws Exception {
    ClientFactory factory = new HttpClientFactoryBuilder(new URL(stubUrl))
        .withCredentials("webservice", "webservice-secret").build();
    PrincipalService principals = factory.buildServiceProxy(PrincipalService.class);
    // Updates the person of principal 2 first, so the following read shows the update reached the
    // stub.
    principals.updatePersonOfPrincipal(2,
        new PersonBuilder().withFirstName("Robert").withEmail("robert@example.org").build());
    assertEquals("robert@example.org", principals.findPersonByPrincipalId(2).getEmail());
    assertEquals("bob", principals.findPrincipalById(2).getName());
    // Principal 2 and type WEBPAGE give exactly one authorized application in the stub's data.
    List<Application> applications = principals.findApplication(2L, "WEBPAGE");
    assertEquals(1, applications.size());
    assertEquals("Example", applications.get(0).getName());
    assertTrue(applications.get(0).getAuthorized());
    // Principal 1 may change its password and principal 2 may not, so both boolean answers are
    // covered.
    assertTrue(principals.isPasswordChangePermitted(1));
    assertFalse(principals.isPasswordChangePermitted(2));

    PreferencesService preferences = factory.buildServiceProxy(PreferencesService.class);
    // Preferences of principal 1 for application 7 are written and read back with the same ids;
    // Map equality compares entries, not map types.
    preferences.updateApplicationPreferences(1, new ApplicationPreferencesBuilder()
        .withApplicationId(7L).withKeyValues(Map.of("theme", "dark")).build());
    assertEquals(Map.of("theme", "dark"),
        preferences.findApplicationPreferences(1, 7).getKeyValues());

    AuthenticationService authentication = factory.buildServiceProxy(AuthenticationService.class);
    // An unknown user and a wrong password fail differently: the first comes back as a 404, the
    // second as a 401.
    assertThrows(NotFoundException.class,
        () -> authentication.authenticateUser("nobody", "secret", null, 7, 1, false));
    assertThrows(NotAuthorizedException.class,
        () -> authentication.authenticateUser("alice", "wrong", null, 7, 1, false));
  }
}
