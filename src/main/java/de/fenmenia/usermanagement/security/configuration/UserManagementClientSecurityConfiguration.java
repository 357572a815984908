/*
 * Sets up Spring Security for a client of a remote user management service in the listed profiles,
 * and defines the beans that reach that service over HTTP. init reads the service URL and
 * credentials and registers the authentication cache; userManagementServiceClientFactory reads the
 * fields init sets. configure first applies each SecurityConfigurationEnhancement, then picks
 * either a session-based webpage setup or a stateless Basic-auth webservice setup from
 * security.client.type. The remote service proxies and the preferences queue are defined only when
 * NotUserServicePresentCondition matches.
 */
package de.fenmenia.usermanagement.security.configuration;

import de.fenmenia.client.ClientFactory;
import de.fenmenia.client.HttpClientFactoryBuilder;
import de.fenmenia.configuration.RootConfiguration;
import de.fenmenia.usermanagement.security.FenmeniaAuthenticationProvider;
import de.fenmenia.usermanagement.security.FenmeniaPreAuthenticatedProcessingFilter;
import de.fenmenia.usermanagement.security.ClientType;
import de.fenmenia.usermanagement.security.SecurityConfigurationEnhancement;
import de.fenmenia.usermanagement.service.AsynchronousPreferencesService;
import de.fenmenia.usermanagement.service.AuthenticationService;
import de.fenmenia.usermanagement.service.CachedAuthenticationService;
import de.fenmenia.usermanagement.service.PrincipalService;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import net.sf.ehcache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.configurers.SecurityContextConfigurer;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

@EnableWebSecurity
@Profile({ "PRODUCTION", "INTEGRATIONTEST", "INTEGRATIONTEST_TESTBENCH" })
@RootConfiguration
@Order(99)
// Client Configuration for user management service
public class UserManagementClientSecurityConfiguration extends WebSecurityConfigurerAdapter {

  private static final Logger LOG = LoggerFactory.getLogger(UserManagementClientSecurityConfiguration.class);

  @Resource
  private Environment environment;

  @Resource
  private ApplicationContext applicationContext;

  @Resource
  private CacheManager ehCacheManager;
  
  // configure calls each of these, in list order, before it adds any filter or authorization rule
  // of its own.
  @Resource 
  private final List<SecurityConfigurationEnhancement> securityConfigurationEnhancements = new ArrayList<>();

  // These three fields are set by init from required properties and stay null until it has run.
  private String username;
  private String password;
  private String authenticationUrl;

  @PostConstruct
  public void init() {
    // Switches the JVM-wide SecurityContextHolder to an InheritableThreadLocal, so threads created
    // from a request thread inherit its authentication; it is set here, before any request is
    // handled.
    SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
    // getRequiredProperty throws IllegalStateException for a missing key, so the context does not
    // start without these three settings.
    username = environment.getRequiredProperty("security.userwebservice.username");
    password = environment.getRequiredProperty("security.userwebservice.password");
    authenticationUrl = environment.getRequiredProperty("security.authenticationservice.url");
    // Registers the cache under the name kept in WebCache; Ehcache's addCache throws if a cache
    // with that name already exists in this manager.
    ehCacheManager.addCache(WebCache.WEBSERVICE_AUTHENTICATION);
  }

  public String getAuthenticationUrl() {
    return authenticationUrl;
  }

  /**
   * {@inheritDoc}
   * 
   * Configure all security here
   * 
   */
  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // nothing is configured when the authentication service is disabled
    if (!environment.getRequiredProperty("security.authenticationservice.enable", Boolean.class)) {
      return;
    }
    
    // Enhancements run first, so their settings land on the same HttpSecurity before the filter
    // and the authorization rules below.
    for (SecurityConfigurationEnhancement enhancement : securityConfigurationEnhancements) {
      enhancement.configure(http);
    }
    
    // The property value must match a ClientType constant name, or the conversion fails and
    // configure throws.
    ClientType clientType = environment.getRequiredProperty("security.client.type", ClientType.class);

    // Taken from the context, so this is the singleton defined by
    // fenmeniaPreAuthenticatedProcessingFilter below; its webservice flag is set in the branch
    // that follows.
    final FenmeniaPreAuthenticatedProcessingFilter processingFilter =
        applicationContext.getBean(FenmeniaPreAuthenticatedProcessingFilter.class);
        
    // Optional and false by default, so plain HTTP stays allowed unless security.channel.secure is
    // true.
    boolean needsSSL = environment.getProperty("security.channel.secure", Boolean.class, false);


