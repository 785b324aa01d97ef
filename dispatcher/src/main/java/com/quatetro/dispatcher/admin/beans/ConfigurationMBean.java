/*
 * Exposes read-only configuration data of the running server over JMX: the release version, the
 * conf, logs and work directories, the server's configuration entries and the Java system
 * properties. The attribute table declares each of these by name, matching the getters minus their
 * get prefix. getConfiguration copies the server configuration into a sorted map with password
 * values hidden.
 */
package com.quatetro.dispatcher.admin.beans;

import com.quatetro.Release;
import com.quatetro.dispatcher.IOpenHRServer;
import com.quatetro.dispatcher.utils.DirectoryManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.CompositeData;

import mx4j.AbstractDynamicMBean;

import org.apache.commons.configuration.Configuration;

public class ConfigurationMBean
        extends AbstractDynamicMBean
{
    private IOpenHRServer server;

    public IOpenHRServer getServer()
    {
        return server;
    }

    public void setServer(IOpenHRServer server)
    {
        this.server = server;
    }

    public String getVersion()
    {
        return Release.LongVersion;
    }

    public String getConfDir()
    {
        return DirectoryManager.getConfDirName();
    }

    public String getLogsDir()
    {
        return DirectoryManager.getLogDirName();
    }

    public String getWorkDir()
    {
        return DirectoryManager.getWorkDirName();
    }

    public Map getConfiguration()
    {
        // Needs setServer to have been called first, because the configuration is read from the
        // injected server on every call.
        return toMap(server.getCommonsConfiguration());
    }

    public Properties getJavaSystemProperties()
    {
        return System.getProperties();
    }

    @Override
    protected String getMBeanDescription()
    {
        return "Configuration";
    }

    @Override
    protected MBeanAttributeInfo[] createMBeanAttributeInfo()
    {
        // All six attributes are read-only: each is declared with isReadable true, isWritable
        // false and isIs false.
        return new MBeanAttributeInfo[] {
                new MBeanAttributeInfo("Version", "java.lang.String",
                        "Application's version", true, false, false),
                new MBeanAttributeInfo("ConfDir", "java.lang.String",
                        "Configuration directory", true, false, false),
                new MBeanAttributeInfo("LogsDir", "java.lang.String",
                        "Logs directory", true, false, false),
                new MBeanAttributeInfo("WorkDir", "java.lang.String",
                        "Work directory", true, false, false),
                new MBeanAttributeInfo("Configuration",
                        CompositeData.class.getName(),
                        "Application's configuration", true, false, false),
                new MBeanAttributeInfo("JavaSystemProperties",
                        CompositeData.class.getName(),
                        "Java system properties", true, false, false)
        };
    }

    private Map<String, Object> toMap(Configuration conf)
    {
        // Entries go into a TreeMap, so the result is sorted by key. A key such as db.password is
        // listed with the value *** instead of its real value, while other values are stored as
        // returned by getProperty.
        Map<String, Object> map = new TreeMap<String, Object>();
        Iterator<String> keys = conf.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object property = conf.getProperty(key);
            // Mask password values
            if (key.contains("password")) property="***";
            map.put(key, property);
        }
        return map;
    }
}
