/*
 * Plain JAXB bean with a getter and setter for each field; HostTestSupport.issueKey reads the
 * authorization key from it, and the tests send that key as authKey.
 */
package de.fenmenia.usermanagement.dto;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user as the AuthenticationService returns it. Roles and groups start empty, so a user sent
 * without any still iterates.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class User {

  private Long id;
  /**
   * setRoles(null) or setGroups(null) undoes the empty default.
   */
  private Set<Role> roles = new HashSet<>();
  /**
   * Primitive, so it reads 0 when the XML has no clientId, unlike the nullable id.
   */
  private long clientId;
  private String languageCode;
  private String authorizationKey;
  private Set<Group> groups = new HashSet<>();
  private String userName;
  private String fullName;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Set<Role> getRoles() {
    return roles;
  }

  public void setRoles(Set<Role> roles) {
    this.roles = roles;
  }

  public long getClientId() {
    return clientId;
  }

  public void setClientId(long clientId) {
    this.clientId = clientId;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }

  public String getAuthorizationKey() {
    return authorizationKey;
  }

  public void setAuthorizationKey(String authorizationKey) {
    this.authorizationKey = authorizationKey;
  }

  public Set<Group> getGroups() {
    return groups;
  }

  public void setGroups(Set<Group> groups) {
    this.groups = groups;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }
}
