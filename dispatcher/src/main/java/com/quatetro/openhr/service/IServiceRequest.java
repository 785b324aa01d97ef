package com.quatetro.openhr.service;

import java.io.Serializable;

/**
 * The request a client sends, serialized, to an {@link IService}.
 */
public interface IServiceRequest extends Serializable {
}
