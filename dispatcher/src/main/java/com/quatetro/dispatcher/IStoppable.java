package com.quatetro.dispatcher;

/**
 * Interface for stopping an object
 *
 */
public interface IStoppable {
    /**
     * Stops this instance and removes any resources which could be allocated to it
     * @exception Exception if an exception occurs
     */
    void stop() throws Exception;
}
