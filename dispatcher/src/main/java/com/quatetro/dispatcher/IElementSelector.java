package com.quatetro.dispatcher;

/**
 * Interface for selecting elements.
 */
public interface IElementSelector {
    /**
     * Returns true if the given element matches the searched criteria
     * @param element the element to check
     * @return true if the given element matches
     */
    boolean selects(final Object element);
}
