/*
 * Authenticates each request from an authKey taken from a header or request parameter and
 * validated against the remote authentication service. doFilter replaces the parent's flow: a
 * request with a current principal passes through; otherwise the key becomes a Principal and a
 * PreAuthenticatedAuthenticationToken handed to successfulAuthentication. The isWebService flag
 * decides what happens on a missing or invalid key: web pages are redirected to the login page
 * with their own URL as redirectUrl, while web services continue without a principal. init must
 * run before doFilter so the login and logout URLs and the application id are set.
 */
package de.fenmenia.usermanagement.security;

import de.fenmenia.auditing.Principal;
import de.fenmenia.auditing.PrincipalGroup;
import de.fenmenia.auditing.PrincipalRole;
import de.fenmenia.security.AuthorizationKey;
import de.fenmenia.usermanagement.dto.Group;
import de.fenmenia.usermanagement.dto.Role;
import de.fenmenia.usermanagement.dto.User;
import de.fenmenia.usermanagement.service.AuthenticationService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class FenmeniaPreAuthenticatedProcessingFilter
    extends AbstractPreAuthenticatedProcessingFilter implements UserLoginHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(FenmeniaPreAuthenticatedProcessingFilter.class);
  /**
   * Resolved by bean name on the first request unless set through the setter.
   */
  private AuthenticationService authenticationService;
  @Resource
  private Environment environment;
  @Resource
  private ApplicationContext applicationContext;

  /**
   * Both URLs are built in init from security.authenticationservice.url plus /ui/login or
   * /ui/logout.
   */
  private String userLoginUrl;
  private String userLogoutUrl;

  private Long applicationId;
  /**
   * False by default, so the filter behaves as it does for web pages until setWebService(true) is
   * called.
   */
  private boolean isWebService;

  public FenmeniaPreAuthenticatedProcessingFilter() {
    super();
    // Gives the parent a manager that answers null for every token; the real check happens in
    // doFilter, which never calls the parent's filtering.
    setAuthenticationManager(new AuthenticationManager() {

      @Override
      public org.springframework.security.core.Authentication authenticate(
          final org.springframework.security.core.Authentication authentication)
          throws AuthenticationException {
        return null;
      }
    });
  }

  @PostConstruct
  public void init() {
    LOG.info("started up FenmeniaPreAuthenticatedProcessingFilter");
    this.userLoginUrl = environment.getRequiredProperty("security.authenticationservice.url")
        + "/ui/login";
    this.userLogoutUrl = environment.getRequiredProperty("security.authenticationservice.url")
        + "/ui/logout";
    this.applicationId = environment.getRequiredProperty("security.application.id", Long.class);
  }

  /**
   * Both hooks return null; the overriding doFilter does not use them.
   */
  @Override
  protected Object getPreAuthenticatedPrincipal(final HttpServletRequest request) {
    return null;
  }

  @Override
  protected Object getPreAuthenticatedCredentials(final HttpServletRequest request) {
    return null;
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response,
      final FilterChain chain) throws IOException, ServletException {
    if (authenticationService == null) {
      authenticationService = applicationContext.getBean("authenticationService",
          AuthenticationService.class);
    }

    final HttpServletRequest httpRequest = (HttpServletRequest) request;
    final HttpServletResponse httpResponse = (HttpServletResponse) response;
    // When a principal is already returned here, the request passes without any authKey lookup.
    Principal principal = Principal.getCurrentPrincipal();
    if (principal != null) {
      LOG.trace("Principal already set probably in session ..");
      chain.doFilter(request, response);
      return;
    }
    
    LOG.debug("starting security client processing ...");

    boolean removeAuthkeyFromUri = false;

    // Lookup order: the header authKey, then the parameter authKey, then the parameter authkey.
    String authenticationKey = httpRequest.getHeader("authKey");
    LOG.trace("looking for authenticationKey in headers");

    if (authenticationKey == null) {
      authenticationKey = httpRequest.getParameter("authKey");
      if (authenticationKey == null) {
        authenticationKey = httpRequest.getParameter("authKey".toLowerCase());
      }
      // Set whenever the header is missing, even if no parameter holds a key; it only matters
      // after a successful web-page login.
      removeAuthkeyFromUri = true;
      LOG.trace("looking for authenticationKey in parameter");
    }

    if (authenticationKey == null) {
      if (!isWebService) { // es ist klar, dass man einen authKey mitbringen muss -> redirecten
        LOG.trace("no authenticationKey found redirecting to {}", this.userLoginUrl);
        // The login page gets the full current URL, including the query string, as redirectUrl so
        // it can send the user back.
        httpResponse.sendRedirect(httpResponse.encodeRedirectURL(
            appendRequestUrl(httpRequest, this.userLoginUrl)));
        return;
      }
      LOG.trace("no authenticationKey found skipping further processing ...");
      chain.doFilter(request, response);
      return;
    }

    // Stored before validation and not cleared when the key turns out to be invalid.
    AuthorizationKey.setAuthorizationKey(authenticationKey);

    // A WebApplicationException thrown inside this block is treated as an invalid key.
    try {
      // is it a valid Key?
      User validationResult =
          authenticationService.validateRemeberMeKey(authenticationKey, applicationId);

      LOG.trace("authenticated authenticationKey against authenticationService with result {}",
          validationResult);

      // The Principal mirrors the validated user: name, id, full name, client, language, roles and
      // groups.
      principal = new Principal(validationResult.getUserName());
      principal.setId(validationResult.getId());
      principal.setFullname(validationResult.getFullName());
      principal.setClientId(validationResult.getClientId());
      principal.setLanguageCode(validationResult.getLanguageCode());
      for (final Role role : validationResult.getRoles()) {
        principal.addRole(new PrincipalRole(role.getId(), role.getName()));
      }
      for (final Group group : validationResult.getGroups()) {
        principal.addGroup(new PrincipalGroup(group.getId(), group.getName()));
      }

      // Same ROLE_ plus role id scheme as FenmeniaAuthenticationProvider, whose authenticate
      // returns a token like this unchanged when it has roles.
      final List<GrantedAuthority> grantedAuths = new ArrayList<GrantedAuthority>();
      for (final Role role : validationResult.getRoles()) {
        grantedAuths.add(new SimpleGrantedAuthority("ROLE_" + role.getId()));
      }
      PreAuthenticatedAuthenticationToken token =
          new PreAuthenticatedAuthenticationToken(principal, null, grantedAuths);
      if (!isWebService) {
        token.setAuthenticated(true);
      }
      // The inherited parent method stores the token in the security context.
      this.successfulAuthentication(httpRequest, httpResponse, token);
      LOG.trace("... end of client security processing");
      MDC.put("PRINCIPAL", principal.getName());
      if (!isWebService) {
        // The key is kept in the session only for web pages; web-service requests create no
        // session here.
        HttpSession session = httpRequest.getSession();
        session.setAttribute("authKey", authenticationKey);
        // redirect to the same URL without the authKey parameter
        if (removeAuthkeyFromUri) {
          // Only when the key came from a parameter: the browser is sent to the same URL without
          // it, and the chain does not run for this request.
          redirectToDeeplinkSafeRequest(httpRequest, httpResponse);
          return;
        }
      }

    } catch (final WebApplicationException e) {
      // Not valid: redirect web pages, let web services continue
      if (!isWebService) {
        LOG.trace("the authenticationKey is invalid. Redirecting to {}", this.userLoginUrl);
        httpResponse.sendRedirect(httpResponse.encodeRedirectURL(
            appendRequestUrl(httpRequest, this.userLoginUrl)));
        return;
      } else {
        // When validation fails, web services reach the chain with no token set by this filter.
        LOG.warn(
            "The authkey became invalid ({}), maybe deleted... Continuing anyway because for webservices the principal authKey is optional",
            e.getMessage());
      }
    }
    // Outside the try, so an exception of the application is not taken for an invalid key.
    chain.doFilter(request, response);
  }

  /**
   * Rebuilds the full request URL, drops the authKey query parameter and adds a trailing slash to
   * the path; /app/page?authKey=k&x=1 becomes /app/page/?x=1.
   */
  protected void redirectToDeeplinkSafeRequest(final HttpServletRequest httpRequest,
      final HttpServletResponse httpResponse) throws IOException {
    UriBuilder uriBuilder = UriBuilder.fromUri(httpRequest.getRequestURL()
        .append(httpRequest.getQueryString() != null ? "?" + httpRequest.getQueryString() : "")
        .toString());
    // replaceQueryParam with no values removes the parameter entirely.
    uriBuilder.replaceQueryParam("authKey");

    // ensure the path ends with a slash
    if (!httpRequest.getRequestURI().endsWith("/")) {
      uriBuilder.path("/");
    }

    String requestURL = uriBuilder.build().toString();
    LOG.trace("cleaning up url for deeplinks, redirecting from {}",
        httpRequest.getRequestURL().toString());
    LOG.trace("cleaning up url for deeplinks, redirecting to {}", requestURL);

    httpResponse.sendRedirect(requestURL);
  }

  /**
   * Adds the query string back because getRequestURL leaves it out, then delegates to the String
   * overload.
   */
  String appendRequestUrl(final HttpServletRequest request, final String baseUrl) {
    final StringBuffer requestUrl = request.getRequestURL();
    if (request.getQueryString() != null) {
      requestUrl.append("?").append(request.getQueryString());
    }
    LOG.trace("the own requesturl: {}", requestUrl);
    return appendRequestUrl(requestUrl.toString(), baseUrl);
  }

  /**
   * Returns baseUrl with the UTF-8 URL-encoded current URL as redirectUrl and the configured
   * application id as applicationId.
   */
  String appendRequestUrl(final String currentRequestUrl, final String baseUrl) {
    UriBuilder uriBuilder = UriBuilder.fromUri(URI.create(baseUrl));
    try {
      uriBuilder.queryParam("redirectUrl",
          URLEncoder.encode(currentRequestUrl, "UTF-8"));
      uriBuilder.queryParam("applicationId", applicationId);
    } catch (UnsupportedEncodingException e1) {
      throw new RuntimeException("Could not url encode RedirectUrl", e1);
    }
    final String uri = uriBuilder.build().toString();
    LOG.trace("The resulting redirectUrl: {}", uri);
    return uri;

  }

  @Override
  public String createLogoutUrl(final String currentRequestUrl) {
    UriBuilder uriBuilder = UriBuilder.fromUri(URI.create(currentRequestUrl));
    // The fragment is removed before the URL is passed as the logout redirectUrl.
    uriBuilder.fragment(null);
    return appendRequestUrl(uriBuilder.build().toString(), userLogoutUrl);
  }

  /**
   * @return the isWebService
   */
  public boolean isWebService() {
    return isWebService;
  }

  /**
   * @param isWebService the isWebService to set
   */
  public void setWebService(boolean isWebService) {
    this.isWebService = isWebService;
  }

  /**
   * @param authenticationService the authenticationService to set
   */
  public void setAuthenticationService(AuthenticationService authenticationService) {
    this.authenticationService = authenticationService;
  }

}
