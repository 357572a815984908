/*
 * Carries the authenticated user as the principal of a Spring Security Authentication, and
 * getCurrentPrincipal reads it back from the thread's SecurityContextHolder. A principal is built
 * with a name and then filled through the setters and addRole/addGroup. Field access lets JAXB
 * write every field, the role and group lists included, without getters.
 */
package de.fenmenia.auditing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The authenticated user as the security tokens carry it. It is kept in the HTTP session with the
 * security context, and the PrincipalService sends it as XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Principal implements java.security.Principal, Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String fullname;
  private long clientId;
  private String languageCode;
  /**
   * Both lists start empty, so addRole and addGroup work on a freshly built principal.
   */
  private List<PrincipalRole> roles = new ArrayList<>();
  private List<PrincipalGroup> groups = new ArrayList<>();

  Principal() {
    // for JAXB
  }

  /**
   * Sets only the name; id stays null, clientId 0 and both lists empty until they are filled.
   */
  public Principal(String name) {
    this.name = name;
  }

  /**
   * @return the Principal of the current security context's authentication, or null when there is
   *         none or it holds another kind of principal
   */
  public static Principal getCurrentPrincipal() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // instanceof is also false for a null principal, so a token holding, say, a plain String user
    // name gives null here.
    if (authentication != null && authentication.getPrincipal() instanceof Principal) {
      return (Principal) authentication.getPrincipal();
    }
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public void setClientId(long clientId) {
    this.clientId = clientId;
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }

  public void addRole(PrincipalRole role) {
    roles.add(role);
  }

  public void addGroup(PrincipalGroup group) {
    groups.add(group);
  }
}
