/*
 * Authenticates a user in two stages. Local checks run first on the user ID, password and optional
 * new password. The first failure returns a result with code "99" and a localized error, and the
 * server is never contacted. If all checks pass, an authentication request goes through the server
 * context, and the reply is copied into a new AuthenticationResult. Messages come from a resource
 * bundle chosen once, by the language given at construction.
 */
package com.quatetro.dispatcher.service.login;

import com.quatetro.dispatcher.ServerContext;
import com.quatetro.dispatcher.message.HRMsgAuthentifyUc10User;
import com.quatetro.dispatcher.message.HRResultAuthentifyUc10User;
import com.quatetro.io.PasswordUtils;
import com.quatetro.openhr.exception.AuthenticationException;
import com.quatetro.openhr.security.Authentication;
import com.quatetro.wutil.WLocalizedResources;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * 一个认证环境的上下文环境运行或者登录的相关BEAN，
 * 通过构造函数进行统一化管理
 */
public class LoginContext
{
  /**
   * 服务器上下文
   */
  private final ServerContext serverContext ;
  
  /**
   * Resources処理用変数
   */
  private final WLocalizedResources messages ;
  
  /**
   * 实例化一个对象
   * Instanciation
   * @param serverContext the server context
   * @param lang the language of the messages
   */
  public LoginContext (ServerContext serverContext, char lang)
  {
    super () ;
    // Validate.isTrue throws IllegalArgumentException for a null context.
    Validate.isTrue ( serverContext != null, "The given context is null" ) ;

    this.serverContext = serverContext ;
    
    // Every error message this context builds uses this single language.
    this.messages = WLocalizedResources.getLocalizedResources (
      "hr-openhr-server-core-str",
      lang
    ) ;
  }
  
  public void setServerContext (ServerContext serverContext){
    
  }

