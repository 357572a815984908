/*
 * Read-only group record: JAXB sets id and name through the fields, and the getters are the only
 * way other code reads them.
 */
package de.fenmenia.usermanagement.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A group of a user or a person; it becomes a PrincipalGroup of the authenticated principal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Group {

  private Long id;
  private String name;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
