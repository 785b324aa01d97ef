package com.quatetro.openhr.topology;

import java.util.List;

/**
 * A function of the environment: a named role, such as an OpenHR server or an archive volume,
 * played by one or more nodes.
 */
public interface IFunction {

	/**
	 * Types of function.
	 */
	enum Type {
		/** An OpenHR server (a dispatcher); see {@link IOpenHRServerFunction} */
		OPENHR_SERVER,
		/** A volume where BLOB files are archived; see {@link IArchiveVolumeFunction} */
		ARCHIVE_VOLUME
	}

	String getName();

	Type getType();

	/**
	 * @return whether several nodes play this function together
	 */
	boolean isClustered();

	/**
	 * @return the nodes, in the order of the topology
	 */
	List<INode> getNodes();

	/**
	 * @return the node of this name, or null if there is none
	 */
	INode getNode(String name);
}
