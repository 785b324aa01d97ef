package com.quatetro.openhr.topology;

/**
 * The system topology that the HR Design server describes: the functions (servers, archive
 * volumes...) of the environment, with their nodes and parameters.
 */
public interface ISystemTopology {

	IEnvironment getEnvironment();
}
