package com.quatetro.openhr;

/**
 * A role granted to a user in a virtual session (see {@link com.quatetro.openhr.impl.HRRoleImpl}).
 */
public interface IHRRole {
}
