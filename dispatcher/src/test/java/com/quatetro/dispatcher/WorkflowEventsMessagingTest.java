/*
 * Starts one server in a class-wide temporary home with the asynchronous workflow daemon bound to
 * engine WFENGINE and a hosted "notices" service wired to the event and messaging services, then
 * drives that service through *CALLSRV and checks the lines the back-end program appends to
 * logs/hrdesign.log. That log is shared by every test and only grows, so each assertion searches
 * it rather than comparing it whole. Name-ascending order puts workflowDaemon after createEvent
 * and sendMessages.
 */
package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatetro.dispatcher.service.event.EventException;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.openhr.service.ServiceException;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The asynchronous workflow daemon, the event service and the messaging service on one running server, whose
 * stand-in writes what it receives to logs/hrdesign.log. The daemon starts on the first sweep, a minute after
 * the start: its test runs last, while the others have run in that minute.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkflowEventsMessagingTest {

    /**
     * One folder for the whole class, so the server's home and its log outlive each test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;

    @BeforeClass
    public static void startServer() throws Exception {
        home = new ServerHome(folder.getRoot());
        // The back-end program logs each check as "engine=" plus this name, which awaitChecks
        // matches.
        home.set("asynchronous_workflow_daemon.engine_name", "WFENGINE");
        home.set("asynchronous_workflow_daemon.low_frequency_check_interval", "2");
        // two equal intervals: both checks go on
        home.set("asynchronous_workflow_daemon.middle_frequency_check_interval", "1");
        home.set("asynchronous_workflow_daemon.high_frequency_check_interval", "1");
        // Registers the bean under the service name that call() writes first in its request body.
        home.hostService("notices", "<bean class=\"" + NoticeService.class.getName() + "\">"
                + "<property name=\"eventService\" ref=\"event.service\"/>"
                + "<property name=\"messagingService\" ref=\"messaging.service\"/></bean>");
        home.start();
    }

    @AfterClass
    public static void killServer() {
        home.kill();
    }

    /**
     * Gives "" until the first line is logged, so a poll before any check still works.
     */
    private static String received() throws Exception {
        File log = new File(home.dir, "logs/hrdesign.log");
        return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.ISO_8859_1) : "";
    }

    /**
     * The body is the service name and procedure as 3-digit-length strings, then the text
     * serialized with an 8-digit length; a reply starting "00" carries either the procedure's
     * result or a ServiceException.
     */
    private static Serializable call(String procedure, String text) throws Exception {
        StringWriter body = new StringWriter();
        HRWriterHelper writer = new HRWriterHelper(body);
        writer.writeVariableString("notices", 3);
        writer.writeVariableString(procedure, 3);
        writer.writeSerializable(new EchoService.Text(text), 8);
        String reply = TestClient.send(home.socketPort, "*CALLSRV", "00", body.toString());
        assertTrue(reply, reply.startsWith("00"));
        return new HRReaderHelper(new StringReader(reply.substring(2))).readSerializable(8);
    }

    @Test
    public void createEvent() throws Exception {
        // The program numbers each event by counting the EVENT lines already logged, so two calls
        // in a row give ids n and n+1.
        long first = Long.parseLong(((EchoService.Text) call("event", "Disk full")).text);
        long second = Long.parseLong(((EchoService.Text) call("event", "Disk full again")).text);
        assertEquals(first + 1, second);
        String received = received();
        // (?s) lets .* cross the earlier log lines before and after the matched one.
        assertTrue(received, received.matches("(?s).*EVENT " + first + " source=PAYROLL category=BATCH machine=host1 "
                + "timestamp=\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d level=E client=42 user=alice short=Disk full file= "
                + "long=details additional=\n.*"));
        // the stand-in refuses an event without a short description
        ServiceException refused = (ServiceException) call("event", "");
        // A refusal arrives as the returned object, not as a thrown exception.
        assertTrue(refused.getCause() instanceof EventException);
        assertEquals("Unable to create event", refused.getCause().getMessage());
    }

    @Test
    public void sendMessages() throws Exception {
        assertEquals("sent", ((EchoService.Text) call("mail", "Your payslip is ready")).text);
        String received = received();
        assertTrue(received, received.contains("MESSAGE language=F to=a@example.org,b@example.org cc=c@example.org bcc= "
                + "subject=Payslip content=Your payslip is ready\n"));
        assertTrue(received, received.contains("MESSAGE language=U to= cc= bcc=d@example.org subject= template=WELCOME localization=FR NAME=Alice\n"));
    }

    /** Waits for the three checks to reach the engine program after the given length of the stand-in's log. */
    private static int awaitChecks(int from) throws Exception {
        // Allows 90 seconds, polling every 500 ms, since the daemon's first sweep comes about a
        // minute after start.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            String received = received().substring(from);
            if (received.contains("CHECK BR engine=WFENGINE") && received.contains("CHECK BS engine=WFENGINE")
                    && received.contains("CHECK BT engine=WFENGINE")) {
                // Returns the absolute log length where all three codes were seen, so a following
                // wait only counts lines written after it.
                return from + received.length();
            }
            assertTrue("No checks in " + received, System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
    }

    @Test
    public void workflowDaemon() throws Exception {
        // the checks go on at their intervals
        awaitChecks(awaitChecks(0));
        assertTrue(home.server.isAlive());
    }
}
