/*
 * Starts and stops the server's administration endpoint. When an administration port is
 * configured, start builds a Spring context tree around the running server and registers a
 * description MBean. It then serves the admin servlet through an embedded Jetty server and exposes
 * the MBean server through a JMX connector. stop shuts these down in the reverse order, and
 * isRunning reports whether Jetty was started and not yet stopped.
 */
package com.quatetro.dispatcher.admin;

import com.quatetro.admin.server.adaptor.servlet.AdminServlet;
import com.quatetro.admin.server.beans.DescriptionMBean;
import com.quatetro.dispatcher.IOpenHRServer;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.utils.DirectoryManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class AdminService
{
    private OpenHRServer server;

    private Server jetty = null;

    private GenericApplicationContext parentContext = null;

    private ClassPathXmlApplicationContext context = null;

    private JMXConnectorServer cntorServer = null;

    public AdminService(OpenHRServer server)
    {
        this.server = server;
    }

    public void start()
            throws Exception
    {
        String functionName = server.getFunctionName();
        String nodeName = server.getNodeName();
        int adminPort = server.getCommonsConfiguration().getInt("administration.port", 0);
        // A missing administration.port key yields 0, which disables the service. No field is set
        // then, so stop has nothing to close and isRunning stays false.
        if (adminPort == 0) {
            OPHRSLogger.main.debug("No administration port found. Admin service will be disabled.");
            return;
        }

        // Parent application context holding the server object
        parentContext = new GenericApplicationContext();

        // Register server object
        parentContext.getBeanFactory().registerSingleton(
                IOpenHRServer.class.getName(),
                server);
        // The parent context is refreshed before the XML context is built on top of it. That way,
        // beans in the admin XML files can be wired to the server registered under the
        // IOpenHRServer class name.
        parentContext.refresh();

        // Main (admin) application context
        context =
                new ClassPathXmlApplicationContext(new String[] {
                        "classpath*:context/admin/*.xml", // Common beans
                        "classpath*:context/admin/master/*.xml", // Master specific beans
                        "classpath*:context/admin/slave/*.xml" // Slave specific beans
                },
                        parentContext);

        // From here on, the local name server refers to this MBean server from the admin context,
        // not to the OpenHRServer field. Both the description registration and the connector below
        // use it.
        MBeanServer server =
                (MBeanServer) context.getBean(MBeanServer.class.getName());

        server.registerMBean(new DescriptionMBean(functionName, nodeName), new ObjectName("com.quatetro.admin.techbeans:name=Description"));

        // Admin web application deployment
        jetty = new Server();
        jetty.addListener(":" + adminPort);
        jetty.start();

        ServletHttpContext servletContext =
                (ServletHttpContext) jetty.getContext("/");
        servletContext.addServlet("/admin/*", AdminServlet.class.getName());
        servletContext.setAttribute("com.quatetro.dir.conf",
                new File(DirectoryManager.getConfDirName()));
        servletContext.setAttribute("com.quatetro.dir.logs",
                new File(DirectoryManager.getLogDirName()));
        servletContext.setAttribute("com.quatetro.dir.work",
                new File(DirectoryManager.getWorkDirName()));
        // The conf, logs and work directories are published as context attributes before the
        // servlet context is started.
        servletContext.start();

        // JMX Remote connector server.
        JMXServiceURL url = new JMXServiceURL("hessian", "localhost", 80, "/admin");
        Map<String, Boolean> env = new HashMap<String, Boolean>();
        env.put("jmx.remote.x.http.use.external.web.container", Boolean.TRUE);
        // The environment flag tells the connector to use an external web container. The connector
        // is started last, after Jetty and the servlet context are up.
        cntorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
        cntorServer.start();
        OPHRSLogger.main.debug("Admin service successfully started on port <"+adminPort+">");
    }

    public void stop()
            throws Exception
    {
        if (cntorServer != null)
            cntorServer.stop();
        if (jetty != null)
            jetty.stop();
        // Only jetty is reset to null, which is what isRunning checks. Each shutdown step is
        // guarded by a null check, so stop after a disabled start does nothing.
        jetty = null;
        if (context != null)
            context.close();
        if (parentContext != null)
            parentContext.close();
    }

    public boolean isRunning()
    {
        return jetty != null;
    }

}
