// A small working replacement of ksoap2 for this app, written from its callers (tool/xWcf.java):
// only the members the app calls. One named parameter of a SOAP request.
package org.ksoap2.serialization;

public class PropertyInfo {
	private String name;
	private Object value;
	private Object type;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The value is written as its toString() text; null is written as xsi:nil. */
	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** Kept for the caller; the text form of the value does not depend on it. */
	public void setType(Object type) {
		this.type = type;
	}

	public Object getType() {
		return type;
	}
}
