/*
 * Callback that receives Spring Security's HttpSecurity builder to add configuration.
 */
package de.fenmenia.usermanagement.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

public interface SecurityConfigurationEnhancement {
  public void configure(HttpSecurity httpSecurity) throws Exception;
}
