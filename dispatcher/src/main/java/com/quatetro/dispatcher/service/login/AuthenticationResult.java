package com.quatetro.dispatcher.service.login;

import com.quatetro.openhr.security.Authentication;

/**
 * 一个用来对处理请求的结果进行配置的类
 */
public class AuthenticationResult
{
  /**
   * 返回成功
   */
  public static final String SUCCESS = "00" ;
  
  /**
   * 返回成功，带警告
   */
  public static final String SUCCESS_WITH_WARNING = "01" ;
  
  /**
   * 返回失败
   */
  public static final String FAILURE = "03" ;
  
  /**
   * 错误码
   */
  private static final String ERROR = "99" ;
  
  /**
   * 返回码，判断是否成功
   */
  private String returnCode;
  
  /**
   * The language
   */
  private char language ; 
  
  /**
   * The label
   */
  private String label ;

  /**
   * The PGP string 
   */
  private String pgp ; 

  /**
   * The warning
   */
  private Authentication.Warning warning ;

  /**
   * The error
   */
  private Authentication.Error error ;

  /**
   * The end flag
   */
  private boolean endFlag ;

  /**
   * The user Id.
   */
  private String userId ;
  
  /**
   * 默认构造函数
   */
  public AuthenticationResult () {
    
  }

  /**
   * Copy constructor
   * @param result the result to copy
   */
  public AuthenticationResult (AuthenticationResult result) 
  {
    // A null source gives an empty result with no return code. Both authenticationSucceeded and
    // authenticationFailed then return false.
    if ( result != null )
    {
      endFlag = result.endFlag ;
      label = result.label ;
      language = result.language ;
      pgp = result.pgp ;
      returnCode = result.returnCode ;
      // References are copied, so warning and error objects are shared with the source.
      warning = result.warning ;
      error = result.error ;
      userId = result.userId ;
    }
  }

  /**
   * 认证成功的请况
   */
  public boolean authenticationSucceeded () {
    // "00" and "01" succeed. A null or unknown code is neither success nor failure.
    return (
      ( SUCCESS.equals(returnCode) )
        ||
      ( SUCCESS_WITH_WARNING.equals(returnCode) )
    );
  }
  
  /**
   * 当发生错误的时候才会有错误信息返回
   */
  public boolean isErrorAvailable () {
    // Only "03" reports an error here. "99" counts as failed but returns false.
    return
      (FAILURE.equals(returnCode));
  }
  
  /**
   * 当发生警告的时候才会有警告返回
   */
  public boolean isWarningAvailable () {
    // Only "01" carries a warning.
    return
      (SUCCESS_WITH_WARNING.equals(returnCode));
  }
  
  
  /**
   * 密码检验失败，访问被拒绝
   */
  public boolean authenticationFailed () {
    // Fails on "03" or the private "99". Codes such as "02" match neither this nor success.
    return ( 
      (FAILURE.equals(returnCode)) 
        ||
      (ERROR.equals(returnCode))
    );
  }
  
  public boolean isEndFlag () {
    return (endFlag) ;
  }
  
  /**
   * @return the label
   */
  public String getLabel () 
  {
    return (label) ;
  }
  
  /**
   * @return the language
   */
  public char getLanguage () 
  {
    return (language) ;
  }
  
  /**
   * @return the PGP string
   */
  public String getPgp () 
  {
    return (pgp) ;
  }
  
  /**
   * @return the return code
   */
  public String getReturnCode () 
  {
    return (returnCode) ;
  }
  
  /**
   * Setters are package-private, so results are filled only within this package.
   */
  void setEndFlag (boolean endFlag) {
    this.endFlag = endFlag ;
  }
  
  void setLabel (String label) {
    this.label = label ;
  }
  
  void setLanguage (char language) {
    this.language = language ;
  }
  
  void setPgp (String pgp) {
    this.pgp = pgp ;
  }
  
  void setReturnCode (String returnCode) {
    this.returnCode = returnCode ;
  }

  /**
   * @return the user Id.
   */
  public String getUserId ()
  {
    return ( userId ) ;
  }
  
  /**
   * @param userId the user Id to set
   */
  void setUserId (String userId)
  {
    this.userId = userId ;
  }
  
  /**
   * @return the error
   */
  public Authentication.Error getError () {
    return ( error ) ;
  }
  
  /**
   * @return the warning
   */
  public Authentication.Warning getWarning () {
    return ( this.warning ) ;
  }
  
  void setError (Authentication.Error error) {
    this.error = error ;
  }
  
  void setWarning (Authentication.Warning warning) {
    this.warning = warning ;
  }
  
}
