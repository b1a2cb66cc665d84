package oracle.spatial.network.lod.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.XMLConfigurable;

/**
 * DOM helpers of the LOD library. Child elements are matched by local name; a
 * null namespace matches any namespace, and elements without a namespace
 * match any namespace.
 */
public class XMLUtility {
    /** Parses the stream into a namespace-aware document. */
    public static Document streamToDocument(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives parsed elements a local name, which matches relies on
            // before falling back to the tag name.
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            // I/O errors pass through unchanged; parser configuration and parse errors are wrapped
            // as IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static Element[] getChildElements(Element parent, String namespace, String localName) {
        List<Element> res = new ArrayList<Element>();
        // A null parent or no match yields an empty array, never null.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && matches((Element)n, namespace, localName))
                res.add((Element)n);
        return res.toArray(new Element[res.size()]);
    }

    /** Returns the first matching child element, or null (also for a null parent). */
    public static Element getFirstChildElement(Element parent, String namespace, String localName) {
        Element[] e = getChildElements(parent, namespace, localName);
        return e.length == 0 ? null : e[0];
    }

    /** Returns the trimmed text of the first matching child element, or null. */
    public static String getFirstChildElementValue(Element parent, String namespace, String localName) {
        Element e = getFirstChildElement(parent, namespace, localName);
        // Text of all descendants, trimmed, so "  a  " gives "a".
        return e == null ? null : e.getTextContent().trim();
    }

    private static boolean matches(Element e, String namespace, String localName) {
        // Fallback for elements without a local name: "ndm:route" gives "route", and with no colon
        // indexOf is -1 so the whole tag is kept.
        String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName().substring(e.getTagName().indexOf(':') + 1);
        // The namespace is only compared when both the argument and the element have one.
        return name.equals(localName)
          && (namespace == null || e.getNamespaceURI() == null || namespace.equals(e.getNamespaceURI()));
    }

    /** Returns a new instance (no-argument constructor) of the class named by the className child. */
    public static Object parseJavaObject(Element elem) throws LODNetworkException {
        String className = getFirstChildElementValue(elem, null, "className");
        if (className == null)
            throw new LODNetworkException("No className in " + elem.getTagName());
        return newInstance(className);
    }

    /** Returns a new instance (no-argument constructor) of the named class. */
    public static Object newInstance(String className) throws LODNetworkException {
        try {
            // Any failure, such as an unknown class, no no-argument constructor or a throwing
            // constructor, becomes LODNetworkException.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LODNetworkException(e);
        }
    }

    /** Initializes an XMLConfigurable object with the parameters child of elem (or elem itself). */
    public static void initializeXMLConfigurable(Object object, Element elem) {
        // Objects that are not XMLConfigurable are left untouched.
        if (object instanceof XMLConfigurable) {
            Element params = getFirstChildElement(elem, null, "parameters");
            ((XMLConfigurable)object).init(params != null ? params : elem);
        }
    }
}
