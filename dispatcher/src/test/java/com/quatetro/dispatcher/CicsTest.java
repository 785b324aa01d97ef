package com.quatetro.dispatcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server in CICS mode against the stand-in CICS listener of stubs/, with the security strategy every_user:
 * a message that needs no user starts the transaction alone, a logged-in user's message starts it under the user.
 */
public class CicsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;
    private static Process listener;
    private static File data;

    @BeforeClass
    public static void start() throws Exception {
        home = new ServerHome(folder.getRoot());
        data = folder.newFolder("stub");
        FileUtils.copyDirectory(new File("../stubs/hrdesign"), data);
        int port = ServerHome.freePort();
        listener = new ProcessBuilder("java", "-cp", ServerHome.CLASSPATH, new File("../stubs/hrdesign/HRDesignServer.java").getPath(),
                data.getPath(), "cics", Integer.toString(port)).redirectErrorStream(true).redirectOutput(folder.newFile("cics.out")).start();
        // These settings are written before home.start(), which is when the dispatcher reads its
        // configuration.
        home.set("hr_design.transactional_monitor", "CICS");
        home.set("hr_design.server", "127.0.0.1");
        home.set("hr_design.port", Integer.toString(port));
        home.set("hr_design.transaction", "OPHR");
        home.set("hr_design.security_strategy", "every_user");
        // Polls every 200 ms for up to 60 seconds. A connect that succeeds ends the loop; a failed
        // one fails the test early once the listener process has exited or the deadline has
        // passed.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (!listener.isAlive() || System.currentTimeMillis() > end) {
                    fail("The CICS listener did not start");
                }
            }
        }
        home.start();
    }

    @AfterClass
    public static void stop() {
        home.kill();
        listener.destroyForcibly();
    }

    /**
     * Opens a fresh socket for each message and sends a PAYROLL header with the given code and
     * virtual session, followed by the body.
     */
    private static String send(String code, String virtualSessionId, String body) throws Exception {
        return TestClient.send(TestClient.socket(home.socketPort), TestClient.header("PAYROLL", code, virtualSessionId) + body);
    }

    @Test
    public void serviceMessagesGetTheirReplies() throws Exception {
        // Code 00 with an empty session is a message that needs no user; sending twice shows that
        // successive transactions are each answered.
        String first = send("00", "", "first");
        assertTrue(first, first.startsWith("PAYROLL ") && first.endsWith("first"));
        String second = send("00", "", "second");
        assertTrue(second, second.startsWith("PAYROLL ") && second.endsWith("second"));
    }

    @Test
    public void userMessagesStartTheTransactionUnderTheUser() throws Exception {
        String login = TestClient.login(home.socketPort, "", "ALICE", "WONDERLAND", null);
        assertTrue(login, login.startsWith("5000"));
        // Characters 4 to 67 of the login reply are the 64-character virtual session id; code 12
        // marks a message that needs that session's user.
        String reply = send("12", login.substring(4, 68), "mine");
        assertTrue(reply, reply.startsWith("PAYROLL ") && reply.endsWith("mine"));
        File log = new File(data, "hrdesign.log");
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.ISO_8859_1).contains("RACF OPHR user=ALICE OK"));

        // the password changed since the login: RACF refuses it, and the client gets the status
        FileUtils.write(new File(data, "users.txt"), "ALICE LOOKINGGLASS U 000000101 Alice Liddell\n", StandardCharsets.ISO_8859_1);
        // The session still carries the password from the login, so this send gets status 98 with
        // the RACF text passed on to the client.
        reply = send("12", login.substring(4, 68), "mine");
        assertTrue(reply, reply.startsWith("98") && reply.contains("RACF Checked with Password invalid !/9008/PAYROLL"));
    }

    @Test
    public void tracesAreEnabledAndDisabled() throws Exception {
        assertTrue(home.command("enabletraces").output.contains("Successfully enabled server traces"));
        // At one trace row a second, waiting 2.5 seconds leaves enough time for the more than two
        // rows checked below.
        Thread.sleep(2500);
        assertTrue(home.command("disabletraces").output.contains("Successfully disabled server traces"));
        // a row a second, written until the traces are disabled
        assertTrue(FileUtils.readLines(new File(home.dir, "logs/executor.trace"), StandardCharsets.UTF_8).size() > 2);
    }
}
