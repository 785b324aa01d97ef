package com.quatetro.admin.server.beans;

import javax.management.MBeanAttributeInfo;

import mx4j.AbstractDynamicMBean;

/**
 * Read-only description of the administered server: the names of its function and of its node in
 * the system topology (null when not known).
 */
public class DescriptionMBean
        extends AbstractDynamicMBean
{
    private final String functionName;

    private final String nodeName;

    public DescriptionMBean(String functionName, String nodeName)
    {
        this.functionName = functionName;
        this.nodeName = nodeName;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    @Override
    protected String getMBeanDescription()
    {
        return "Description";
    }

    @Override
    protected MBeanAttributeInfo[] createMBeanAttributeInfo()
    {
        return new MBeanAttributeInfo[] {
                new MBeanAttributeInfo("FunctionName", "java.lang.String",
                        "Name of the server's function", true, false, false),
                new MBeanAttributeInfo("NodeName", "java.lang.String",
                        "Name of the server's node", true, false, false)
        };
    }
}
