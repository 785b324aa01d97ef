package com.quatetro.openhr.topology;

import java.util.Map;

/**
 * A node of an OpenHR server function.
 */
public interface IOpenHRServerNode extends INode {

	/**
	 * @return the configuration properties of the node, by name
	 */
	Map<String, String> getParameters();

	/**
	 * @return the port of the node's administration service
	 */
	int getAdminPort();
}
