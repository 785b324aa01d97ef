package com.quatetro.openhr.service;

import java.io.Serializable;

/**
 * The response of an {@link IService}, sent back serialized to the client.
 */
public interface IServiceResponse extends Serializable {
}
