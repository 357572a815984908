/*
 * Holds the id and name of one group inside a Principal; JAXB reads and writes the fields
 * directly, and Serializable lets it travel with its principal.
 */
package de.fenmenia.auditing;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A group of a Principal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PrincipalGroup implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;

  PrincipalGroup() {
    // for JAXB
  }

  public PrincipalGroup(Long id, String name) {
    this.id = id;
    this.name = name;
  }
}
