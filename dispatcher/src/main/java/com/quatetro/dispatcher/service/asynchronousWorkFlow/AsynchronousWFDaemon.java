/*
 * A background thread that sends asynchronous-workflow checking messages on three schedules: high
 * (BR), middle (BS) and low (BT) frequency. init reads the asynchronous_workflow_daemon settings.
 * When an engine name is set, it fills a due-time-ordered TreeSet with one descriptor per
 * schedule. runThread loops forever: it takes the earliest descriptor, sleeps out its remaining
 * wait and sends its message through doService and processMessage. It then refreshes the others'
 * remaining waits and puts the descriptor back with a new start time. The set exists only when
 * getAsynchronousWorkflowDaemon returns true; otherwise runThread has no set to read.
 */
package com.quatetro.dispatcher.service.asynchronousWorkFlow;

import com.quatetro.Release;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.message.HRMsgAsynchronousWorkflowChecking;
import com.quatetro.dispatcher.message.HRResultAsynchronousWorkflowChecking;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.logging.LogFactory;
import com.quatetro.wutil.WThread;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class AsynchronousWFDaemon extends WThread
{
  
  //解析配置文件
  private Configuration configuration;
                  //配置类
  
  //For Server
  private boolean m_AsynchronousWorkFlowDaemon;
                  //是否启用延期异步处理机制
  private String  m_AsynchronousWorkFlowEngine;
                  //异步工作流引擎名称
  
  //消息号
  private  final String m_LowFrequency_MsgCode = "BT";
                  //低频率消息号
  private final String m_MiddleFrequency_MsgCode = "BS";
                    //中频率消息号
  private final String m_HighFrequency_MsgCode = "BR";
                    //高频率消息号
  
  //Containers 容器
  private TreeSet<AsynchronousMessagesDescriptor>  m_ActionGoingToDo_Set;
                    //管理等待执行异步消息处理的各项描述符，按照剩余等待时间长短排序
    
  
  //各项初始化
  private void init(){
    //配置文件中初始化信息（单位：秒）
    long m_LowFrequency_checkInterval = 0L;
    // Intervals are in seconds and stay 0 when the daemon section is absent.
    long m_MiddleFrequency_checkInterval = 0L;
    long m_HighFrequency_checkInterval = 0L;
    
    // An empty subset means no asynchronous_workflow_daemon keys at all. The daemon is then off,
    // the engine is marked <UNDEFINED> and the set below is never built.
    if (configuration.subset("asynchronous_workflow_daemon").isEmpty()){
      if (OPHRSLogger.main.isInfoEnabled()) {
        OPHRSLogger.main.info("1041", new Object[0]);
      }
      m_AsynchronousWorkFlowDaemon = false;
      m_AsynchronousWorkFlowEngine = "<UNDEFINED>";
    } else {
      m_AsynchronousWorkFlowDaemon = true;
      //获取异步工作流引擎名称
      m_AsynchronousWorkFlowEngine = configuration.getString("asynchronous_workflow_daemon.engine_name","");
      // A blank engine name leaves the daemon flag true, but the <UNDEFINED> marker still skips
      // the setup below and makes getAsynchronousWorkflowDaemon return false.
      if (StringUtils.isBlank(m_AsynchronousWorkFlowEngine)) {
        OPHRSLogger.main.error("4009", new Object[0]);
        m_AsynchronousWorkFlowEngine = "<UNDEFINED>";
      }
      // The defaults in seconds are 86400 (24 h), 10800 (3 h) and 900 (15 min).
      m_LowFrequency_checkInterval = configuration.getLong("asynchronous_workflow_daemon.low_frequency_check_interval",24L * 60L * 60L);
      m_MiddleFrequency_checkInterval = configuration.getLong("asynchronous_workflow_daemon.middle_frequency_check_interval",3L * 60L * 60L);
      m_HighFrequency_checkInterval = configuration.getLong("asynchronous_workflow_daemon.high_frequency_check_interval",15L * 60L);
    }
    //在配置文件中判断设置，然后打印必要的启动日志
    if (m_AsynchronousWorkFlowDaemon && !m_AsynchronousWorkFlowEngine.equalsIgnoreCase("<UNDEFINED>"))  {          
      //启动日志1
      OPHRSLogger.main.info("1042",new Object[] {m_AsynchronousWorkFlowEngine });
      //启动日志2~4
      OPHRSLogger.main.info("1043",new Object[] {Long.toString(m_LowFrequency_checkInterval)});
      OPHRSLogger.main.info("1044",new Object[] {Long.toString(m_MiddleFrequency_checkInterval)});
      OPHRSLogger.main.info("1045",new Object[] {Long.toString(m_HighFrequency_checkInterval)});
      
      //进行初始化工作
      //待执行
      m_ActionGoingToDo_Set = new TreeSet<AsynchronousMessagesDescriptor> (new AsynchronousMessagesDescriptor());
      // Seconds become milliseconds, so 900 becomes 900000. All three start at nearly the same
      // moment, which makes BR due first under the default intervals.
      m_ActionGoingToDo_Set.add(new AsynchronousMessagesDescriptor(m_HighFrequency_checkInterval * 1000L , m_HighFrequency_MsgCode));
      m_ActionGoingToDo_Set.add(new AsynchronousMessagesDescriptor(m_MiddleFrequency_checkInterval * 1000L , m_MiddleFrequency_MsgCode));
      m_ActionGoingToDo_Set.add(new AsynchronousMessagesDescriptor(m_LowFrequency_checkInterval * 1000L , m_LowFrequency_MsgCode));
      
      //启动日志5
      OPHRSLogger.main.info("1040", new Object[0]);
    }
  
  }
  
  
  //构造函数1
  public AsynchronousWFDaemon(Configuration configuration){
    // The configuration must be assigned before init, which reads it.
    super("AsyncWorkflowDaemon");
    this.configuration = configuration;
    m_AsynchronousWorkFlowDaemon = false;
    init();
  }
  
  //构造函数2, 服务线程
  public AsynchronousWFDaemon(String dir)
  throws ConfigurationException{
    // Directory and logging are set up first so that the log calls here and in init go to the
    // configured log.
    super("AsyncWorkflowDaemon");
    m_AsynchronousWorkFlowDaemon = false;
    
        // Tell the manager where the main directory is
    DirectoryManager.setMainDir(dir);

        // Set up the logging system
    LogFactory.getLogConfig().configure(DirectoryManager.getLogFileName());

        // Log the startup
    OPHRSLogger.main.info("1001",new Object[]{Release.LongVersion});
    OPHRSLogger.main.info("1002",new Object[]{DirectoryManager.getConfigurationFileName()});

        //配置文件
    configuration = new PropertiesConfiguration
         (DirectoryManager.getConfigurationFileName());
    
    // init runs last because it reads the configuration loaded just above.
    init();
  }
  
  
  //获取异步工作流服务状态
  public boolean getAsynchronousWorkflowDaemon () {
    // Same test init uses to decide whether to build the descriptor set.
    return (m_AsynchronousWorkFlowDaemon && !m_AsynchronousWorkFlowEngine.equalsIgnoreCase("<UNDEFINED>"));
  }
  
  //处理消息
  private void processMessage(HRMsgAsynchronousWorkflowChecking message)
  {
    String messageCode = null;
        //The result of message
    HRResultAsynchronousWorkflowChecking result;
        
        //第一阶段，发送消息
    try 
    {
      // An IOException ends this message chain without a retry; the daemon loop carries on with
      // the next due check.
      result = (HRResultAsynchronousWorkflowChecking) OpenHRServer.getContext().sendMessage(message);
    }catch (IOException e) 
    {
      return;
    }
        
        // second step : process the RESULT
    String stoppingFlag = result.getStoppingFlag();
    // Flag "0" means continue. The same message object is resent with the code the server
    // returned, through a recursive call per step, until another flag comes back.
    if(stoppingFlag.equals("0"))
    {
      //继续处理服务器返回的消息号
      messageCode = result.getAsynchronousWorkflowChecking_MsgCode();
            
      message.setMessageCode(messageCode);
      this.processMessage(message);
            
    }           
       
  }

  
  
  //处理具体异步表的消息接口
  private void doService(String MessageCode) {
   //创建信息对象
   HRMsgAsynchronousWorkflowChecking message = new HRMsgAsynchronousWorkflowChecking(m_AsynchronousWorkFlowEngine);
   
   //获取并写入消息号
   message.setMessageCode(MessageCode);
   //处理消息
   processMessage(message);
   
  }
  
  //休眠时间等待
  private void doNoThing(long mm){
    // An interrupt ends the sleep early and is ignored, so the service below runs before the full
    // wait has passed.
    try {
      Thread.sleep(mm);
    } catch (InterruptedException e) {}
  }
  
  
  
  public void checkAsynchronousWFDaemon() {
    
    // Calls made while the thread is already alive do nothing.
    if (!isAlive()) {
      start();
     }
  }
  
  
  
  
 //线程执行体
  public void runThread() {
    // No exit condition; each pass serves exactly one descriptor.
    while(true){
      // The earliest due descriptor is taken out before its start time changes, since changing the
      // ordering key of an element still inside a TreeSet would break the set's order.
      AsynchronousMessagesDescriptor actionToDo = m_ActionGoingToDo_Set.first();
      if(!m_ActionGoingToDo_Set.remove(actionToDo)){
      }
      //等待
      if(actionToDo.getReste_WaitDelay() > 0){
        // The cached wait was last refreshed at the end of the previous pass. For example, with BR
        // at 900 s and BS at 10800 s, after BR's first run BS has about 9900000 ms left.
        doNoThing(actionToDo.getReste_WaitDelay());
      }
      //处理消息
      doService(actionToDo.getMsgCode());
      
      //整理时间
      Iterator<AsynchronousMessagesDescriptor> iter  = m_ActionGoingToDo_Set.iterator();
      while (iter.hasNext()){
          // Only the remaining wait changes here, not start plus delay, so the set's order stays
          // valid during iteration.
          iter.next().reSetWaitDelay();
       }
      //调整本轮等待
      actionToDo.reSetDepart_waitTime();
      
      //加入集合
      m_ActionGoingToDo_Set.add(actionToDo);
    }
  }
  
  
}
