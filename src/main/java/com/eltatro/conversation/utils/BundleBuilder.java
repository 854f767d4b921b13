/*
 * Wraps a caller-supplied Bundle so several values can be put in one chained expression; every put
 * writes straight into that Bundle and returns this builder, and build returns the same Bundle
 * object.
 */
package com.eltatro.conversation.utils;

import android.os.Bundle;

public class BundleBuilder
{
	private final Bundle bundle;
	
	public BundleBuilder(Bundle bundle)
	{
		this.bundle = bundle;
	}
	
	public BundleBuilder putBoolean(String name, boolean value)
	{
		bundle.putBoolean(name, value);
		return this;
	}

	public BundleBuilder putLong(String name, long value)
	{
		bundle.putLong(name, value);
		return this;
	}

	public BundleBuilder putString(String name, String value)
	{
		bundle.putString(name, value);
		return this;
	}

	public BundleBuilder putInt(String name, int value)
	{
		bundle.putInt(name, value);
		return this;
	}
	
	public Bundle build()
	{
		return bundle;
	}
}
