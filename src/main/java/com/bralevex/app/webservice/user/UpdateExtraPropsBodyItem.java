/*
 * Pairs a property type id with a chosen option id; one entry of UpdateUserBody.extraProps.
 */
package com.bralevex.app.webservice.user;

import androidx.annotation.Keep;

@Keep
public class UpdateExtraPropsBodyItem
{
	public int propInfoTypeId;
	public int propInfoId;

	public UpdateExtraPropsBodyItem() {}

	public UpdateExtraPropsBodyItem(int propInfoTypeId, int propInfoId)
	{
		this.propInfoTypeId = propInfoTypeId;
		this.propInfoId = propInfoId;
	}
}
