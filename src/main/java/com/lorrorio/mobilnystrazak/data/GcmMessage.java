/*
 * Holds a pushed message's time, title and text.
 */
package com.lorrorio.mobilnystrazak.data;

public class GcmMessage {
	public long time;
	public String title;
	public String msg;
}
