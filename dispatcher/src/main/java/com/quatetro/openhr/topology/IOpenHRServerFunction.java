package com.quatetro.openhr.topology;

import java.util.Map;

/**
 * A function of type {@link IFunction.Type#OPENHR_SERVER}; its nodes are
 * {@link IOpenHRServerNode}s.
 */
public interface IOpenHRServerFunction extends IFunction {

	/**
	 * @return the configuration properties of the function, by name
	 */
	Map<String, String> getParameters();
}
