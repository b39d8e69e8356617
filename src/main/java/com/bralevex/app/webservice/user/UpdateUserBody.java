/*
 * User profile update payload. Boxed and string fields may each stay null, and it carries a list
 * of chosen extra property pairs.
 */
package com.bralevex.app.webservice.user;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class UpdateUserBody
{
	public String nick;
	public Integer gender;
	public Long birthday;
	public String province;
	public String city;
	public String county;
	public String address;
	public String email;
	public String country;
	public String phone;
	public String company;
	public String name;
	public Long salesmanId;
	/**
	 * Each entry pairs a property type id with one selected option id.
	 */
	public List<UpdateExtraPropsBodyItem> extraProps;
}
