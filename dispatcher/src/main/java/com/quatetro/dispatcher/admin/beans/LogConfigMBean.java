/*
 * Lets an administrator read and change the application's log level over JMX. changeLevel rewrites
 * the log configuration file from a template with the new level, then reloads logging from that
 * file. getLevel reads the level of the com.quatetro logger, and the operation table is what makes
 * changeLevel callable through the MBean.
 */
package com.quatetro.dispatcher.admin.beans;

import com.quatetro.commons.log.LogUtils;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.logging.LogFactory;

import java.io.File;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import mx4j.AbstractDynamicMBean;

import org.apache.log4j.Logger;

public class LogConfigMBean
        extends AbstractDynamicMBean
{

    /** Path of the logging configuration template */
    private static final String LOG_CONFIGURATION_TEMPLATE_PATH = "/ophrs_log.properties";

    public String getLogDirectory()
    {
        return DirectoryManager.getLogDirName();
    }

    public void changeLevel(String level)
    {
        try {
            File log4JConfigFile = new File(DirectoryManager.getLogFileName());
            // The file is written first, and logging is reset and reconfigured from its absolute
            // path afterwards. The new level therefore takes effect only once the file has been
            // rewritten.
            LogUtils.setLevel(level,
                    log4JConfigFile, LOG_CONFIGURATION_TEMPLATE_PATH);

            LogFactory.getLogConfig().reset();
            LogFactory.getLogConfig().configure(log4JConfigFile.getAbsolutePath());
        } catch (Exception e) {
            // Any failure is logged and then rethrown unchecked, with the requested level in its
            // message, so the caller sees the error too.
            OPHRSLogger.main.error("9999", e, new Object[0]);
            throw new RuntimeException("Unable to change the log level to <" + level + ">", e);
        }
    }

    public String getLevel()
    {
        return Logger.getLogger("com.quatetro").getLevel().toString();
    }

    @Override
    protected String getMBeanDescription()
    {
        return "Log configuration";
    }

    @Override
    protected MBeanAttributeInfo[] createMBeanAttributeInfo()
    {
        MBeanAttributeInfo[] attinfo = new MBeanAttributeInfo[2];
        attinfo[0] = new MBeanAttributeInfo("LogDirectory", "java.lang.String",
                "Log directory", true, false, false);
        attinfo[1] = new MBeanAttributeInfo("Level",
                "java.lang.String", "Log level",
                true, false, false);
        return attinfo;
    }

    @Override
    protected MBeanOperationInfo[] createMBeanOperationInfo()
    {
        // Declared as an ACTION with a single String parameter and a void result.
        return new MBeanOperationInfo[] {
                new MBeanOperationInfo(
                        "changeLevel",
                        "Change application's log level",
                        new MBeanParameterInfo[] {new MBeanParameterInfo(
                                "Level",
                                String.class.getName(), "New log level")
                        }, void.class.getName(),
                        MBeanOperationInfo.ACTION)
        };
    }

}
