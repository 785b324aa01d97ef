package com.quatetro.dispatcher;

/**
 * The dispatcher creates services by name, keeps them, passes the current time to checkTimeOut on
 * each sweep, and stops them on shutdown.
 */
public interface IDispatcherService extends IStoppable {
    /**
     * Processes the given message
     * 
     * @param message the received user message
     */
    void process(ServiceMessage message);

    /**
     * Processes the given message with security enabled
     * 
     * @param message the received user message
     */
    void processMessageWithSecurityEnabled(ServiceMessage message);

    /**
     * Returns the name of this service
     * 
     * @return the name of this service
     */
    String getServiceName();

    /**
     * Lets this object do what need to be done regularly by timing out and
     * discarding the expired and unused elements
     */
    void checkTimeOut(long time);
}
