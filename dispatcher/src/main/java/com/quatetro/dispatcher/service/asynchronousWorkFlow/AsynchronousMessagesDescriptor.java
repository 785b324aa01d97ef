/*
 * Describes one periodic check as a message code, a wait delay in milliseconds and the time the
 * current wait started, so its due time is start plus delay. A sorted set uses compare to order
 * descriptors by that due time. reste_waitDelay caches the time still to wait. reSetWaitDelay
 * refreshes it against the clock, and reSetDepart_waitTime starts a new cycle.
 */
package com.quatetro.dispatcher.service.asynchronousWorkFlow;

import java.util.Comparator;

/**
 * Serves as its own Comparator: the no-arg instance exists only to order a sorted set by due
 * time. An earlier due time comes first.
 */
public class AsynchronousMessagesDescriptor implements Comparator<AsynchronousMessagesDescriptor>
  {
    
    /**
     * Full period in milliseconds. It is fixed at construction and, with depart_waitTime, forms
     * the ordering key.
     */
    private long m_waitDelay;
                     //等待的毫秒数
    private String m_MsgCode;
                     //消息号

    private long depart_waitTime = 0L;
                     //初始时间

    private  long reste_waitDelay;
                     //剩余等待毫秒数，减少判断和计算


// *==========================================  构造部分  =====================================begin

    
    public AsynchronousMessagesDescriptor()
        {
          super();
          m_waitDelay = 0L;
          m_MsgCode = " ";
          // The no-arg instance only serves as the comparator, so its fields never describe a real
          // check and reste_waitDelay stays 0.
          depart_waitTime = 0L;
          
        }
                                                       //构造函数I

    public AsynchronousMessagesDescriptor(long waitDelay, String MsgCode)
        {
          super();
          m_waitDelay = waitDelay;
          m_MsgCode = MsgCode;
          // The start time is taken now, so the first due time is the construction time plus
          // waitDelay.
          depart_waitTime = System.currentTimeMillis();
          reste_waitDelay = m_waitDelay;
         
          
        }                                                       //构造函数II
        
// *==========================================  构造部分  =====================================end

    
    public String getMsgCode(){
      return m_MsgCode;
    }
        
    public long getReste_WaitDelay(){
      return reste_waitDelay;
    }
    
    
    
    public void reSetWaitDelay(){
      // Remaining wait is the delay minus the time elapsed since the start. For example, a delay
      // of 900000 ms started 1000 ms ago gives 899000, and an overdue entry goes negative.
      reste_waitDelay = m_waitDelay - System.currentTimeMillis() + depart_waitTime;
    }
    
    public void reSetDepart_waitTime(){
      // Begins a new cycle: the start becomes now and the remaining wait is the full delay again.
      depart_waitTime = System.currentTimeMillis();
      reste_waitDelay = m_waitDelay;
    }
    


    
    public int compare(AsynchronousMessagesDescriptor o1, AsynchronousMessagesDescriptor o2)
        {
          // Orders by due time, and equal due times fall back to the message code. Only the same
          // due time and the same code give 0, which a TreeSet treats as a duplicate.
          if (o1.depart_waitTime + o1.m_waitDelay > o2.depart_waitTime + o2.m_waitDelay)
            return 1;
          else if (o1.depart_waitTime + o1.m_waitDelay < o2.depart_waitTime + o2.m_waitDelay)
            return -1;
          else
            return o1.getMsgCode().compareTo(o2.getMsgCode());
        }
}
