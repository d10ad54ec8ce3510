package com.obdalia.gasvisor.view;

/**
 * Interface define simple store which can be used for sharing objects
 * between activities
 * 
 */
public interface StoringContext {
	
	/**
	 * @param key
	 * @return See {@link java.util.Map#containsKey(Object)}
	 */
	boolean contains(String key);
	
	/**
	 * @param key
	 * @param object
	 */
	void storeObject(String key, Object object);
	
	/**
	 * @param key
	 * @return See {@link java.util.Map#get(Object)}
	 */
	Object getObject(String key);

}
