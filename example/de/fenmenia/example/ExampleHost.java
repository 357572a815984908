/*
 * Example host (example/): does the part of the host web application that loads
 * UserManagementClientSecurityConfiguration, and no more. Its main starts the stand-in of the
 * user-management service (stubs/) and then the host; it is the project's start.
 */
package de.fenmenia.example;

import de.fenmenia.auditing.Principal;
import de.fenmenia.usermanagement.stub.UserManagementStub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class ExampleHost {

  /**
   * Starts UserManagementStub before the host, each on the port named by a system property;
   * Integer.getInteger falls back to 8081 or 8080 when the property is absent or not a number.
   */
  public static void main(String[] args) throws Exception {
    Server stub = UserManagementStub.start(Integer.getInteger("stub.port", 8081));
    Server host = start(Integer.getInteger("example.port", 8080), ExampleConfiguration.class);
    System.out.println("user-management stand-in: " + UserManagementStub.baseUrl(stub));
    System.out.println("example host: " + host.getURI());
  }

  /** Starts the host on localhost with these configuration classes; port 0 takes a free one. */
  public static Server start(int port, Class<?>... configurations) throws Exception {
    // The context is only registered here, not refreshed; ContextLoaderListener refreshes it when
    // server.start() starts the servlet context, so beans exist only after start.
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.register(configurations);
    // SESSIONS gives the handler session support, which the session cookie read in ExampleHostTest
    // depends on.
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.addEventListener(new ContextLoaderListener(context));
    // DelegatingFilterProxy looks up the bean springSecurityFilterChain in the root web
    // application context, so the registered configurations must define it; it is mapped to every
    // path for plain request dispatches and runs before the servlet.
    handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")),
        "/*", EnumSet.of(DispatcherType.REQUEST));
    // Catch-all servlet whose body is the current principal's name, or empty when no one is
    // authenticated; the tests read who was authenticated from it.
    handler.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws IOException {
        Principal principal = Principal.getCurrentPrincipal();
        response.getWriter().print(principal == null ? "" : principal.getName());
      }
    }), "/*");
    // Binds to the name localhost only; with port 0 the actual port is read back from the
    // connector, as HostTestSupport.port does.
    Server server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(handler);
    server.start();
    return server;
  }

  /** The root application context of the host. */
  @Configuration
  @PropertySource("classpath:example.properties")
  @ComponentScan("de.fenmenia.usermanagement.security.configuration")
  @EnableScheduling
  public static class ExampleConfiguration {

    /**
     * shutdown runs when the context closes, so the cache manager stops with the host.
     */
    @Bean(destroyMethod = "shutdown")
    public CacheManager ehCacheManager() {
      // Caches created without their own settings take this default: at most 1000 entries on the
      // heap, each expiring 300 seconds after it was stored.
      return new CacheManager(new net.sf.ehcache.config.Configuration().name("example")
          .defaultCache(new CacheConfiguration().maxEntriesLocalHeap(1000).timeToLiveSeconds(300)));
    }
  }
}
