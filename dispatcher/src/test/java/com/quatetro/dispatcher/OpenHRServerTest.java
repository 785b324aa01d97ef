/*
 * Runs OpenHRServer in its own JVM through ServerHome, with a fresh home for each test, and checks
 * its exit status, its command output and its log. Tests that need a running server call start,
 * which waits for the started line. Commands and failing starts go through command or run, which
 * wait for the process to end. killServer ends the server and its children after every test,
 * whatever the outcome.
 */
package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's commands, run as its users run them, against the stand-in HR Design server of stubs/.
 */
public class OpenHRServerTest {

    /**
     * The rule is not static, so each test gets an empty folder and with it its own home, ports
     * and log.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerHome home;

    @Before
    public void makeHome() throws Exception {
        home = new ServerHome(folder.getRoot());
    }

    @After
    public void killServer() {
        home.kill();
    }

    /**
     * Back-end programs are found among the server's descendants by the HRDesignServer source that
     * useStub puts on their command line; the list can only be read while the server runs.
     */
    private List<ProcessHandle> backEndPrograms() {
        return home.server.descendants().filter(p -> p.info().commandLine().orElse("").contains("HRDesignServer"))
                .collect(Collectors.toList());
    }

    @Test
    public void startAsksTheBackEndAndLoadsTheTopology() throws Exception {
        home.start();
        String log = home.log();
        assertTrue(log, log.contains("[1004] HR Design server release is 4.40"));
        // a global parameter of the stand-in's topology joins the merged configuration
        assertTrue(log, log.contains("rmi.bind_address=127.0.0.1"));
        // At least one back-end program must be running once the server has started.
        assertFalse(backEndPrograms().isEmpty());
        assertTrue(new File(home.conf, "rmi.properties").isFile());
        // administration.port is 0: no admin service, so no JMX connector server
        String out = FileUtils.readFileToString(new File(folder.getRoot(), "server.out"), StandardCharsets.UTF_8);
        assertFalse(out, out.contains("JMXConnectorServer started"));
    }

    @Test
    public void brokenStartsEndWithTheirMessageAndStatusOne() throws Exception {
        // Every broken start below edits the same home, so each block first undoes what the
        // previous one set; for example, setting socket.security to null removes the key before
        // the version checks.
        home.set("global.message_servers", "");
        ServerHome.Result result = home.command("start");
        assertEquals(1, result.status);
        assertTrue(home.log(), home.log().contains("[9000] Fatal error, the OpenHR server stops: The OpenHR server can't start since the mandatory property <global.message_servers> is blank"));

        home.set("global.message_servers", "socket");
        home.set("socket.security", "Unsecured");
        result = home.command("start");
        assertEquals(1, result.status);
        assertTrue(home.log(), home.log().contains("The properties <socket.security> and <socket.class> are both specified"));

        // a back end that asks for a newer client than this server
        home.set("global.message_servers", "socket");
        home.set("socket.security", null);
        File data = folder.newFolder("stub");
        FileUtils.copyDirectory(new File("../stubs/hrdesign"), data);
        // A minimum_client of 9.0.0 is above the dispatcher's 1.0.0, so the start fails with
        // [9032].
        FileUtils.write(new File(data, "versions.properties"), "server=4.40\nminimum_client=9.0.0\nplatform=UNIX\n", "ISO-8859-1");
        // Points the executable at the copied data, so that its versions and fixes files can be
        // rewritten without touching the shared stubs.
        home.useStub(data);
        assertEquals(1, home.command("start").status);
        assertTrue(home.log(), home.log().contains("[9032] Dispatcher version 1.0.0 is lower than the minimum client version 9.0.0"));

        // from release 5.0 on, the JDBC profiles fix is mandatory
        FileUtils.write(new File(data, "versions.properties"), "server=5.0\nminimum_client=1.0.0\nplatform=UNIX\n", "ISO-8859-1");
        // An empty fixes.txt lists no fix, so a 5.0 back end fails the start with [9031]. The
        // minimum_client of 1.0.0 keeps the previous check from firing first.
        FileUtils.write(new File(data, "fixes.txt"), "", "ISO-8859-1");
        assertEquals(1, home.command("start").status);
        assertTrue(home.log(), home.log().contains("[9031]"));

        // With the properties file deleted, the start fails while locating the configuration.
        new File(home.conf, "dispatcher.properties").delete();
        result = home.command("start");
        assertEquals(1, result.status);
        assertTrue(home.log(), home.log().contains("Cannot locate configuration source"));
    }

