// Stand-in for Tridium's Niagara framework (baja): the XML parser.
package javax.baja.xml;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML stream (with the JDK's DOM parser) into an {@link XElem} tree.
 */
public class XParser
{
  private XParser(InputStream in)
  {
    this.in = in;
  }

  public static XParser make(InputStream in)
  {
    return new XParser(in);
  }

  /**
   * The root element.
   */
  public XElem parse() throws Exception
  {
    return new XElem(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
  }

  private final InputStream in;
}