 /**
  * 根据用户名和密码进行认证。
  * @param userId 用户名
  * @param password 用户密码
  * @param newPassword 新密码
  * @return an instance of {@link AuthenticationResult}
  * @throws AuthenticationException if an error occur
  */
  public AuthenticationResult authenticate ( 
              String userId, 
              String password,
              String newPassword
              ) throws AuthenticationException
  {
      //判断是否存在用户名称ID
    if (userId != null) 
    {
      // 检查用户ID是否包含非法字符
      if (!PasswordUtils.isValidUserId (userId)) 
      {
        // Invalid characters are checked before length, so a too-long ID with a bad character
        // reports ID100, not ID101.
        AuthenticationResult result = new AuthenticationResult ();
        
        // "99" matches AuthenticationResult's ERROR code, so authenticationFailed() is true.
        // isErrorAvailable() stays false because it only matches "03", yet getError() still
        // returns this error.
        result.setReturnCode ("99"); 
        result.setError (
          new Authentication.Error (
            "999999",
            messages.getString(
              "ID100",
              "The given user ID contains at least an invalid character")));
        
        return (result);
      }
      
      // 验证用户ID最大长度（8个字符）
      if (userId.length () > 8) {
        // An ID of 9 characters, such as "ABCDEFGHI", is rejected, while 8 passes.
        AuthenticationResult result = new AuthenticationResult ();
        result.setReturnCode ("99"); 
        result.setError (
          new Authentication.Error (
            "999999",
            messages.getString(
              "ID101",
              "The given user ID is too long (8 characters max)")));
        return (result);
      }

  //验证密码错误信息组织
     
      if ( password == null ) 
      {
        // Only null is caught here; an empty password goes on to isValidPassword.
        AuthenticationResult result = new AuthenticationResult ();
        
        result.setReturnCode ("99"); 
        result.setError (
          new Authentication.Error ( "999999",
                      messages.getString(
                                        "ID105",
                                        "There is no defined password")
                    ));
        return (result);
      }
      else 
      {
          if ( !PasswordUtils.isValidPassword (password) ) 
        {
          AuthenticationResult result = new AuthenticationResult ();
          
          result.setReturnCode ("99"); 
          result.setError (
            new Authentication.Error (
              "999999",
              messages.getString(
                "ID103",
                "The given password contains at least an invalid character"
              )
              ));
          return (result);
        }
          
        // The limit is 30 characters, so 31 is rejected.
        if (password.length () > 30) 
        {
          AuthenticationResult result = new AuthenticationResult ();
          result.setReturnCode ("99"); 
          result.setError (
            new Authentication.Error (
              "999999",
              messages.getString(
                "ID104",
                "The given password is too long (30 characters max)"
              )
              ));
          return (result);
        }
      }
      
      // 新密码验证
      if (newPassword != null) 
      {
        // The new password is checked only when it is non-null, so an empty string still goes
        // through these checks.
        if (!PasswordUtils.isValidPassword (newPassword))
        {
          AuthenticationResult result = new AuthenticationResult ();
          
          result.setReturnCode ("99"); 
          result.setError (
            new Authentication.Error (
              "999999",
              messages.getString(
                "ID106",
                "The given new password contains at least an invalid character"
              )
              ));
          return (result);
        }
        
        if (newPassword.length () > 30) 
        {
          AuthenticationResult result = new AuthenticationResult ();
          
          result.setReturnCode ("99"); 
          result.setError (
            new Authentication.Error (
              "999999",
              messages.getString(
                "ID107",
                "The given new password is too long (30 characters max)"
              )
              ));
          return (result);
        }
      }    
    }
    else // UserId是空的，直接跳出认证
        {
            // A null user ID returns at once, before any password check.
            AuthenticationResult result = new AuthenticationResult ();

            result.setReturnCode ("99"); 
            result.setError (
              new Authentication.Error ( "999999", 
                          messages.getString(
                                      "ID102", 
                                      "The user ID isn't defined")
                          ));
            return (result);
        }
    
   //用户名与密码都定义了之后就进入验证用户信息阶段
    HRMsgAuthentifyUc10User request = new HRMsgAuthentifyUc10User () ;

    request.setUserId (userId) ;
    request.setPassword (password) ;
    
    // A null, empty or whitespace-only new password is not sent, so the request carries no
    // password change.
    if (
      ( !StringUtils.isBlank (newPassword) )
    ) 
    {
      request.setNewPassword (newPassword) ;
    }
    
    HRResultAuthentifyUc10User response = null ;
    
    try 
    {
      // IllegalArgumentException and IOException are both turned into AuthenticationException;
      // only the I/O case keeps the original exception as its cause.
      response = (HRResultAuthentifyUc10User) serverContext.sendMessage (request) ;
    }
    catch ( IllegalArgumentException e )
    {
      throw new AuthenticationException ( e.getMessage ()) ;
    }
    catch ( IOException e )
    {
      throw new AuthenticationException ( 
          "I/O error when processing a AUTHENTIFY_UC10_USER request", e) ;
    }
    
    // The common fields are copied on every outcome, while error and warning are set only in the
    // branches below.
    AuthenticationResult result = new AuthenticationResult () ;

    result.setEndFlag (response.isEndFlag ()) ;
    result.setLabel (response.getLabel ()) ;
    result.setLanguage (response.getLanguage ()) ;
    result.setPgp (response.getPgp ()) ;
    result.setReturnCode (response.getReturnCode ()) ;

    // On failure the server's own error is used when it reports one; otherwise the generic ID108
    // message is used.
    if ( response.authenticationFailed () ) 
    {
      if (response.isErrorAvailable ()) 
      {
        result.setError ( response.getError() ) ;
      }
      else 
      {
        result.setError (
          new Authentication.Error ( "999999", 
                      messages.getString(
                        "ID108", 
                        "Authentication failed"
                        )
                      ));
      }
    } 
    
    else if (response.authenticationSucceeded ()) 
    {
      // A warning is attached only when the success carried one.
      if (response.isWarningAvailable ()) 
      {
        result.setWarning ( response.getWarning () ) ;
      }
    }
    
    // The user ID comes from the response whatever the outcome.
    result.setUserId (response.getUserId ()) ;
    
    return result ;
  }
}
