/*
 * Shared log handles for the module: one main log under the module id, plus one log per area, each
 * obtained once from LogFactory with the module id and an area name.
 */
package com.quatetro.dispatcher;

import com.quatetro.logging.Log;
import com.quatetro.logging.LogFactory;

public interface OPHRSLogger {
    public final static String MODULEID = "ophrs";
    public final static String CLIENT = "client";
    public final static String HR_DESIGN = "hrdesign";
    public final static String SERVICE = "service";
    public final static String JDBC = "jdbc";
    public final static String TRANSACTION = "transaction";
    public final static String IO = "io";
    public final static String STOP_WATCH = "stopWatch";
    public final static String AUTH = "authentication";

    /**
     * Obtained with the module id alone, unlike the area logs below; MessageDispatcher,
     * MessageListener and MessageProcessor all log through it.
     */
    public final static Log main = LogFactory.getLog(MODULEID);
    public final static Log client = LogFactory.getLog(MODULEID, CLIENT);
    public final static Log hrdesign = LogFactory.getLog(MODULEID, HR_DESIGN);
    public final static Log service = LogFactory.getLog(MODULEID, SERVICE);
    public final static Log jdbc = LogFactory.getLog(MODULEID, JDBC);
    public final static Log transaction = LogFactory.getLog(MODULEID, TRANSACTION);
    public final static Log io = LogFactory.getLog(MODULEID, IO);
    public final static Log stopWatch = LogFactory.getLog(MODULEID, STOP_WATCH);
    public final static Log auth = LogFactory.getLog(MODULEID, AUTH);
}
