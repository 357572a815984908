/*
 * Owns the servers of a test class: one UserManagementStub for all of its tests and one example
 * host per test, replaced by each host call and stopped after each test. The helpers speak
 * HTTP/1.0 over a raw socket and cut the answer apart as text, so redirects are seen as they come.
 */
package de.fenmenia.example;

import de.fenmenia.example.ExampleHost.ExampleConfiguration;
import de.fenmenia.usermanagement.service.AuthenticationService;
import de.fenmenia.usermanagement.stub.UserManagementStub;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Runs the stand-in and an example host on free ports, and speaks HTTP to the host without
 * following redirects.
 */
public abstract class HostTestSupport {

  private static Server stub;
  protected static String stubUrl;
  private final List<String> properties = new ArrayList<>();
  private Server host;

  @BeforeAll
  static void startStub() throws Exception {
    stub = UserManagementStub.start(0);
    stubUrl = UserManagementStub.baseUrl(stub);
    // Publishes the free port under stub.port, the name ExampleHost.main also reads; stopStub
    // removes it again.
    System.setProperty("stub.port", String.valueOf(port(stub)));
  }

  @AfterAll
  static void stopStub() throws Exception {
    stub.stop();
    System.clearProperty("stub.port");
  }

  /** Starts a host after the running one stops, with each "key=value" as a system property. */
  protected Server host(List<Class<?>> extraConfigurations, String... keyValues) throws Exception {
    // Only one host runs at a time, and its properties are cleared before the new ones are set.
    stopHost();
    for (String keyValue : keyValues) {
      // Each string must contain '='; limit 2 keeps later '=' signs in the value, so a=b=c sets a
      // to b=c.
      String[] parts = keyValue.split("=", 2);
      // Set before the host starts, so its context sees them; Spring ranks system properties above
      // those from example.properties.
      System.setProperty(parts[0], parts[1]);
      properties.add(parts[0]);
    }
    List<Class<?>> configurations = new ArrayList<>(extraConfigurations);
    // ExampleConfiguration is registered after the extra classes.
    configurations.add(ExampleConfiguration.class);
    host = ExampleHost.start(0, configurations.toArray(new Class<?>[0]));
    return host;
  }

  protected Server host(String... keyValues) throws Exception {
    return host(List.of(), keyValues);
  }

  @AfterEach
  void stopHost() throws Exception {
    if (host != null) {
      host.stop();
      host = null;
    }
    // Removes only the keys this test set, so stub.port stays until stopStub.
    properties.forEach(System::clearProperty);
    properties.clear();
  }

  protected static int port(Server server) {
    // The connector's local port is the one actually bound, which matters when start was given
    // port 0.
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  protected static WebApplicationContext context(Server host) {
    // ContextLoaderListener stored the root context in the servlet context, and this reads it from
    // there; it throws if there is none.
    return WebApplicationContextUtils.getRequiredWebApplicationContext(
        ((ServletContextHandler) host.getHandler()).getServletContext());
  }

  /** A key that the stand-in issues for alice in application 7. */
  protected static String issueKey(Server host) {
    // Calls the bean named delegatedAuthenticationService with generateAuthKey true for
    // application 7 and client 1, and returns the key it issued.
    return context(host).getBean("delegatedAuthenticationService", AuthenticationService.class)
        .authenticateUser("alice", "alice-secret", null, 7, 1, true).getAuthorizationKey();
  }

  /** Adds a servlet for this path to the running host. */
  protected static void serve(Server host, String path, HttpServlet servlet) {
    ((ServletContextHandler) host.getHandler()).addServlet(new ServletHolder(servlet), path);
  }

  protected static String get(int port, String target, String... headers) throws IOException {
    return send(port, "GET", target, headers);
  }

  /** Sends one request (Host: localhost:port unless a Host header is given); returns the answer. */
  protected static String send(int port, String method, String target, String... headers)
      throws IOException {
    // HTTP/1.0 makes the server close the connection after one answer, which lets readAllBytes
    // return.
    StringBuilder request = new StringBuilder(method + " " + target + " HTTP/1.0\r\n");
    // Adds a Host header only if the caller gave none, as the HTTPS redirect test does.
    if (Arrays.stream(headers).noneMatch(header -> header.startsWith("Host:"))) {
      request.append("Host: localhost:").append(port).append("\r\n");
    }
    for (String header : headers) {
      request.append(header).append("\r\n");
    }
    try (Socket socket = new Socket("localhost", port)) {
      socket.getOutputStream()
          .write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  protected static int status(String answer) {
    // The code sits at fixed offsets of the status line: HTTP/1.1 403 Forbidden gives 403 from
    // characters 9 to 11.
    return Integer.parseInt(answer.substring(9, 12));
  }

  protected static String header(String answer, String name) {
    // Searches only the header block before the first blank line and matches names
    // case-insensitively; the first match wins, and null means the header is absent.
    for (String line : answer.substring(0, answer.indexOf("\r\n\r\n")).split("\r\n")) {
      if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
        // Cuts off the name and colon: Location: /x gives /x after trimming.
        return line.substring(name.length() + 1).trim();
      }
    }
    return null;
  }

  protected static String body(String answer) {
    // Everything after the blank line, skipping its four characters CR LF CR LF.
    return answer.substring(answer.indexOf("\r\n\r\n") + 4);
  }
}
