/*
 * Wraps an existing Authentication and adds a system-user name, forwarding its getters and
 * setAuthenticated to the wrapped one. FenmeniaAuthenticationProvider creates it when a login
 * happens while the security context already holds an authentication. The identity, authorities
 * and authenticated flag therefore stay those of the wrapped user. A null delegate yields null
 * values and false, and setAuthenticated then throws IllegalArgumentException.
 */
package de.fenmenia.usermanagement.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class SystemUserAuthentication implements Authentication {

  private static final long serialVersionUID = 5577090991781125715L;

  /**
   * Name of the user who logged in; only getSystemUser returns it, while getName returns the
   * wrapped user's name.
   */
  private final String systemUser;
  private final Authentication delegate;


  public SystemUserAuthentication(Authentication authenticatedUser, String systemUser) {
    super();
    this.systemUser = systemUser;
    this.delegate = authenticatedUser;
  }

  public String getSystemUser() {
    return this.systemUser;
  }

  @Override
  public String getName() {
    return delegate != null ? delegate.getName() : null;
  }

  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    return delegate != null ? delegate.getAuthorities() : null;
  }

  @Override
  public Object getCredentials() {
    return delegate != null ? delegate.getCredentials() : null;
  }

  @Override
  public Object getDetails() {
    return delegate != null ? delegate.getDetails() : null;
  }

  @Override
  public Object getPrincipal() {
    return delegate != null ? delegate.getPrincipal() : null;
  }

  @Override
  public boolean isAuthenticated() {
    return delegate != null ? delegate.isAuthenticated() : false;
  }

  @Override
  public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    if (delegate != null) {
      delegate.setAuthenticated(isAuthenticated);
    } else
      throw new IllegalArgumentException(
          "could not delegate setAuthenticated to delegate because it is null");

  }

  @Override
  public String toString() {
    // super.toString is Object's version, so this part shows the class name and identity hash.
    return "SystemUserAuthentication [systemUser=" + systemUser + ", delegate=" + delegate
        + ", toString()=" + super.toString() + "]";
  }

}
