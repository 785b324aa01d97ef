package com.quatetro.openhr;

/**
 * A session opened on an OpenHR server, as handed to session-based login modules.
 */
public interface IHRSession {
}
