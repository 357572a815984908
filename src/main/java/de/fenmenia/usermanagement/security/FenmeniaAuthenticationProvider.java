/*
 * Authenticates username and password logins against the remote authentication service and turns
 * the returned user into a Spring Security authentication. authenticate first passes through
 * pre-authenticated tokens that already carry authorities, such as those the pre-authenticated
 * filter builds from a valid key. It then resolves the service bean, calls authenticateUser and
 * builds the result. When the security context already holds an authentication, the login becomes
 * a system-user name wrapped around it; otherwise a new token with a Principal and ROLE_
 * authorities is returned. Both paths put the user's full name into the log MDC.
 */
package de.fenmenia.usermanagement.security;

import de.fenmenia.auditing.Principal;
import de.fenmenia.auditing.PrincipalGroup;
import de.fenmenia.auditing.PrincipalRole;
import de.fenmenia.usermanagement.dto.Group;
import de.fenmenia.usermanagement.dto.Role;
import de.fenmenia.usermanagement.dto.User;
import de.fenmenia.usermanagement.security.configuration.UserManagementClientSecurityConfiguration;
import de.fenmenia.usermanagement.service.AuthenticationService;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class FenmeniaAuthenticationProvider implements AuthenticationProvider {

  private static final Logger LOG =
      LoggerFactory.getLogger(FenmeniaAuthenticationProvider.class);
  /**
   * Used only for the authentication URL in the not-found log message.
   */
  @Resource
  private UserManagementClientSecurityConfiguration userManagementClientSecurityConfiguration;
  /**
   * Set through the setter, or looked up by bean name on the first authenticate call and kept for
   * later calls.
   */
  private AuthenticationService authenticationService;
  @Resource
  private Environment env;
  @Resource
  private ApplicationContext applicationContext;

  /**
   * Read once in init from security.application.id and sent with the authentication request.
   */
  private Long applicationId;

  @PostConstruct
  public void init() throws MalformedURLException {
    LOG.info("started up FenmeniaAuthenticationProvider");
    // getRequiredProperty throws when the property is missing or cannot be converted to Long, so
    // bean initialization fails.
    applicationId = env.getRequiredProperty("security.application.id", Long.class);
  }

  @Override
  public Authentication authenticate(final Authentication authentication)
      throws AuthenticationException {
    // Tokens with at least one authority are already resolved and skip the remote call; an
    // empty-authority token falls through and is checked like a password login.
    if (authentication instanceof PreAuthenticatedAuthenticationToken
        && !authentication.getAuthorities().isEmpty()) {
      return authentication;
    }
    if (authenticationService == null) {
      authenticationService = applicationContext.getBean("authenticationService",
          AuthenticationService.class);
    }
    final String username = authentication.getName();
    // String.valueOf turns null credentials into the text "null" instead of failing.
    final String password = String.valueOf(authentication.getCredentials());
    LOG.trace("Authenticating {}", username);

    // Service failures arrive here as Spring authentication exceptions, as mapped by
    // authenticateUser.
    User result = authenticateUser(username, password);

    Authentication resultAuthentication = null;
    // A non-null authentication in the context is kept: the new login becomes a system-user name
    // wrapped around it rather than replacing it.
    if (SecurityContextHolder.getContext().getAuthentication() != null) {
      resultAuthentication = new SystemUserAuthentication(
          SecurityContextHolder.getContext().getAuthentication(), username);
      LOG.debug("Adding systemuser {} to Context {}", username, resultAuthentication);
      // setAuthenticated is forwarded to the wrapped authentication, so this changes the existing
      // one; with no roles its flag is left as it was.
      if (!result.getRoles().isEmpty()) {
        resultAuthentication.setAuthenticated(true);
      }
    } else {
      // Not previously authenticated
      LOG.debug("Not previously authenticated {}", username);

      final Principal principal = new Principal(username);
      principal.setId(result.getId());
      principal.setClientId(result.getClientId());
      principal.setLanguageCode(result.getLanguageCode());
      for (final Group group : result.getGroups()) {
        principal.addGroup(new PrincipalGroup(group.getId(), group.getName()));
      }
      for (final Role role : result.getRoles()) {
        principal.addRole(new PrincipalRole(role.getId(), role.getName()));
      }

      // Authorities use the role id, not its name; roles with ids 3 and 7 give ROLE_3 and ROLE_7.
      final List<GrantedAuthority> grantedAuths = new ArrayList<>();
      for (final Role role : result.getRoles()) {
        grantedAuths.add(new SimpleGrantedAuthority("ROLE_" + role.getId()));
      }
      // The two-argument constructor leaves the token unauthenticated, so a user without roles is
      // not marked authenticated.
      if (grantedAuths.isEmpty()) {
        resultAuthentication =
            new UsernamePasswordAuthenticationToken(principal, password);
      } else {
        resultAuthentication =
            new UsernamePasswordAuthenticationToken(principal, password, grantedAuths);
      }
    }

    MDC.put("SYSTEM_USER", result.getFullName());
    return resultAuthentication;
  }

  /**
   * Maps the service's JAX-RS exceptions to Spring ones, keeping the original message: not found
   * becomes UsernameNotFoundException and not authorized becomes BadCredentialsException.
   */
  private User authenticateUser(final String username, final String password) {
    try {
      return authenticationService.authenticateUser(username, null, password,
          applicationId, 1L, false);
    } catch (final NotFoundException e) {
      LOG.info("user {} not found on authenticationService {}", username,
          userManagementClientSecurityConfiguration.getAuthenticationUrl());
      throw new UsernameNotFoundException(e.getMessage());
    } catch (final NotAuthorizedException e) {
      LOG.info("user {} is not authorized", username);
      throw new BadCredentialsException(e.getMessage());
    } catch (final Exception e) {
      LOG.error("could not authorize user", e);
      throw new InternalAuthenticationServiceException(e.getMessage());
    }
  }

  @Override
  public boolean supports(final Class<?> authentication) {
    // Exact class match, so subclasses of either token type are not accepted.
    return authentication.equals(UsernamePasswordAuthenticationToken.class)
        || authentication.equals(PreAuthenticatedAuthenticationToken.class);
  }

  public AuthenticationService getAuthenticationService() {
    return authenticationService;
  }

  public void setAuthenticationService(AuthenticationService authenticationService) {
    this.authenticationService = authenticationService;
  }

}
