/*
 * An immutable name and value for one form parameter of a request; both fields are final, and
 * either may be null.
 */
package com.lorrorio.mobilnystrazak.utils;

/**
 * One form parameter of a request.
 */
public class NameValuePair {

	private final String mName;
	private final String mValue;

	public NameValuePair(String pName, String pValue) {
		mName = pName;
		mValue = pValue;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
