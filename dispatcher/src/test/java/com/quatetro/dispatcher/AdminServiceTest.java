/*
 * Starts one server process in a temporary home for the whole class and opens one JMX connection
 * to its admin port. Every test reads the Description, Configuration, LogConfig or LogRetrieval
 * beans through that shared static connection, so startServer must have succeeded first. All tests
 * hit the same server, so logLevelIsReadAndChanged ends by setting the level back to INFO, the
 * value it first reads. stopServer closes the connector before killing the process.
 */
package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatetro.Release;

/**
 * The admin service of a running server, reached as an admin client reaches it: JMX over Hessian with MX4J's
 * client, and the downloads over HTTP.
 */
public class AdminServiceTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;
    private static int adminPort;
    private static JMXConnector connector;
    private static MBeanServerConnection mbeans;

    @BeforeClass
    public static void startServer() throws Exception {
        home = new ServerHome(folder.getRoot());
        // The admin port is chosen before start and kept in a field, because both the JMX service
        // URL and the download URL in logsAreDownloadedAsAZip are built from it.
        adminPort = ServerHome.freePort();
        home.set("administration.port", Integer.toString(adminPort));
        home.set("global.name", "OPHRS");
        home.set("global.node", "NODE1");
        home.set("hr_design.password", "secret");
        // The settings are made before start(), so the server starts with them.
        home.start();
        JMXServiceURL url = new JMXServiceURL("service:jmx:hessian://localhost:" + adminPort + "/admin");
        // MX4J's Hessian client provider is found on the class path
        connector = JMXConnectorFactory.connect(url);
        mbeans = connector.getMBeanServerConnection();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // connector is still null when startServer failed before connecting; the process is killed
        // in either case.
        if (connector != null) {
            connector.close();
        }
        home.kill();
    }

    private static Object get(String name, String attribute) throws Exception {
        return mbeans.getAttribute(new ObjectName(name), attribute);
    }

    @Test
    public void descriptionNamesTheFunctionAndNode() throws Exception {
        // Both names are the global.name and global.node values that startServer sets.
        assertEquals("OPHRS", get("com.quatetro.admin.techbeans:name=Description", "FunctionName"));
        assertEquals("NODE1", get("com.quatetro.admin.techbeans:name=Description", "NodeName"));
    }

    @Test
    public void configurationShowsTheMergedConfigurationWithPasswordsMasked() throws Exception {
        String bean = "com.quatetro.admin.beans:name=Configuration";
        assertEquals(Release.LongVersion, get(bean, "Version"));
        // Canonical files are compared, so two spellings of the same directory still match.
        assertEquals(home.conf.getCanonicalFile(), new File((String) get(bean, "ConfDir")).getCanonicalFile());
        assertEquals(new File(home.dir, "logs").getCanonicalFile(), new File((String) get(bean, "LogsDir")).getCanonicalFile());
        Map<?, ?> configuration = (Map<?, ?>) get(bean, "Configuration");
        // The expected port is home.socketPort, which the test does not set itself.
        assertEquals(Integer.toString(home.socketPort), configuration.get("socket.port"));
        // The "secret" set in startServer must come back masked.
        assertEquals("***", configuration.get("hr_design.password"));
        // a node parameter of the topology
        assertEquals("2", configuration.get("default_service_configuration.pool_size"));
    }

    @Test
    public void logLevelIsReadAndChanged() throws Exception {
        ObjectName bean = new ObjectName("com.quatetro.admin.beans:name=LogConfig");
        assertEquals("INFO", mbeans.getAttribute(bean, "Level"));
        // JMX picks the operation by name plus the array of parameter type names, so the signature
        // has to match changeLevel(String).
        mbeans.invoke(bean, "changeLevel", new Object[] { "DEBUG" }, new String[] { String.class.getName() });
        assertEquals("DEBUG", mbeans.getAttribute(bean, "Level"));
        File logConfig = new File(home.conf, "ophrs_log.properties");
        // The change must also be written to ophrs_log.properties, read as ISO-8859-1, the
        // encoding of properties files.
        assertTrue(FileUtils.readLines(logConfig, StandardCharsets.ISO_8859_1).contains("log4j.logger.com.quatetro=DEBUG"));
        // an unknown level changes nothing, and the caller is told
        try {
            // "LOUD" is not a level; any exception counts as the refusal, and the next check
            // proves the level stayed DEBUG.
            mbeans.invoke(bean, "changeLevel", new Object[] { "LOUD" }, new String[] { String.class.getName() });
            fail("An unknown level was taken");
        } catch (Exception expected) {
            // refused
        }
        assertEquals("DEBUG", mbeans.getAttribute(bean, "Level"));
        mbeans.invoke(bean, "changeLevel", new Object[] { "INFO" }, new String[] { String.class.getName() });
        assertEquals("INFO", mbeans.getAttribute(bean, "Level"));
    }

    @Test
    public void logsAreDownloadedAsAZip() throws Exception {
        // downloadLogs takes no arguments, hence null parameters and signature; its result gives
        // the contentType, fileName and size of the archive.
        CompositeData reference = (CompositeData) mbeans.invoke(new ObjectName("com.quatetro.admin.beans:name=LogRetrieval"),
                "downloadLogs", null, null);
        assertEquals("application/zip", reference.get("contentType"));
        // The archive is served over HTTP on the admin port itself, under /admin/ followed by the
        // returned fileName.
        URL url = new URL("http://localhost:" + adminPort + "/admin/" + reference.get("fileName"));
        byte[] zip;
        try (InputStream in = url.openStream()) {
            zip = IOUtils.toByteArray(in);
        }
        // size is a long, so zip.length is cast for assertEquals to compare the boxed values.
        assertEquals(reference.get("size"), (long) zip.length);
        List<String> names = new ArrayList<String>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // The list of names is the failure message, so a missing ophrs.log shows what the archive
        // held.
        assertTrue(names.toString(), names.contains("ophrs.log"));
    }
}
