package com.quatetro.openhr.topology;

import java.util.List;
import java.util.Map;

/**
 * The functions of an environment and the parameters shared by all functions of a type.
 */
public interface IEnvironment {

	/**
	 * @param name a function name, blanks around it ignored
	 * @return the function, or null if there is none of this name
	 */
	IFunction getFunction(String name);

	/**
	 * @return the functions of the given type, in the order of the topology
	 */
	List<IFunction> getFunctions(IFunction.Type type);

	/**
	 * @return the default function of the given type, or null if it has none
	 */
	IFunction getDefaultFunction(IFunction.Type type);

	/**
	 * @return the parameters shared by the functions of the given type, by name (empty if none)
	 */
	Map<String, String> getGlobalParameters(IFunction.Type type);
}
