/*
 * Response carrying an array of Fireman records in data.
 */
package com.lorrorio.mobilnystrazak.data;

public class ResponseFiremen extends ResponseBase {

	public Fireman[] data;
	
}
