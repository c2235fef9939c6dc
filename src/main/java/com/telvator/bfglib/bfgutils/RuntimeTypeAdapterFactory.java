package com.telvator.bfglib.bfgutils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Reads and writes a base type's registered subtypes with a "type" label naming each one, so that
 * a field declared as the base type is read back as the subtype it was written from. Hands on to
 * gson-extras' RuntimeTypeAdapterFactory (labels are the subtypes' simple names).
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory
{
	private final com.google.gson.typeadapters.RuntimeTypeAdapterFactory<T> mFactory;

	private RuntimeTypeAdapterFactory(Class<T> baseType)
	{
		mFactory = com.google.gson.typeadapters.RuntimeTypeAdapterFactory.of(baseType);
	}

	public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType)
	{
		return new RuntimeTypeAdapterFactory<T>(baseType);
	}

	public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type)
	{
		mFactory.registerSubtype(type);
		return this;
	}

	@Override
	public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type)
	{
		return mFactory.create(gson, type);
	}
}
