/*
 * Represents access levels as a fixed set of constants (NONE = 0, GENERIC_USER = 1, EVERY_USER =
 * 2) whose identity is the numeric level alone. equals and hashCode both use only that number. The
 * is* predicates are built on equals. Text IDs from configuration are mapped through byId, which
 * throws on bad input, while integers are mapped through fromLevel, which returns null instead.
 */
package com.quatetro.dispatcher.utils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Defines the several security levels.
 */
public final class SecurityLevel
{
    public static final SecurityLevel NONE              = new SecurityLevel( 0, "None"          );
    public static final SecurityLevel GENERIC_USER      = new SecurityLevel( 1, "Generic User"  );
    public static final SecurityLevel EVERY_USER        = new SecurityLevel( 2, "Every User"    );

    private final int level                             ;
    private final String label;

    public SecurityLevel( int level, String label )
    {
        this.label = label;
        this.level = level;
    }
    
    public String getLabel()
    {
        return label;
    }
    
    public int getLevel()
    {
        return level;
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder( this )
            .append("label", label )
            .append(  "level", level)
            .toString();
    }

    @Override
    public boolean equals( Object obj )
    {
        boolean result = false;
        
        // Only the numeric level is compared, so a separately built SecurityLevel(1, "x") equals
        // GENERIC_USER even though the labels differ.
        if (( obj != null ) && ( obj instanceof SecurityLevel ))
        {
            SecurityLevel level = (SecurityLevel) obj;
            
            if ( level.level == this.level )
            {
                result = true;
            }
        }
        
        return result;
    }

    @Override
    public int hashCode()
    {
        // Using the level as the hash keeps hashCode consistent with equals, which ignores the
        // label.
        return level;
    }

    public boolean isSecurityEnabled()
    {
        // True for levels 1 and 2; NONE, and any other level made through the public constructor,
        // counts as disabled.
        return    equals( GENERIC_USER )
               || equals( EVERY_USER   );
    }
    
    public static SecurityLevel byId( String id )
    {
        // Validate.isTrue throws IllegalArgumentException for a null, empty or whitespace-only ID,
        // so both failure paths of this method raise the same exception type.
        Validate.isTrue( !StringUtils.isBlank( id ), "The given ID is blank <" + id + ">" );
        
        // Matching is exact and case-sensitive: "None" or " none" are not trimmed or folded and
        // end in the exception below.
        if ( "none".equals( id ))
        {
            return NONE;
        }
        else if ( "generic_user".equals( id ))
        {
            return GENERIC_USER;
        }
        else if ( "every_user".equals( id ))
        {
            return EVERY_USER;
        }
        else
        {
            throw new IllegalArgumentException( "Invalid security level ID <" + id + ">. Expected values are [none, generic_user, every_user]" );
        }
    }
    
    
    public static SecurityLevel fromLevel( int level )
    {
        SecurityLevel result = null;
        
        switch( level )
        {
            case 0:
            {
                result = SecurityLevel.NONE;
                break;
            }

            case 1 :
            {
                result = SecurityLevel.GENERIC_USER;
                break;
            }
            
            case 2 :
            {
                result = SecurityLevel.EVERY_USER;
                break;
            }
            
            // Any other number, such as 3 or -1, leaves result null instead of throwing, so
            // callers must check for null.
            default:
            {
                break;
            }
        }
        
        return result;
    }
    
    public boolean isNone()
    {
        return equals( NONE );
    }
    
    public boolean isGenericUser()
    {
        return equals( GENERIC_USER );
    }
    
    public boolean isEveryUser()
    {
        return equals( EVERY_USER );
    }
    
}
