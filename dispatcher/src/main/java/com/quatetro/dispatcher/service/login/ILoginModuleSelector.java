package com.quatetro.dispatcher.service.login;

import com.quatetro.dispatcher.exception.SelectionException;

/**
 * 该类用于实现认证模块名称与对象之间的转换关系
 */
public interface ILoginModuleSelector
{
  /**
   * 模块选择，根据名称ID，选择某一模块，
   * @param loginModuleName the login module hint
   * @return 对应认证模块的bean ID
   * @throws SelectionException 无法选择时抛出
   */
  public String selectLoginModule (String loginModuleName)
    throws SelectionException ;
}
