package com.quatetro.dispatcher.service.login.impl;

import com.quatetro.dispatcher.exception.SelectionException;
import com.quatetro.dispatcher.service.login.ILoginModuleSelector;

import java.util.Map;

/**
 * This class is a simple implementation for the
 * {@link ILoginModuleSelector} interface.
 * <p>
 * This implementation maps the given string to a beanid in a bean factory.
 * In order to build the mappings between Strings and beanids, a
 * <code>Map</code> object can be passed at construction time or set
 * afterwards.
 */
public class MapBasedLoginModuleSelector implements ILoginModuleSelector {
	
	/**
	 * Map of mappings between Strings and beanids.
	 */
	private Map<String, String> mappings;
	
	/**
	 * Builds a <code>MapBasedLoginModuleSelector</code> instance and
	 * initializes the map of mappings with the given map of mappings.
	 * 
	 * @param mappings
	 *          a map of mappings beetween Strings and beanids.
	 */
	public MapBasedLoginModuleSelector(Map<String, String> mappings) {
		this.mappings = mappings;
	}
	
	/**
	 * Builds a <code>MapBasedLoginModuleSelector</code> instance.
	 */
	public MapBasedLoginModuleSelector() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String selectLoginModule(String contextHint) throws SelectionException {
		return mappings.get(contextHint);
	}
	
	/**
	 * Sets the map of mappings beetween Strings and beanids.
	 * 
	 * @param mappings
	 *          the map of mappings
	 */
	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

}
