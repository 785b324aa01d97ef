/*
 * Base for login modules. It holds a LoginContext and a per-thread language, both set after
 * construction; LoginModuleBasedService sets them when it builds an AbstractLoginModule subclass.
 * Its helpers return the first credential of a given type from a UserDescription. They differ on
 * absence: getPassword throws, while getNewPassword and getCredential return null.
 */
package com.quatetro.dispatcher.service.login;

import com.quatetro.openhr.security.Credential;
import com.quatetro.openhr.security.NewPasswordCredential;
import com.quatetro.openhr.security.PasswordCredential;
import com.quatetro.openhr.security.UserDescription;

import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * 登录模块的抽象基类
 */
public abstract class AbstractLoginModule implements ILoginModule
{
  /**
   * 当前的上下文环境
   */
  private LoginContext context ;
  
  /**
   * Each thread sees only the language it set itself. The context, by contrast, is one field, so a
   * later setContext replaces it for every thread.
   */
  private ThreadLocal<Character> languages = new ThreadLocal<Character>() ;
  
  public AbstractLoginModule () {   
  }

  public void setContext(LoginContext context)
  {
    this.context = context ;
  }
  
  /**
   * Get the password from the description
   * @param description the user description
   * @return the password
   */
  protected final String getPassword ( UserDescription description )
    throws com.quatetro.openhr.exception.SecurityException
  {    
    // If several password credentials exist, the Set's iteration order decides which one is used.
    Set credentials = description.getCredentials ( PasswordCredential.class ) ;
    
    // A missing password is an error, unlike a missing new password below.
    if ( credentials.isEmpty () )
    {
      throw new com.quatetro.openhr.exception.SecurityException (
          "Unable to retrieve user's password from description" ) ;
    }
    
    PasswordCredential passwordCredential = (PasswordCredential) credentials.iterator ().next () ;
    
    return ( passwordCredential.getPassword ()  ) ;
  }
  
  /**
   * Get the new password from the description
   * @param description the user description
   * @return the password
   */
  protected final String getNewPassword ( UserDescription description )
  {    
    Set credentials = description.getCredentials ( NewPasswordCredential.class ) ;
    
    if ( credentials.isEmpty () )
    {
      // Null means no password change was requested.
      return null ;
    }
    
    NewPasswordCredential newPasswordCredential = (NewPasswordCredential) credentials.iterator ().next () ;
    
    return ( newPasswordCredential.getNewPassword ()  ) ;
  }
  
  protected LoginContext getContext () {
    return (context) ;
  }
  
  /**
   * 获取指定类型信用标识
   * @param description 用户描述
   * @param credentialType 信用类
   * @return 具体指定的信用对象，当不存在时，返回null
   */
  protected final Credential getCredential(UserDescription description, Class credentialType) 
  {
    // Validate.isTrue throws IllegalArgumentException when the check fails.
    Validate.isTrue(description != null, "The given user description is null");
    Validate.isTrue(credentialType != null, "The given credential type is null");
    
    Set credentials = description.getCredentials(credentialType);
    
    if(!credentials.isEmpty()) 
    {
      // Only the first credential in the Set's iteration order is returned.
      return ((Credential)  credentials.iterator().next());
    }
    
    return null;
  }
  
  protected char getLanguage() {
    // setLanguage must have run on the calling thread first; otherwise get() returns null and
    // charValue throws a NullPointerException.
    return (languages.get().charValue()) ;
  }
  
  public void setLanguage(char language) {
    languages.set((Character) language) ;
  }
}
