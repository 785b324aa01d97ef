/*
 * Decodes the reply to an open-virtual-session request into a flat set of session properties and a
 * list of roles. doRead first checks the message code, then reads a two-character return code.
 * Only when that code is "00" does it go on to read the remaining fixed-width fields and the role
 * list, in wire order. The getters expose whatever the last successful read left in place.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.openhr.IHRRole;
import com.quatetro.openhr.impl.HRRoleImpl;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class HRResultOpenVirtualSession extends HRResult
{
	@Override public String getMessageCode()
	{
		return MessageDescription.R_OPEN_VIRTUAL_SESSION.getCode();
	}
	
	@Override public void doRead(HRMessage requestMsg) throws IOException
	{
			checkCode(MessageDescription.R_OPEN_VIRTUAL_SESSION.getCode());
			returnCode = getString(2);

			// On any code other than "00", every later field keeps its previous value: its default
			// on a fresh instance, or the last successful read's on a reused one.
			if (!("00".equals(returnCode)))
				return;
			virtualSessionId = getString(64);
			userId = getString(25);
			label = getString(100);
			language = getChar();
			pgp = getString(9);
			internal = getBoolean();
			connectionTimestamp = getTS();
			lastActivityTimestamp = getTS();
			userDossierNudoss = getInteger(9);
			userDossierDataStructure = getString(2);
			// Each field is consumed in sequence, so changing a width or the order here shifts
			// every field after it.
			buffer = getVariableString(8);

			// Cleared first so that a second read does not append to roles from an earlier one.
			roles.clear();
			// A three-digit count; zero or a negative value leaves the list empty, and each role
			// then parses itself from the shared input stream.
			int roleCount = getInteger(3);
			if (roleCount>0)
			{
				for (int i=0;i<roleCount;i++)
				{
					HRRoleImpl role = new HRRoleImpl(in);
					roles.add(role);
				}
			}
	}

	public String getReturnCode()
	{
		return returnCode;
	}

	public String getVirtualSessionId()
	{
		return virtualSessionId;
	}
	
	public boolean isOk()
	{
		return "00".equals(returnCode);
	}
	
	public String getBuffer()
	{
		return buffer;
	}

	public Timestamp getConnectionTimestamp()
	{
		return connectionTimestamp;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public String getLabel()
	{
		return label;
	}
	
	public char getLanguage()
	{
		return language;
	}

	public Timestamp getLastActivityTimestamp()
	{
		return lastActivityTimestamp;
	}

	public String getPgp()
	{
		return pgp;
	}

	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<IHRRole> getRoles()
	{
		return roles;
	}
	
	public String getUserDossierDataStructure()
	{
		return userDossierDataStructure;
	}

	public int getUserDossierNudoss()
	{
		return userDossierNudoss;
	}

	public String getUserId()
	{
		return userId;
	}

	
	private String returnCode;
	private String virtualSessionId;
	private String userId;
	private String label;
	private char language;
	private String pgp;
	private boolean internal;
	private Timestamp connectionTimestamp;
	private Timestamp lastActivityTimestamp;
	private int userDossierNudoss;
	private String userDossierDataStructure;
	private String buffer;
	private List<IHRRole> roles = new ArrayList<IHRRole>();
}
