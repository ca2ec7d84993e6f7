package com.pelvelio.istudiezpro.binding;

public interface KVCObject {
	public <T>T getValueNamed(int nameIndex);
	/**
	 * Values are addressed by property name index, not by string key.
	 */
	public boolean setValueNamed(Object value, int nameIndex, boolean reloadUI);//returns whether value has been applied
}
