package com.quatetro.openhr.topology;

/**
 * Gives the system topology, loading it when needed.
 */
public interface ISystemTopologyProvider {

	/**
	 * @return the topology, or null if it cannot be loaded
	 */
	ISystemTopology getSystemTopology();

	/**
	 * Forgets the loaded topology, so the next {@link #getSystemTopology()} loads it again.
	 */
	void refreshTopology();
}
