/*
 * A pager position and a string tag that an object can be given and report back.
 */
package com.pelvelio.istudiezpro.fragments;

public interface TaggableObject
{
	int getPagerIndex();
	void setPagerIndex(int index);

	String getStringTag();
	void setStringTag(String stringTag);
}
