/*
 * Response carrying an array of Message records in data.
 */
package com.lorrorio.mobilnystrazak.data;

public class ResponseMessages extends ResponseBase {

	public Message[] data;
	
}
