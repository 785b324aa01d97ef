package com.quatetro.admin.server.adaptor.servlet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx4j.tools.remote.caucho.hessian.HessianServlet;

import org.apache.commons.io.FileUtils;

/**
 * The admin web endpoint, mapped on <code>/admin/*</code> of the admin Jetty.
 * <ul>
 * <li>POST: JMX over Hessian. The JMX connector server is bound at
 * <code>service:jmx:hessian://localhost:80/admin</code> on this external web container, whatever the
 * host and port the clients use (<code>service:jmx:hessian://[host]:[administration.port]/admin</code>),
 * so every call is handed to it under that address.</li>
 * <li>GET <code>/admin/[fileName]</code>: downloads a file of the admin work directory
 * (<code>[work]/admin</code>, the servlet context attribute "com.quatetro.dir.work"), as described by
 * OpenMBeanHelper.createDownloadableReference. Any other name gives a 404.</li>
 * </ul>
 */
public class AdminServlet
        extends HessianServlet
{
    private static final long serialVersionUID = 1L;

    /** Scheme, host and port of the address at which AdminService binds the connector server */
    private static final String CONNECTOR_BASE_URL = "http://localhost:80";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            download(request, response);
        } else {
            super.service(request, response);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Object invoke(String url, Object service, Method method, Map headers, Object[] args)
            throws Exception
    {
        return super.invoke(CONNECTOR_BASE_URL + new URL(url).getPath(), service, method, headers, args);
    }

    private void download(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        File workDir = (File) getServletContext().getAttribute("com.quatetro.dir.work");
        File file = new File(new File(workDir, "admin"), name);
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String contentType = getServletContext().getMimeType(name);
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        response.setHeader("Content-Length", Long.toString(file.length()));
        FileUtils.copyFile(file, response.getOutputStream());
    }
}
