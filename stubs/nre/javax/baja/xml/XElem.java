// Stand-in for Tridium's Niagara framework (baja): an XML element.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML element: name, attributes, child elements and text.
 */
public class XElem
{
  XElem(Element elem)
  {
    this.elem = elem;
  }

  public String name()
  {
    return elem.getTagName();
  }

  /**
   * The attribute's value, or null when absent.
   */
  public String get(String attr)
  {
    return elem.hasAttribute(attr) ? elem.getAttribute(attr) : null;
  }

  public String get(String attr, String def)
  {
    return elem.hasAttribute(attr) ? elem.getAttribute(attr) : def;
  }

  public XElem[] elems()
  {
    return elems(null);
  }

  /**
   * The child elements of the name (all when null).
   */
  public XElem[] elems(String name)
  {
    List<XElem> list = new ArrayList<>();
    NodeList nodes = elem.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node n = nodes.item(i);
      if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
        list.add(new XElem((Element)n));
    }
    return list.toArray(new XElem[0]);
  }

  /**
   * The first child element of the name, or null.
   */
  public XElem elem(String name)
  {
    XElem[] found = elems(name);
    return found.length == 0 ? null : found[0];
  }

  /**
   * The trimmed text content.
   */
  public String text()
  {
    return elem.getTextContent().trim();
  }

  private final Element elem;
}
