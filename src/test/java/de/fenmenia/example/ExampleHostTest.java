/*
 * Runs the library's jobs through real HTTP: each test starts an example host, optionally with
 * system properties or extra configurations, then sends raw requests and reads the status, headers
 * and the catch-all servlet's body, which names the authenticated user. Valid keys come from
 * issueKey, so no login page is ever visited. Two tests take beans from the host's root context
 * and call them directly. Tests that set no client type see the web-page behaviour.
 */
package de.fenmenia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.fenmenia.auditing.Principal;
import de.fenmenia.usermanagement.security.FenmeniaAuthenticationProvider;
import de.fenmenia.usermanagement.security.SecurityConfigurationEnhancement;
import de.fenmenia.usermanagement.security.SystemUserAuthentication;
import de.fenmenia.usermanagement.security.UserLoginHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.NotFoundException;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.header.writers.StaticHeadersWriter;

/** The jobs of the library, run through the example host against the stand-in. */
class ExampleHostTest extends HostTestSupport {

  private static String encode(String url) {
    return URLEncoder.encode(url, StandardCharsets.UTF_8);
  }

  /**
   * Returns a whole header line that send appends unchanged; the credentials are the Base64 of
   * user, colon and password.
   */
  private static String basic(String user, String password) {
    return "Authorization: Basic " + java.util.Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void webPageRedirectsToLoginAndOpensWithAnIssuedKey() throws Exception {
    Server host = host();
    int port = port(host);
    String login = stubUrl + "/ui/login?redirectUrl=";
    // Without a key the page redirects to the login page, whose redirectUrl is the full request
    // URL with its query, followed by applicationId 7.
    assertEquals(login + encode("http://localhost:" + port + "/page?x=1") + "&applicationId=7",
        header(get(port, "/page?x=1"), "Location"));

    // A valid key in the query gives a redirect to /page/ with x=1 kept and authKey dropped, plus
    // a new session cookie.
    String answer = get(port, "/page?authKey=" + issueKey(host) + "&x=1");
    assertEquals("http://localhost:" + port + "/page/?x=1", header(answer, "Location"));
    // Keeps the name=value part of Set-Cookie and drops attributes such as the path.
    String session = header(answer, "Set-Cookie").split(";")[0];
    // The cookie alone now authenticates, so the key's user was kept in the session.
    assertEquals("alice", body(get(port, "/page/?x=1", "Cookie: " + session)));

    // An unknown key leads back to the login page, with the rejected key still in redirectUrl.
    assertEquals(
        login + encode("http://localhost:" + port + "/page?authKey=bogus") + "&applicationId=7",
        header(get(port, "/page?authKey=bogus"), "Location"));
  }

  @Test
  void webPagesKeepTheSessionOutOfUrlsAndRefuseAPostWithoutCsrfToken() throws Exception {
    Server host = host();
    int port = port(host);
    serve(host, "/link", new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws IOException {
        response.getWriter().print(response.encodeURL("/page"));
      }
    });
    assertEquals("/page", body(get(port, "/link", "authKey: " + issueKey(host))));

    String answer = get(port, "/page?authKey=" + issueKey(host));
    String session = "Cookie: " + header(answer, "Set-Cookie").split(";")[0];
    // The session is authenticated, yet a POST without a CSRF token is refused with 403.
    assertEquals(403, status(send(port, "POST", "/page/", session, "Content-Length: 0")));
  }

