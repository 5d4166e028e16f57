/*
 * Response whose data holds the sign-in details below.
 */
package com.lorrorio.mobilnystrazak.data;

public class ResponseSignIn  extends ResponseBase {
	
	public SignInData data;
	
}
