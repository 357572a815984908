/*
 * Holds the id and name of one role inside a Principal; JAXB fills and writes it through its
 * fields, and it is serialized with its principal.
 */
package de.fenmenia.auditing;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A role held by a Principal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PrincipalRole implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;

  PrincipalRole() {
    // for JAXB
  }

  public PrincipalRole(Long id, String name) {
    this.id = id;
    this.name = name;
  }
}
