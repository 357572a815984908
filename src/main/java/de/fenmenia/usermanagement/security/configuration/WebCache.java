package de.fenmenia.usermanagement.security.configuration;

/**
 * This interface contains cache names used in the application
 * 
 *
 */
public interface WebCache {

  /**
   * cache to authenticate the request from webservice
   */
  public static final String WEBSERVICE_AUTHENTICATION = "webservice-auth";

}
