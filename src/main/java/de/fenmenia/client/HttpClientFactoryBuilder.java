/*
 * Collects a base URL and optional credentials; build then creates a new pooled RESTEasy client
 * and target and wraps them in a ClientFactory.
 */
package de.fenmenia.client;

import java.net.URL;

import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * Builds a ClientFactory for the services under a base URL, optionally sending HTTP Basic
 * credentials with every call.
 */
public class HttpClientFactoryBuilder {

  // Request threads and the scheduler share the proxies, so the client needs a connection pool.
  private static final int CONNECTION_POOL_SIZE = 20;

  private final URL url;
  private String username;
  private String password;

  public HttpClientFactoryBuilder(URL url) {
    this.url = url;
  }

  public HttpClientFactoryBuilder withCredentials(String username, String password) {
    this.username = username;
    this.password = password;
    return this;
  }

  public ClientFactory build() {
    // Each build makes a separate client with its own pool, so factories from two builds share no
    // connections.
    ResteasyWebTarget target = new ResteasyClientBuilder().connectionPoolSize(CONNECTION_POOL_SIZE)
        .build().target(url.toString());
    // Registration depends on the username alone; without a withCredentials call no Basic
    // credentials are sent.
    if (username != null) {
      target.register(new BasicAuthentication(username, password));
    }
    return new ClientFactory(target);
  }
}
