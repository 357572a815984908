/*
 * JAXB form of an application; JAXB fills and writes every field directly, while other code reads
 * only name and authorized through the getters.
 */
package de.fenmenia.usermanagement.dto;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An application known to the user management; authorized tells whether a principal may use it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Application {

  private String iconName;
  private Set<Role> roles;
  private Long id;
  /**
   * A Boolean, so it is null when the XML carries no value; unboxing it, as assertTrue in
   * ClientFactoryTest does, then throws NullPointerException.
   */
  private Boolean authorized;
  private String baseUrl;
  private String applicationType;
  private String name;

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  public void setRoles(Set<Role> roles) {
    this.roles = roles;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Boolean getAuthorized() {
    return authorized;
  }

  public void setAuthorized(Boolean authorized) {
    this.authorized = authorized;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setApplicationType(String applicationType) {
    this.applicationType = applicationType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
