/*
 * Starts one dispatcher server, hosts the deployer's EchoService under the name echo, and sends
 * each of the dispatcher's star-prefixed services to its plain socket. Replies are compared in
 * full. The send helper always uses message code 00. Most successful replies here begin with 50,
 * and system errors begin with 98LCBHRLOIN and end with a message. The *CALLSRV tests build their
 * bodies with the HR writer helper and decode the serialized reply with the matching reader. All
 * tests share the one server, so trace state left by one test is seen by the next.
 */
package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatetro.Release;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.openhr.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dispatcher's own services, each sent by a client to the plain socket of one running server.
 */
public class DispatcherServicesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;

    @BeforeClass
    public static void startServer() throws Exception {
        home = new ServerHome(folder.getRoot());
        // a deployer's hosted service: its bean, named after the service, and its nature
        home.hostService("echo", "<bean class=\"" + EchoService.class.getName() + "\"/>");
        home.start();
    }

    @AfterClass
    public static void killServer() {
        home.kill();
    }

    private static String send(String service, String body) throws IOException {
        return TestClient.send(home.socketPort, service, "00", body);
    }

    private static void assertSystemError(String reply, String text) {
        // Only the prefix and the final message are checked; any text between them is ignored.
        assertTrue(reply, reply.startsWith("98LCBHRLOIN") && reply.endsWith(text));
    }

    @Test
    public void version() throws Exception {
        assertEquals("504.40 1.0.0 ", send("*VERSION", ""));
    }

    @Test
    public void serverFixes() throws Exception {
        // *** asks for every server fix. The answer is a 3-digit count, then each 8-character fix
        // name with a flag: 1 for the known JDBCPROF, 0 for the unknown NOSUCHFX.
        assertEquals("50001JDBCPROF1", send("*FIXBHR", "***"));
        assertEquals("50002JDBCPROF1NOSUCHFX0", send("*FIXBHR", "002JDBCPROFNOSUCHFX"));
    }

    @Test
    public void programFixes() throws Exception {
        // Each 8-character program name is answered with a 3-digit count of its fixes and each fix
        // with its flag; here each program has one JDBCPROF.
        assertEquals("50002PROG1   001JDBCPROF1PROG2   001JDBCPROF1", send("*FIXMON", "002PROG1   PROG2   "));
    }

    @Test
    public void state() throws Exception {
        assertEquals("50READY", send("*STATE", ""));
    }

    @Test
    public void ping() throws Exception {
        assertEquals("50PONG", send("*PING", ""));
    }

    @Test
    public void compressionSettings() throws Exception {
        assertEquals("50ENABLED", send("*CMPCFG", ""));
    }

    @Test
    public void protocolVersion() throws Exception {
        assertEquals("501    1    5  " + Release.LongVersion, send("*PROTOVS", ""));
    }

    @Test
    public void requestTrace() throws Exception {
        // The reply is 50, the action, then the trace state. The state is in upper case when it
        // changed and in lower case when it already was so: E then E gives EE, then Ee.
        assertEquals("50EE", send("*TRACE", "E"));
        assertEquals("50Ee", send("*TRACE", "E"));
        send("*PING", "");
        assertEquals("50SE", send("*TRACE", "S"));
        String disabled = send("*TRACE", "D");
        // Disabling returns everything traced since enabling, including the *PING header, behind
        // an 8-digit length that must equal the rest of the reply.
        assertTrue(disabled, disabled.startsWith("50DD") && disabled.contains(TestClient.header("*PING", "00")));
        assertEquals(Integer.parseInt(disabled.substring(4, 12)), disabled.length() - 12);
        assertEquals("50Dd", send("*TRACE", "D"));
        assertEquals("50SD", send("*TRACE", "S"));
        assertSystemError(send("*TRACE", "X"), "Unknown trace action <X>");
    }

    @Test
    public void requestTraceThatCannotBeOpenedStaysDisabled() throws Exception {
        File trace = new File(home.dir, "logs/trace.txt");
        trace.delete();
        // mkdir succeeds only once the earlier delete has removed any trace file, and a directory
        // at that path makes opening the trace fail.
        assertTrue(trace.mkdir());
        try {
            assertSystemError(send("*TRACE", "E"), "Unable to open trace file <" + trace + ">");
            // Trace state must stay disabled after the failed open; the finally block removes the
            // directory so later traces can open the file.
            assertEquals("50SD", send("*TRACE", "S"));
        } finally {
            trace.delete();
        }
    }

    @Test
    public void executeRequest() throws Exception {
        String request = TestClient.header("PROG1", "00") + "hello";
        // *EXECRQ takes an 8-digit length followed by a whole request, here PROG1 with code 00 and
        // body hello.
        String reply = send("*EXECRQ", String.format("%08d", request.length()) + request);
        assertTrue(reply, reply.startsWith("50") && reply.endsWith("hello"));
        // Reply layout: 50, a 15-digit start time, a 15-digit end time, a 9-digit elapsed time, an
        // 8-digit response length, then the response. A 20-character response, for example, gives
        // a reply of 49 + 20 = 69 characters.
        long start = Long.parseLong(reply.substring(2, 17)), end = Long.parseLong(reply.substring(17, 32));
        // the start is a time of day, in milliseconds since the epoch
        assertEquals(System.currentTimeMillis(), start, 60000);
        // each of the three is rounded down to the millisecond on its own
        assertEquals(end - start, Long.parseLong(reply.substring(32, 41)), 1);
        String response = reply.substring(49);
        assertEquals(response.length(), Integer.parseInt(reply.substring(41, 49)));
        assertTrue(response, response.startsWith("PROG1   "));
    }

    @Test
    public void serviceSecurity() throws Exception {
        // The body is a 3-digit name length and the service name; the answer is a 3-digit value
        // that differs for each configured service.
        assertEquals("000", send("*SRVSEC", "009directory"));
        assertEquals("001", send("*SRVSEC", "007payroll"));
        assertEquals("002", send("*SRVSEC", "014administration"));
        assertSystemError(send("*SRVSEC", "007nothing"), "Unable to find service security configuration for service <nothing>");
    }

    /**
     * Writes service and procedure with 3-digit lengths and the request object with an 8-digit
     * length, then reads the serialized object after the 00 status. Failures inside services come
     * back as ServiceException objects, not as system errors.
     */
    private static Serializable call(String service, String procedure, String text) throws Exception {
        StringWriter body = new StringWriter();
        HRWriterHelper writer = new HRWriterHelper(body);
        writer.writeVariableString(service, 3);
        writer.writeVariableString(procedure, 3);
        writer.writeSerializable(new EchoService.Text(text), 8);
        String reply = send("*CALLSRV", body.toString());
        assertTrue(reply, reply.startsWith("00"));
        return new HRReaderHelper(new StringReader(reply.substring(2))).readSerializable(8);
    }

    @Test
    public void callHostedService() throws Exception {
        assertEquals("hello", ((EchoService.Text) call("echo", "echo", "hello")).text);
        assertEquals("Unknown procedure <other>", ((ServiceException) call("echo", "other", "hello")).getMessage());
        assertEquals("Unable to find security configuration for service <nothing>",
                ((ServiceException) call("nothing", "echo", "hello")).getMessage());
        // listed in the map, but no bean serves it
        assertEquals("Unable to find invoked service <payroll>", ((ServiceException) call("payroll", "echo", "hello")).getMessage());
        // a payload of a type that no request carries is not read
        StringWriter body = new StringWriter();
        HRWriterHelper writer = new HRWriterHelper(body);
        writer.writeVariableString("echo", 3);
        writer.writeVariableString("echo", 3);
        writer.writeSerializable(new File("payroll.txt"), 8);
        assertSystemError(send("*CALLSRV", body.toString()), "I/O error when invoking service");
    }
}
