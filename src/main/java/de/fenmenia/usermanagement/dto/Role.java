/*
 * Read-only role record whose id and name JAXB fills through the fields and other code reads
 * through the two getters.
 */
package de.fenmenia.usermanagement.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A role of a user or an application; FenmeniaAuthenticationProvider and the filter grant it as
 * ROLE_ followed by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Role {

  private Long id;
  private String name;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
