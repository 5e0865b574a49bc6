package com.jalteren.lib.xml;

import org.xml.sax.Attributes;

/**
 * A copy of an element's attributes with the element's dotted path. SAX reuses its Attributes
 * object, so the names and values are copied here.
 */
public class XmlAttributes {

	private final String mFullName;
	private final String[] mNames;
	private final String[] mValues;

	public XmlAttributes(Attributes attributes, String fullName) {
		mFullName = fullName;
		final int length = attributes.getLength();
		mNames = new String[length];
		mValues = new String[length];
		for (int i = 0; i < length; i++) {
			// The local name is empty when the parser does not process namespaces.
			String name = attributes.getLocalName(i);
			if (name == null || name.length() == 0)
				name = attributes.getQName(i);
			mNames[i] = name;
			mValues[i] = attributes.getValue(i);
		}
	}

	public String getFullName() {
		return mFullName;
	}

	public int getLength() {
		return mNames.length;
	}

	public String getName(int index) {
		return mNames[index];
	}

	public String getValue(int index) {
		return mValues[index];
	}
}
