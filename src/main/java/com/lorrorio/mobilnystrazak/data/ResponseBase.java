/*
 * Error flag and message shared by the response classes below.
 */
package com.lorrorio.mobilnystrazak.data;

public class ResponseBase {

	public boolean error;
	public String msg;
	
}
