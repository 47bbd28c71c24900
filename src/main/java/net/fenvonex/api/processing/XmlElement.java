/*
 * Builds an XML element tree in memory and writes it out as a string. An element has a name,
 * attributes in insertion order, and either children (elements or raw XML strings) or a single
 * text value, never both. appendXmlString recurses through children, appending names, attribute
 * values, text and raw strings exactly as stored.
 */
package net.fenvonex.api.processing;

import java.util.ArrayList;
import java.util.List;

final class XmlElement {
  private String qName;
  private List<Attribute> attributes;
  /**
   * Holds XmlElement and String items in insertion order; String items are raw XML written as is.
   */
  private List<Object> children;
  private String value;

  private static final class Attribute {
    private final String name;
    private final String value;

    Attribute(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public void appendString(StringBuilder sB) {
      sB.append(name);
      sB.append("=\"");
      sB.append(value);
      sB.append("\"");
    }
  }

  public XmlElement(String name) {
    Check.notNull(name, "qName");
    this.qName = name;
  }

  private XmlElement() {
  }

  /**
   * Leaves the name null; setName must be called before writing, or appendXmlString throws.
   */
  public static XmlElement newNameLaterInstance() {
    return new XmlElement();
  }

  public XmlElement setName(String name) {
    Check.notNull(name, "qName");
    this.qName = name;
    return this;
  }

  public XmlElement addAttribute(String name, String value) {
    if (attributes == null) {
      attributes = new ArrayList<Attribute>();
    }
    attributes.add(new Attribute(name, value));
    return this;
  }

  public XmlElement addAttribute(String name, int value) {
    return addAttribute(name, Integer.toString(value));
  }

  private void addChildImpl(Object child) {
    // Children and a value exclude each other; setValue performs the matching check.
    if (value != null) {
      throw new IllegalStateException("Can't have a String value and child elements together");
    }
    if (children == null) {
      children = new ArrayList<Object>();
    }
    children.add(child);
  }

  public void addXmlStringAsChild(String xmlString) {
    Check.notNull(xmlString, "xmlString");
    addChildImpl(xmlString);
  }

  public XmlElement addChild(XmlElement child) {
    Check.notNull(child, "child");
    addChildImpl(child);
    return this;
  }

  public XmlElement newChild(String name) {
    XmlElement newChild = new XmlElement(name);
    addChild(newChild);
    return newChild;
  }

  public XmlElement setValue(String value) {
    // setValue(null) is accepted and, with no children, produces a self-closing tag.
    if (children != null) {
      throw new IllegalStateException("Can't have child elements and a String value together");
    }
    this.value = value;
    return this;
  }

  public XmlElement setValue(int value) {
    return setValue(Integer.toString(value));
  }

  public void appendXmlString(StringBuilder sB) {
    if (qName == null) {
      throw new IllegalStateException("name not set");
    }
    sB.append("<");
    sB.append(qName);
    if (attributes != null) {
      for (Attribute attribute : attributes) {
        sB.append(" ");
        attribute.appendString(sB);
      }
    }
    // With neither children nor value, an element named item with attribute id set to 3 is written
    // as <item id="3"/>.
    if ((children == null) && (value == null)) {
      sB.append("/>");
    } else {
      sB.append(">");
      if (children != null) {
        for (Object child : children) {
          if (child instanceof XmlElement) {
            ((XmlElement) child).appendXmlString(sB);
          } else {
            sB.append((String) child);
          }
        }
      } else {
        sB.append(value);
      }
      sB.append("</");
      sB.append(qName);
      sB.append(">");
    }
  }

  public String toXmlString() {
    StringBuilder sB = new StringBuilder();
    appendXmlString(sB);
    return sB.toString();
  }
}
