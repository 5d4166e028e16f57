/*
 * Sign-in payload with token, user and department details. lat, lon, department_name and the five
 * alert_number fields have counterpart keys in Prefs.
 */
package com.lorrorio.mobilnystrazak.data;

public class SignInData {

	public String token;
	public int user_id;
	public double lat;
	public double lon;
	public String department_name;
	public String name;
	public String street;
	public String postcode;
	public String city;
	public String phone;
	public String email;
	public int department_id;
	public int group_id;
	public String lastname;
	public String street_no;

	public String alert_number;
	public String alert_number2;
	public String alert_number3;
	public String alert_number4;
	public String alert_number5;
	
	
}
