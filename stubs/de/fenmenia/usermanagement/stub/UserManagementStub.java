/*
 * Stand-in for the remote user-management service (stubs/), which cannot be had here. It serves the
 * three JAX-RS interfaces of de.fenmenia.usermanagement.service with RESTEasy in Jetty, computing
 * every answer from StubData and the request. Start it alone with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=de.fenmenia.usermanagement.stub.UserManagementStub [-Dstub.port=8081]
 */
package de.fenmenia.usermanagement.stub;

import de.fenmenia.auditing.Principal;
import de.fenmenia.auditing.PrincipalGroup;
import de.fenmenia.auditing.PrincipalRole;
import de.fenmenia.usermanagement.dto.Application;
import de.fenmenia.usermanagement.dto.ApplicationPreferences;
import de.fenmenia.usermanagement.dto.Person;
import de.fenmenia.usermanagement.dto.User;
import de.fenmenia.usermanagement.dto.builder.ApplicationBuilder;
import de.fenmenia.usermanagement.dto.builder.ApplicationPreferencesBuilder;
import de.fenmenia.usermanagement.dto.builder.UserBuilder;
import de.fenmenia.usermanagement.service.AuthenticationService;
import de.fenmenia.usermanagement.service.PreferencesService;
import de.fenmenia.usermanagement.service.PrincipalService;
import de.fenmenia.usermanagement.stub.StubData.Account;
import de.fenmenia.usermanagement.stub.StubData.StubApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotAuthorizedException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;

public class UserManagementStub {

  public static void main(String[] args) throws Exception {
    Server stub = start(Integer.getInteger("stub.port", 8081));
    System.out.println("user-management stand-in: " + baseUrl(stub));
  }

  public static String baseUrl(Server server) {
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** Starts the stand-in on localhost; port 0 takes a free one. */
  public static Server start(int port) throws Exception {
    StubData data = StubData.load();
    ResteasyDeployment deployment = new ResteasyDeployment();
    deployment.getResources().addAll(List.of(new Authentication(data), new Principals(data),
        new Preferences(data)));
    deployment.start();
    ServletContextHandler context = new ServletContextHandler();
    context.setAttribute(ResteasyDeployment.class.getName(), deployment);
    String serviceAccount = "Basic " + Base64.getEncoder().encodeToString(
        (data.serviceUser + ":" + data.servicePassword).getBytes(StandardCharsets.UTF_8));
    Filter basicAuthentication = (request, response, chain) -> {
      if (serviceAccount.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
        chain.doFilter(request, response);
      } else {
        ((HttpServletResponse) response).sendError(401);
      }
    };
    context.addFilter(new FilterHolder(basicAuthentication), "/*",
        EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(HttpServletDispatcher.class, "/*");
    Server server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(context);
    server.start();
    return server;
  }

  static User user(Account account, String authorizationKey) {
    return new UserBuilder().withId(account.id).withUserName(account.userName)
        .withFullName(account.fullName).withClientId(account.clientId)
        .withLanguageCode(account.languageCode).withRoles(new HashSet<>(account.roles))
        .withGroups(new HashSet<>(account.groups)).withAuthorizationKey(authorizationKey).build();
  }

  static Application application(StubApplication application, Boolean authorized) {
    return new ApplicationBuilder().withId(application.id).withName(application.name)
        .withApplicationType(application.applicationType).withBaseUrl(application.baseUrl)
        .withIconName(application.iconName).withRoles(new HashSet<>(application.roles))
        .withAuthorized(authorized).build();
  }

  public static class Authentication implements AuthenticationService {
    private final StubData data;
    /** The account that each issued key was issued to, by key and application id. */
    private final Map<String, Account> issuedKeys = new ConcurrentHashMap<>();

    Authentication(StubData data) {
      this.data = data;
    }

    @Override
    public User authenticateUser(String username, String queryPassword, String headerPassword,
        long applicationId, long clientId, boolean generateAuthKey) {
      Account account = data.account(username);
      if (!account.password.equals(queryPassword) && !account.password.equals(headerPassword)) {
        throw new NotAuthorizedException("Basic");
      }
      String key = null;
      if (generateAuthKey) {
        key = UUID.randomUUID().toString();
        issuedKeys.put(key + "@" + applicationId, account);
      }
      return user(account, key);
    }

    @Override
    public User validateRemeberMeKey(String key, Long applicationId) {
      Account account = issuedKeys.get(key + "@" + applicationId);
      if (account == null) {
        throw new NotAuthorizedException("Basic");
      }
      return user(account, null);
    }
  }

  public static class Principals implements PrincipalService {
    private final StubData data;

    Principals(StubData data) {
      this.data = data;
    }

    @Override
    public Person findPersonByPrincipalId(long principalId) {
      return data.account(principalId).person;
    }

    @Override
    public void updatePersonOfPrincipal(long principalId, Person person) {
      if (person == null) {
        throw new BadRequestException("no person");
      }
      data.account(principalId).person = person;
    }

    @Override
    public Principal findPrincipalById(long principalId) {
      Account account = data.account(principalId);
      Principal principal = new Principal(account.userName);
      principal.setId(account.id);
      principal.setFullname(account.fullName);
      principal.setClientId(account.clientId);
      principal.setLanguageCode(account.languageCode);
      account.roles.forEach(
          role -> principal.addRole(new PrincipalRole(role.getId(), role.getName())));
      account.groups.forEach(
          group -> principal.addGroup(new PrincipalGroup(group.getId(), group.getName())));
      return principal;
    }

    @Override
    public boolean isPasswordChangePermitted(long principalId) {
      return data.account(principalId).passwordChangePermitted;
    }

    @Override
    public void changePasswordOfPrincipal(long principalId, String oldPassword,
        String newPassword) {
      Account account = data.account(principalId);
      if (!account.passwordChangePermitted || !account.password.equals(oldPassword)) {
        throw new BadRequestException("password change refused");
      }
      account.password = newPassword;
    }

    @Override
    public List<Application> findAuthorizedApplication(long principalId) {
      Account account = data.account(principalId);
      return data.applications.stream().filter(account::sharesRoleWith)
          .map(application -> application(application, true)).collect(Collectors.toList());
    }

    @Override
    public List<Application> findApplication(Long principalId, String applicationType) {
      Account account = principalId == null ? null : data.account(principalId);
      Stream<StubApplication> applications = data.applications.stream()
          .filter(application -> applicationType == null
              || applicationType.equals(application.applicationType));
      return applications.map(application -> application(application,
          account == null ? null : account.sharesRoleWith(application)))
          .collect(Collectors.toList());
    }
  }

  public static class Preferences implements PreferencesService {
    private final StubData data;
    /** The key/value map of each principal id and application id. */
    private final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();

    Preferences(StubData data) {
      this.data = data;
    }

    @Override
    public ApplicationPreferences findApplicationPreferences(long principalId, long applicationId) {
      return new ApplicationPreferencesBuilder().withApplicationId(applicationId)
          .withKeyValues(new HashMap<>(
              preferences.getOrDefault(principalId + "/" + applicationId, Map.of())))
          .build();
    }

    @Override
    public void updateApplicationPreferences(long principalId,
        ApplicationPreferences applicationPreferences) {
      data.account(principalId); // an unknown principal is refused with 404
      preferences.computeIfAbsent(principalId + "/" + applicationPreferences.getApplicationId(),
          key -> new ConcurrentHashMap<>()).putAll(applicationPreferences.getKeyValues());
    }
  }
}