  @Test
  void anExceptionOfTheApplicationIsNotTakenForAnInvalidKey() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    HttpServlet missing = new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        calls.incrementAndGet();
        throw new NotFoundException();
      }
    };
    // Each pass replaces the previous host; both client types must answer 500 and run the servlet
    // once, so an application's NotFoundException is not taken for a rejected key.
    for (String clientType : List.of("WEBPAGE", "WEBSERVICE")) {
      Server host = host("security.client.type=" + clientType);
      serve(host, "/missing", missing);
      assertEquals(500, status(get(port(host), "/missing", "authKey: " + issueKey(host))));
    }
    assertEquals(2, calls.get());
  }

  @Test
  void webServiceTakesBasicCredentialsOrAnAuthKeyHeader() throws Exception {
    // For the web-service type, valid Basic credentials or an authKey header authenticate, and
    // every failing case, no credentials included, answers 401 instead of redirecting.
    Server host = host("security.client.type=WEBSERVICE");
    int port = port(host);
    assertEquals("alice", body(get(port, "/", basic("alice", "alice-secret"))));
    assertEquals(401, status(get(port, "/", basic("alice", "wrong"))));
    assertEquals(401, status(get(port, "/", basic("nobody", "secret"))));
    assertEquals(401, status(get(port, "/")));
    assertEquals("alice", body(get(port, "/", "authKey: " + issueKey(host))));
    assertEquals(401, status(get(port, "/", "authKey: bogus")));
  }

  @Test
  void logoutUrlLeadsBackThroughTheLogoutPage() throws Exception {
    // The logout URL points at the stub's logout page, with the encoded return URL and
    // applicationId 7.
    UserLoginHandler handler = context(host()).getBean(UserLoginHandler.class);
    assertEquals(stubUrl + "/ui/logout?redirectUrl=" + encode("http://localhost/page?x=1")
        + "&applicationId=7", handler.createLogoutUrl("http://localhost/page?x=1"));
  }

  @Test
  void providerGrantsRoleIdsAndAddsASystemUserToAnExistingAuthentication() throws Exception {
    FenmeniaAuthenticationProvider provider =
        context(host()).getBean(FenmeniaAuthenticationProvider.class);
    // The stub's user holds roles 10 and 11, granted as ROLE_10 and ROLE_11.
    Authentication alice =
        provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-secret"));
    assertEquals("alice", alice.getName());
    assertEquals(Set.of("ROLE_10", "ROLE_11"),
        AuthorityUtils.authorityListToSet(alice.getAuthorities()));
    assertThrows(UsernameNotFoundException.class,
        () -> provider.authenticate(new UsernamePasswordAuthenticationToken("nobody", "secret")));
    assertThrows(BadCredentialsException.class,
        () -> provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "wrong")));

    Principal bob = new Principal("bob");
    // With an authentication already in the thread's context, authenticating again keeps the
    // existing principal and records the newly authenticated name as the system user.
    SecurityContextHolder.getContext().setAuthentication(new PreAuthenticatedAuthenticationToken(
        bob, null, AuthorityUtils.createAuthorityList("ROLE_11")));
    try {
      SystemUserAuthentication system = (SystemUserAuthentication) provider
          .authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-secret"));
      assertSame(bob, system.getPrincipal());
      assertEquals("alice", system.getSystemUser());
    } finally {
      // SecurityContextHolder is bound to the thread, so clearing it keeps this authentication out
      // of later tests on the same thread.
      SecurityContextHolder.clearContext();
    }
  }

  @Configuration
  static class Enhancement {
    /**
     * A lambda serves as the enhancement; passed as an extra configuration, it adds a fixed
     * X-Enhanced header to every answer.
     */
    @Bean
    SecurityConfigurationEnhancement headerEnhancement() {
      return http -> http.headers().addHeaderWriter(new StaticHeadersWriter("X-Enhanced", "yes"));
    }
  }

  @Test
  void switchesTurnSecurityOffRequireHttpsAndApplyEnhancements() throws Exception {
    // With the authentication service switched off, the page answers 200 without a login.
    int port = port(host("security.authenticationservice.enable=false"));
    assertEquals(200, status(get(port, "/page")));

    port = port(host("security.channel.secure=true"));
    // Spring Security's default port mapping pairs 8080 with 8443, so the Host header fixes the
    // port that the HTTPS redirect is computed from.
    assertEquals("https://localhost:8443/page",
        header(get(port, "/page", "Host: localhost:8080"), "Location"));

    port = port(host(List.of(Enhancement.class)));
    assertEquals("yes", header(get(port, "/page"), "X-Enhanced"));
  }
}
