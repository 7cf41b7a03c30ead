// A small working replacement of ksoap2 for this app, written from its callers (tool/xWcf.java):
// only the members the app calls. SOAP 1.1 envelope: writes the request, reads the reply.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SoapEnvelope {
	/** SOAP 1.1. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** Writes the content of soap:Body. */
	protected abstract void writeBody(StringBuilder out);

	/** Takes the first element inside soap:Body of a reply that is not a fault (null if the body is empty). */
	protected abstract void readBody(Element first);

	/** The whole request document, UTF-8. */
	public byte[] createRequestData() {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
				.append("\" xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		writeBody(out);
		out.append("</soap:Body></soap:Envelope>");
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Parses a reply; a SOAP fault or a document that is no SOAP envelope raises IOException. */
	public void parseResponse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setExpandEntityReferences(false);
			try {
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
				// a parser without this feature still parses the plain reply
			}
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("unreadable SOAP reply: " + e, e);
		}
		Element env = doc.getDocumentElement();
		if (!isEnv(env, "Envelope"))
			throw new IOException("reply is not a SOAP envelope");
		Element body = null;
		for (Element e = firstElement(env); e != null; e = nextElement(e))
			if (isEnv(e, "Body"))
				body = e;
		if (body == null)
			throw new IOException("SOAP reply without Body");
		Element first = firstElement(body);
		if (first != null && isEnv(first, "Fault")) {
			throw new IOException("SOAP fault: " + childText(first, "faultcode") + ": "
					+ childText(first, "faultstring"));
		}
		readBody(first);
	}

	private static boolean isEnv(Element e, String localName) {
		return ENV.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
	}

	private static String childText(Element parent, String localName) {
		for (Element e = firstElement(parent); e != null; e = nextElement(e))
			if (localName.equals(e.getLocalName()))
				return e.getTextContent();
		return "";
	}

	protected static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	protected static Element nextElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	/** XML-escapes text for element content (attribute = false) or a double-quoted attribute. */
	protected static String escape(String s, boolean attribute) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append(attribute ? "&quot;" : "\""); break;
			case '\r': b.append("&#13;"); break; // a parser would turn a raw CR into LF
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
