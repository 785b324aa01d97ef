package com.quatetro.openhr.security;

import java.io.Serializable;

/**
 * A proof of identity that a client attaches to a {@link UserDescription}.
 */
public interface Credential extends Serializable {
}