    @Test
    public void functionAndNodeOfTheTopologyAreChecked() throws Exception {
        // An unknown function name fails the start, and the message lists the functions the
        // topology defines.
        home.set("global.name", "NOSUCH");
        assertEquals(1, home.command("start").status);
        assertTrue(home.log(), home.log().contains("[9051] Function NOSUCH is not defined in the system topology (OpenHR server functions: OPHRS)"));

        home.set("global.name", "OPHRS");
        // With a known function and a node the start succeeds, and the logged merged configuration
        // gains the node's pool_size.
        home.set("global.node", "NODE1");
        home.start();
        // the node's parameters join the merged configuration
        assertTrue(home.log(), home.log().contains("default_service_configuration.pool_size=2"));
    }

    @Test
    public void stopEndsTheServerAndItsBackEndPrograms() throws Exception {
        home.start();
        // Taken before stop, while the server is still alive to list its descendants.
        List<ProcessHandle> programs = backEndPrograms();
        ServerHome.Result result = home.command("stop");
        assertEquals(result.output, 0, result.status);
        assertTrue(result.output.contains("OpenHR server stopped"));
        // The server JVM and each back-end program get up to 30 seconds each to exit; onExit().get
        // throws a TimeoutException otherwise.
        assertTrue(home.server.waitFor(30, TimeUnit.SECONDS));
        for (ProcessHandle program : programs) {
            program.onExit().get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void tracesAreWrittenOnlyWhileEnabled() throws Exception {
        home.start();
        // A second enabletraces is reported as already done rather than as an error.
        assertTrue(home.command("enabletraces").output.contains("Successfully enabled server traces"));
        assertTrue(home.command("enabletraces").output.contains("Server traces were already enabled"));
        File executorTrace = new File(home.dir, "logs/executor.trace");
        File listenersTrace = new File(home.dir, "logs/response-listeners.trace");
        // Gives both trace files 2.5 seconds to gain more than two lines while traces are on.
        Thread.sleep(2500);
        assertTrue(home.command("disabletraces").output.contains("Successfully disabled server traces"));
        List<String> rows = FileUtils.readLines(executorTrace, StandardCharsets.UTF_8);
        assertTrue(rows.size() > 2);
        assertTrue(FileUtils.readLines(listenersTrace, StandardCharsets.UTF_8).size() > 2);
        Thread.sleep(2500);
        // After disabletraces and another 2.5 seconds, the executor trace must be unchanged line
        // for line.
        assertEquals(rows, FileUtils.readLines(executorTrace, StandardCharsets.UTF_8));
    }

    @Test
    public void usageAndItsErrors() throws Exception {
        // With no arguments the server prints its usage and exits with 0, just as with --help.
        ServerHome.Result result = ServerHome.run();
        assertEquals(0, result.status);
        assertTrue(result.output.contains("usage: OpenHRServer"));
        assertEquals(0, ServerHome.run("--help").status);

        // restart is refused as a command. In the checks below, a missing path and a path that is
        // a file are each refused with status 1.
        result = ServerHome.run("--command=restart", "--directory=" + home.dir);
        assertEquals(1, result.status);
        assertTrue(result.output.contains("Invalid command argument: restart"));

        result = ServerHome.run("--command=start", "--directory=" + new File(home.dir, "missing"));
        assertEquals(1, result.status);
        assertTrue(result.output.contains("doesn't exist"));

        result = ServerHome.run("--command=start", "--directory=" + new File(home.conf, "dispatcher.properties"));
        assertEquals(1, result.status);
        assertTrue(result.output.contains("doesn't denote a directory"));
    }
}
