// A small working replacement of ksoap2 for this app, written from its callers (tool/xWcf.java):
// only the members the app calls. Writes a SoapObject as the request and keeps the result text.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * true: the request element declares the method namespace as default namespace and its
	 * children are plain elements in it (what .NET services expect);
	 * false: the request element is prefixed and its children carry no namespace.
	 */
	public boolean dotNet;

	private SoapObject bodyOut;
	private Object result;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The text of the first child of the reply's response element (the {method}Result element),
	 * as a String; "" for an empty result element, null when the reply has no result (no child,
	 * or xsi:nil).
	 */
	public Object getResponse() {
		return result;
	}

	@Override
	protected void writeBody(StringBuilder out) {
		if (bodyOut == null)
			return;
		String name = bodyOut.getName();
		String ns = bodyOut.getNamespace() == null ? "" : bodyOut.getNamespace();
		String tag;
		if (dotNet) {
			tag = name;
			out.append('<').append(tag).append(" xmlns=\"").append(escape(ns, true)).append("\">");
		} else {
			tag = "n0:" + name;
			out.append('<').append(tag).append(" xmlns:n0=\"").append(escape(ns, true)).append("\">");
		}
		for (PropertyInfo p : bodyOut.properties) {
			Object v = p.getValue();
			if (v == null) {
				out.append('<').append(p.getName()).append(" xsi:nil=\"true\" />");
			} else {
				out.append('<').append(p.getName()).append('>').append(escape(v.toString(), false))
						.append("</").append(p.getName()).append('>');
			}
		}
		out.append("</").append(tag).append('>');
	}

	@Override
	protected void readBody(Element first) {
		result = null;
		if (first == null)
			return;
		Element value = firstElement(first);
		if (value == null || "true".equals(value.getAttributeNS(XSI, "nil")))
			return;
		result = value.getTextContent();
	}
}
