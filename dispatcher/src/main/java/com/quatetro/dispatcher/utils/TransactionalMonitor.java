/*
 * Names the two supported transactional monitors, CICS and IMS, as constants. Because the
 * constructor is private, these two are the only instances this class creates. fromName turns free
 * text into one of them, and equals, isCics and isIms compare by name.
 */
package com.quatetro.dispatcher.utils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Transactional monitor supported.
 */
public final class TransactionalMonitor
{
    public static final TransactionalMonitor CICS                  = new TransactionalMonitor("CICS");
    public static final TransactionalMonitor IMS                   = new TransactionalMonitor("IMS");

    /**
     * The name of the transactional monitor.
     */
    private final String name;
	
	private TransactionalMonitor( String name )
	{
		this.name = name;
	}
	
	public String getName()
	{
	    return name;
	}

	@Override
	public boolean equals( Object obj )
	{
	    boolean result = false;
	    
	    if (( obj != null ) && ( obj instanceof TransactionalMonitor ))
	    {
	        TransactionalMonitor monitor = (TransactionalMonitor) obj;
	        
	        // The match is case-sensitive; any case folding happens only in fromName, before a
	        // constant is chosen.
	        if ( name.equals( monitor.name ))
	        {
	            result = true;
	        }
	    }
	    
	    return result;
	}
	
	public boolean isCics()
	{
	    return equals( CICS );
	}
	
	public boolean isIms()
	{
	    return equals( IMS );
	}
	
	@Override
	public String toString()
	{
	    return new ToStringBuilder( this )
	    	.append("name", name )
	    	.toString();
	}
	
	
	public static TransactionalMonitor fromName( String monitorName )
	{
	    TransactionalMonitor monitor = null;
	    
	    // Blank or null input skips matching and returns null rather than throwing.
	    if ( ! StringUtils.isBlank( monitorName ))
	    {
	        // The input is trimmed and compared ignoring case, so " cics " yields CICS, while an
	        // unrecognised name such as "MQ" falls through and returns null.
	        if ( CICS.getName().equalsIgnoreCase( monitorName.trim() ))
	        {
	            monitor = CICS;
	        }
	        else if ( IMS.getName().equalsIgnoreCase( monitorName.trim() ))
	        {
	            monitor = IMS;
	        }
	    }
	    
	    return monitor;
	}
	
}
