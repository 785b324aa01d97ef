package com.quatetro.dispatcher.service.login;

import com.quatetro.openhr.security.Notifications;
import com.quatetro.openhr.security.UserDescription;

/**
 * 用来直接进行用户身份认证的模块
 * 在公用服务中实现多个认证模块的支持，而该类是认证模块的接口类
 */
public interface ILoginModule
{
  /**
   * 认证请求的接口
   * @param description an instance of {@link UserDescription}
   * @return an instance of {@link Notifications}
   * @throws com.quatetro.openhr.exception.SecurityException if an error occurred
   */
  Notifications process(UserDescription description) 
  throws com.quatetro.openhr.exception.SecurityException;
}
