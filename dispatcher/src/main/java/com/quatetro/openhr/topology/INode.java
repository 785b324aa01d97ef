package com.quatetro.openhr.topology;

/**
 * A node (a machine or process) that plays a function.
 */
public interface INode {

	String getName();
}
