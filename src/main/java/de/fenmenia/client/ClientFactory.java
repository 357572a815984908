/*
 * Turns a JAX-RS annotated interface into a proxy on the one RESTEasy target it holds, so every
 * proxy sends its requests under the same base URL, over the same client and with the same
 * registered credentials.
 */
package de.fenmenia.client;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * Builds client proxies of JAX-RS service interfaces, all rooted at one URL and sharing one HTTP
 * client. Error statuses reach the caller as WebApplicationExceptions (404 as NotFoundException,
 * 401 as NotAuthorizedException).
 */
public class ClientFactory {

  private final ResteasyWebTarget target;

  ClientFactory(ResteasyWebTarget target) {
    this.target = target;
  }

  public <T> T buildServiceProxy(Class<T> serviceInterface) {
    return target.proxy(serviceInterface);
  }
}