    // Any client type other than WEBPAGE takes the webservice branch.
    if (clientType.equals(ClientType.WEBPAGE)) {
      processingFilter.setWebService(false);

      LOG.info("Filtering Webpages ..");
      // Webpage clients keep an HTTP session, which is never tracked in the URL. Every path requires
      // authentication.
      http.addFilterBefore(processingFilter, AbstractPreAuthenticatedProcessingFilter.class)
          .sessionManagement()
          .enableSessionUrlRewriting(false)
          .and().authorizeRequests()
          .antMatchers("/**")
          .authenticated();

    } else {

      LOG.info("Filtering Webservice calls ..");

      // Set Filter for each request
      processingFilter.setWebService(true);
      // This provider is added to HttpSecurity only in the webservice branch.
      final FenmeniaAuthenticationProvider fenmeniaAuthenticationProvider =
          applicationContext.getBean(FenmeniaAuthenticationProvider.class);

      // Webservice clients send Basic credentials with each request, checked by
      // FenmeniaAuthenticationProvider, and no session is kept.
      http.addFilterBefore(processingFilter, AbstractPreAuthenticatedProcessingFilter.class)
          .authenticationProvider(fenmeniaAuthenticationProvider).authorizeRequests().anyRequest()
          .authenticated().and().httpBasic().and().sessionManagement().disable();

      // With both session management and the security context configurer disabled, no
      // authentication is kept between requests, so each call is checked again from its Basic
      // header.
      SecurityContextConfigurer<HttpSecurity> securityContextConf =
          http.getConfigurer(SecurityContextConfigurer.class);
      securityContextConf.disable();
    }

    // in case of secure channel, make sure to find all http urls and redirect them to https
    if (needsSSL) {
      // Applies to both client types, after either branch has added its rules.
      http.requiresChannel().anyRequest().requiresSecure();
    }

    // Only web services, which keep no session, go without CSRF protection.
    if (!clientType.equals(ClientType.WEBPAGE)) {
      http.csrf().disable();
    }
  }
  
  // Matches when security.authenticationservice.present is false, missing or not a boolean. This
  // enables the remote-client beans below.
  public static class NotUserServicePresentCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
      try {
        // Example: with the property set to true this returns false and none of the conditional
        // beans below are defined; with false they are.
        return !context.getEnvironment().getRequiredProperty("security.authenticationservice.present", Boolean.class);
      } catch (IllegalStateException | ConversionException ex) {
        return true;
      }
    }
    
  }

  // Matches only when security.client.type converts to WEBPAGE; it catches no exception, so a
  // missing or unconvertible type makes getRequiredProperty throw while the condition is
  // evaluated.
  public static class WebPageCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
      return ClientType.WEBPAGE.equals(context.getEnvironment().getRequiredProperty("security.client.type", ClientType.class));
    }

  }

  /**
   * @throws MalformedURLException
   * 
   */
  @Bean
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  public ClientFactory userManagementServiceClientFactory() throws MalformedURLException {
    // Only the URL and user name are logged; the password is left out.
    LOG.debug("setting authenticationservice url={}, user={}", authenticationUrl,
        username);
    // new URL throws MalformedURLException for a URL without a known protocol, which fails this
    // bean's creation; the credentials read in init are handed to the builder.
    return new HttpClientFactoryBuilder(new URL(authenticationUrl))
        .withCredentials(username, password).build();
  }

  @Bean
  @Resource
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  @Conditional(NotUserServicePresentCondition.class)
  public AuthenticationService authenticationService(
          AuthenticationService delegatedAuthenticationService) throws URISyntaxException {
    // Wraps the remote service in CachedAuthenticationService.
    final CachedAuthenticationService bean = new CachedAuthenticationService();
    // The delegate is looked up by the bean name delegatedAuthenticationService, so that method's
    // name must not change.
    bean.setDelegatedAuthenticationService(
            applicationContext.getBean("delegatedAuthenticationService", AuthenticationService.class));
    return bean;
  }

  // Remote proxy built by the client factory from AuthenticationService's JAX-RS paths; it serves
  // as the delegate of the cached service above.
  @Bean
  @Resource
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  @Conditional(NotUserServicePresentCondition.class)
  public AuthenticationService delegatedAuthenticationService(ClientFactory userManagementServiceClientFactory) throws URISyntaxException {
    return userManagementServiceClientFactory.buildServiceProxy(AuthenticationService.class);
  }

  // Remote proxy for PrincipalService, built the same way and only when the service is not present
  // locally.
  @Bean
  @Resource
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  @Conditional(NotUserServicePresentCondition.class)
  public PrincipalService principalService(ClientFactory userManagementServiceClientFactory) throws URISyntaxException {
    return userManagementServiceClientFactory.buildServiceProxy(PrincipalService.class);
  }

  // Defined only when both conditions match, the service being remote and the client a webpage;
  // its own init needs security.application.id.
  @Bean(name = "asynchronousPreferencesService")
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  @Conditional({
    UserManagementClientSecurityConfiguration.NotUserServicePresentCondition.class,
    WebPageCondition.class})
  public AsynchronousPreferencesService asynchronousPreferencesService() throws URISyntaxException {
    return new AsynchronousPreferencesService();
  }

  // One shared filter instance; configure fetches it from the context and sets its webservice
  // flag.
  @Bean
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  public FenmeniaPreAuthenticatedProcessingFilter fenmeniaPreAuthenticatedProcessingFilter() {
    return new FenmeniaPreAuthenticatedProcessingFilter();
  }

  // configure registers this provider only for webservice clients.
  @Bean
  @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
  public FenmeniaAuthenticationProvider fenmeniaAuthenticationProvider() {
    return new FenmeniaAuthenticationProvider();
  }

}
