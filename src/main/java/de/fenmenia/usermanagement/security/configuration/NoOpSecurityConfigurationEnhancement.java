/*
 * Registers a SecurityConfigurationEnhancement component whose configure leaves the given
 * HttpSecurity unchanged, so it adds no rules when the security configuration runs each
 * enhancement.
 */
package de.fenmenia.usermanagement.security.configuration;

import de.fenmenia.usermanagement.security.SecurityConfigurationEnhancement;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.stereotype.Component;

@Component
public class NoOpSecurityConfigurationEnhancement implements SecurityConfigurationEnhancement {
  @Override
  public void configure(HttpSecurity httpSecurity) throws Exception{
  }
}
