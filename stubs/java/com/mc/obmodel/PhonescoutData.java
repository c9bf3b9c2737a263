// Replacement for the data model's root data set of the feature (owner of the customer and the devices).
package com.mc.obmodel;

public class PhonescoutData extends DataCollection
{
	PhonescoutData()
	{
	}
}
