package com.jalteren.lib.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a list of objects from a document: every element whose path is the prototype's XML tag
 * starts a new object, which then gets the events of that element and of everything inside it.
 * Attributes of the elements enclosing the objects, such as Jalteren@createdDate, are given to every
 * object as it is created.
 */
public class ListNamedFieldsParser extends BaseXmlParser {

	private final CreateNew mPrototype;
	private final List<CreateNew> mObjectList = new ArrayList<CreateNew>();
	private final List<XmlAttributes> mOuterAttributes = new ArrayList<XmlAttributes>();
	private CreateNew mCurrent;

	public ListNamedFieldsParser(CreateNew prototype, InputStream is) {
		super("ListNamedFieldsParser", is);
		mPrototype = prototype;
	}

	/**
	 * The objects completed so far, in document order. Callers may clear the list.
	 */
	public List<CreateNew> getObjectList() {
		return mObjectList;
	}

	@Override
	protected void processStartElement(String element, String fullName, XmlAttributes attributes) {
		if (mCurrent == null && fullName.equals(mPrototype.getXMLTag())) {
			mCurrent = mPrototype.create();
			for (XmlAttributes outer : mOuterAttributes)
				setAttributes(outer);
		}

		if (mCurrent != null) {
			mCurrent.startElement(fullName);
			setAttributes(attributes);
		} else if (attributes.getLength() > 0) {
			mOuterAttributes.add(attributes);
		}
	}

	@Override
	protected void processData(String element, String fullName, String data) {
		if (mCurrent != null)
			mCurrent.setValue(fullName, data);
	}

	@Override
	protected void processEndElement(String element, String fullName) {
		if (mCurrent != null) {
			mCurrent.endElement(fullName);
			if (fullName.equals(mPrototype.getXMLTag())) {
				mObjectList.add(mCurrent);
				mCurrent = null;
			}
		} else if (!mOuterAttributes.isEmpty()
				&& mOuterAttributes.get(mOuterAttributes.size() - 1).getFullName().equals(fullName)) {
			mOuterAttributes.remove(mOuterAttributes.size() - 1);
		}
	}

	private void setAttributes(XmlAttributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++)
			mCurrent.setValueFromAttribute(attributes.getFullName(), attributes.getName(i), attributes.getValue(i));
	}
}
