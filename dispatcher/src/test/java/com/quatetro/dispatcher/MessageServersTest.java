/*
 * Starts one server for the whole class, with five message servers listed in its properties, and
 * drives it through TestClient over plain sockets and TLS. startServer builds the key stores,
 * writes the properties and starts the server before any test, and killServer ends it after the
 * last one. Every test therefore shares that server, its back-end programs and its logs. Replies
 * are checked by their prefix, their trailing text and the program id that pid reads from them.
 * The stop-watch test reads the shared log, so its counts also hold other tests' requests.
 */
package com.quatetro.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetro.dispatcher.utils.StopWatchParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Clients on the plain socket, SSL and SSL2 message servers of a running server, their service messages
 * relayed to the stand-in HR Design server, and the checks that answer with the 98 system error.
 */
public class MessageServersTest {

    /**
     * As a class rule the folder exists before startServer runs and is removed after killServer,
     * so the home, the key stores and the workbook all live under it for the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerHome home;
    private static int socketPort, sslPort, ssl2Port, normalPort;
    private static File clientKeys, trusted;

    @BeforeClass
    public static void startServer() throws Exception {
        home = new ServerHome(folder.getRoot());
        File serverKeys = new File(home.conf, "server.p12");
        clientKeys = new File(folder.getRoot(), "client.p12");
        trusted = new File(folder.getRoot(), "trusted.p12");
        // Each key pair goes into its own PKCS12 file. The server's store feeds trusted.p12, which
        // ssl() uses as its trust store. The client's store feeds conf/clients.p12, which ssl2
        // names as its CA file.
        TestClient.keyPair(serverKeys, "server");
        TestClient.keyPair(clientKeys, "client");
        TestClient.trust(serverKeys, "server", trusted);
        TestClient.trust(clientKeys, "client", new File(home.conf, "clients.p12"));

        // ssl and normal name their class directly, while ssl2 picks its kind through its security
        // value and adds a CA store for checking clients.
        home.set("global.message_servers", "socket,ssl,ssl2,normal,local");
        home.set("ssl.class", "com.quatetro.dispatcher.socket.SSLSocketMessageServer");
        home.set("ssl.certificate_filename", "server.p12");
        home.set("ssl.certificate_password", "changeit");
        home.set("ssl2.security", "SSL2");
        home.set("ssl2.certificate_filename", "server.p12");
        home.set("ssl2.certificate_password", "changeit");
        home.set("ssl2.ca_certificate_filename", "clients.p12");
        home.set("ssl2.ca_certificate_password", "changeit");
        home.set("normal.class", "com.quatetro.dispatcher.socket.SocketMessageServer");
        // normal accepts only messages of nature normal, which checksAnswerWithTheSystemError
        // relies on to see a sensitive message refused.
        home.set("normal.allowed_message_natures", "normal");
        // Each extra message server gets its own free port; socket already got one in the
        // ServerHome constructor.
        home.set("ssl.port", Integer.toString(ServerHome.freePort()));
        home.set("ssl2.port", Integer.toString(ServerHome.freePort()));
        home.set("normal.port", Integer.toString(ServerHome.freePort()));
        // POOL, IDLE and SLOW are service names used by the tests below: one program at most for
        // POOL, 60 seconds before an unused IDLE program ends, and 60 seconds before a SLOW
        // request is given up.
        home.set("POOL.pool_size", "1");
        home.set("IDLE.idle_time_out", "60");
        home.set("SLOW.working_time_out", "60");
        home.start();
        socketPort = home.socketPort;
        // The ports are read back from the file the server started with, not kept from the calls
        // above.
        sslPort = port("ssl");
        ssl2Port = port("ssl2");
        normalPort = port("normal");
    }

    /**
     * Reads conf/dispatcher.properties afresh on each call; a missing key makes parseInt throw a
     * NumberFormatException.
     */
    private static int port(String prefix) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home.conf, "dispatcher.properties"))) {
            properties.load(in);
        }
        return Integer.parseInt(properties.getProperty(prefix + ".port"));
    }

    @AfterClass
    public static void killServer() {
        home.kill();
    }

    /**
     * Takes the ten characters that follow the eight-character service field of a reply.
     * idleProgramsEndAndUnansweredRequestsTimeOut parses them as a process id, and the other tests
     * compare them to tell programs apart. A reply shorter than 18 characters throws here.
     */
    private static String pid(String reply) {
        return reply.substring(8, 18);
    }

    /**
     * Opens a TLS socket to the local port that trusts what trusted.p12 holds and presents the
     * keys of the given PKCS12 file. With null keys the key store is loaded empty, so no client
     * certificate is offered. The handshake runs here, so a server that refuses the client can
     * fail this call with an IOException before any message is sent.
     */
    private static Socket ssl(int port, File keys) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(keys == null ? null : new FileInputStream(keys), "changeit".toCharArray());
        keyManagers.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(new FileInputStream(trusted), "changeit".toCharArray());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        socket.startHandshake();
        return socket;
    }

    @Test
    public void plainSocketRelaysEachServiceToItsProgram() throws Exception {
        // Two services sent one after the other must show different pids, so each service runs in
        // its own program.
        String first = TestClient.send(socketPort, "ECHO1", "00", "hello");
        String second = TestClient.send(socketPort, "ECHO2", "00", "world");
        assertTrue(first, first.startsWith("ECHO1   ") && first.endsWith("hello"));
        assertTrue(second, second.startsWith("ECHO2   ") && second.endsWith("world"));
        assertNotEquals(pid(first), pid(second));

        // many blocks each way
        String large = StringUtils.repeat("0123456789", 2000);
        assertTrue(TestClient.send(socketPort, "ECHO1", "00", large).endsWith(large));
    }

    @Test
    public void sslRelays() throws Exception {
        // The socket overload of send is given the header and the text already joined.
        String reply = TestClient.send(ssl(sslPort, null), TestClient.header("ECHO1", "00") + "secure");
        assertTrue(reply, reply.startsWith("ECHO1   ") && reply.endsWith("secure"));
    }

    @Test
    public void ssl2RelaysOnlyForAClientWithACertificate() throws Exception {
        String reply = TestClient.send(ssl(ssl2Port, clientKeys), TestClient.header("ECHO1", "00") + "mutual");
        assertTrue(reply, reply.startsWith("ECHO1   ") && reply.endsWith("mutual"));
        // Without a certificate the failure may come from the handshake in ssl or from the
        // exchange. Both throw IOException, which the empty catch accepts; any reply that reaches
        // fail ends the test.
        try {
            TestClient.send(ssl(ssl2Port, null), TestClient.header("ECHO1", "00") + "anonymous");
            fail("A client without a certificate was served");
        } catch (IOException expected) {
        }
    }

    @Test
    public void oneProgramServesTheRequestsOfItsServiceInTurn() throws Exception {
        // The second REUSE request goes to the program the first one started, so both replies
        // carry the same pid.
        String first = TestClient.send(socketPort, "REUSE", "00", "1");
        String second = TestClient.send(socketPort, "REUSE", "00", "2");
        assertEquals(pid(first), pid(second));

        // with a pool of one program, a request sent while it is busy waits for it
        ExecutorService executor = Executors.newFixedThreadPool(2);
        // The two executor threads keep both requests in flight at once. The 500 ms pause lets the
        // SLEEP 2 request reach the only POOL program first, so the second request arrives while
        // that program is busy.
        Future<String> busy = executor.submit(() -> TestClient.send(socketPort, "POOL", "00", "SLEEP 2"));
        Thread.sleep(500);
        Future<String> waiting = executor.submit(() -> TestClient.send(socketPort, "POOL", "00", "next"));
        // get blocks until each reply arrives; equal pids show that no second program was started
        // for the waiting request.
        assertEquals(pid(busy.get()), pid(waiting.get()));
        executor.shutdown();
    }

    @Test
    public void idleProgramsEndAndUnansweredRequestsTimeOut() throws Exception {
        String idle = TestClient.send(socketPort, "IDLE", "00", "once");
        // The handle is taken now, while the IDLE program still runs; get() on the Optional throws
        // if the process is already gone.
        ProcessHandle program = ProcessHandle.of(Long.parseLong(pid(idle))).get();
        // SLEEP 600 outlasts SLOW's 60-second working_time_out, so the server answers with the
        // 98LCBHRTRAN error instead of the program's reply, and this call takes about 60 seconds.
        String slow = TestClient.send(socketPort, "SLOW", "00", "SLEEP 600");
        assertTrue(slow, slow.startsWith("98LCBHRTRAN"));
        // By this point the IDLE program has gone unused for about as long as the SLOW request
        // took. It must end within 70 more seconds (the 60-second idle_time_out plus a margin), or
        // get throws a TimeoutException.
        program.onExit().get(70, TimeUnit.SECONDS);
    }

    @Test
    public void checksAnswerWithTheSystemError() throws Exception {
        // ZZ is not a known message code, and the error text names it.
        String reply = TestClient.send(socketPort, "ECHO1", "ZZ", "");
        assertTrue(reply, reply.startsWith("98LCBHRUNMG") && reply.endsWith("Unknown message code (ZZ)"));

        // a message that only the server may send
        reply = TestClient.send(socketPort, "ECHO1", "07", "");
        assertTrue(reply, reply.startsWith("98LCBHRINIT") && reply.endsWith("can't be sent by the OpenHR client"));

        // a sensitive message on a server that allows normal ones only
        reply = TestClient.send(normalPort, "**LOGIN", "00", "");
        assertTrue(reply, reply.startsWith("98LCBHRSCMG"));
        // The same server still relays ECHO1, so the refusal above comes from the message's nature
        // and not from the port.
        reply = TestClient.send(normalPort, "ECHO1", "00", "normal");
        assertTrue(reply, reply.endsWith("normal"));
    }

    @Test
    public void closeSocketEndsTheConnectionWithoutReply() throws Exception {
        // The message is only an eight-character field followed by *CLOSESOCKET; the server writes
        // nothing back, so send returns an empty string.
        assertEquals("", TestClient.send(new Socket("127.0.0.1", socketPort), "XXXXXXXX*CLOSESOCKET"));
    }

    @Test
    public void dispatcherMessagesWaitForTheBackEnd() throws Exception {
        // A second server on its own home and ports, so the shared server of the class is left
        // untouched.
        ServerHome starting = new ServerHome(folder.newFolder());
        // a back end that never calls back: the server never gets ready
        starting.set("hr_design.executable", "true %");
        // Unlike start, launch does not wait for the [1999] line, which this server never reaches.
        starting.launch();
        try {
            String reply = null;
            // Up to 100 tries 200 ms apart, about 20 seconds in all. An IOException means the
            // socket server is not accepting yet, so the loop tries again.
            for (int i = 0; i < 100 && reply == null; i++) {
                try {
                    reply = TestClient.send(starting.socketPort, "*VERSION", "00", "");
                } catch (IOException notYetListening) {
                    Thread.sleep(200);
                }
            }
            assertTrue(reply, reply.startsWith("98LCBHRINIT") && reply.endsWith("The dispatcher isn't ready yet !"));
        } finally {
            // Ends this server and its child processes even when the assertion fails.
            starting.kill();
        }
    }

    @Test
    public void stopWatchLogTurnsIntoAWorkbookWithTheCountsPerRequestType() throws Exception {
        // a relayed service, a dispatcher service and a relayed request of another type, in transaction WATCH,
        // on instances 0003, 0003 and 0004
        for (String[] request : new String[][] { { "ECHO1", "00", "0003" }, { "*VERSION", "00", "0003" }, { "ECHO1", "12", "0004" } }) {
            // The header's first eight characters, the transaction field, become WATCH padded to
            // eight; the log lines are later matched on that.
            String header = "WATCH   " + TestClient.header(request[0], request[1]).substring(8);
            // Characters 97 to 100 of the header are replaced by the four-character instance, as
            // in header[0..97) + 0003 + header[101..). Each request goes on a new socket.
            TestClient.send(new Socket("127.0.0.1", socketPort), header.substring(0, 97) + request[2] + header.substring(101));
        }
        File log = new File(home.dir, "logs/stopwatch.log");
        File copy = folder.newFile("stopwatch.log");
        // Polls for up to 20 seconds, since log lines may be written after the replies. Each pass
        // copies the log, so the counting below and the parser work on one and the same snapshot.
        long end = System.currentTimeMillis() + 20000;
        String text;
        do {
            assertTrue("No stop-watch lines for the requests", System.currentTimeMillis() < end);
            Thread.sleep(200);
            FileUtils.copyFile(log, copy);
            text = FileUtils.readFileToString(copy, "UTF-8");
        } while (StringUtils.countMatches(text, "|WATCH   |") < 3);

        // one line a request, with its 20 fields after the log prefix, counted per type
        Map<String, Integer> expected = new HashMap<String, Integer>();
        Map<String, Integer> expectedInstances = new HashMap<String, Integer>();
        int watch = 0;
        for (String line : FileUtils.readLines(copy, "UTF-8")) {
            // Every line except the column header must split into 21 chunks. String.split drops
            // trailing empty strings, so this check also needs the last field to be non-empty.
            // chunks[5] is the request type, chunks[17] the instance when present, and chunks[12]
            // the transaction, compared untrimmed.
            String[] chunks = line.split("\\|");
            if (!line.contains("|Request length|")) {
                assertEquals(line, 21, chunks.length);
                // Expectations come from every line of the copy, including other tests' requests
                // on the shared server, because the parser sees them all.
                expected.merge(chunks[5].trim(), 1, Integer::sum);
                if (!chunks[17].trim().isEmpty()) {
                    expectedInstances.merge(chunks[17].trim(), 1, Integer::sum);
                }
                watch += chunks[12].equals("WATCH   ") ? 1 : 0;
            }
        }
        // Exactly three lines carry transaction WATCH, one for each request sent above.
        assertEquals(3, watch);

        File workbook = new File(folder.getRoot(), "stopwatch.xls");
        StopWatchParser.main(new String[] { copy.getPath(), workbook.getPath() });
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Map<String, Integer> instances = new HashMap<String, Integer>();
        // Stays -1 when no row has the total's label, which then fails the comparison with the
        // instance count.
        int instancesUsed = -1;
        try (HSSFWorkbook read = new HSSFWorkbook(new FileInputStream(workbook))) {
            Sheet summary = read.getSheetAt(0);
            // Type rows start at index 2 of the first sheet and end at the first missing row; cell
            // 0 holds the type and cell 1 its count.
            for (Row row = summary.getRow(2); row != null; row = summary.getRow(row.getRowNum() + 1)) {
                counts.put(row.getCell(0).getStringCellValue(), (int) row.getCell(1).getNumericCellValue());
            }
            // The whole sheet is scanned for the label row of the total; String.valueOf also copes
            // with rows whose first cell is null.
            for (Row row : summary) {
                if ("Nombre total de BHR utilis\u00e9s".equals(String.valueOf(row.getCell(0)))) {
                    instancesUsed = (int) row.getCell(1).getNumericCellValue();
                }
            }
            Sheet bhr = read.getSheet("Global - Utilisation des BHR");
            // Row 0 of the instance sheet is skipped; each following row gives an instance and its
            // count.
            for (int i = 1; i <= bhr.getLastRowNum(); i++) {
                instances.put(bhr.getRow(i).getCell(0).getStringCellValue(), (int) bhr.getRow(i).getCell(1).getNumericCellValue());
            }
        }
        assertEquals(expected, counts);
        assertEquals(expectedInstances, instances);
        assertEquals(expectedInstances.size(), instancesUsed);
        // 0003 carried the ECHO1 and *VERSION requests, and 0004 carried the ECHO1 request with
        // code 12.
        assertTrue(instances.toString(), instances.get("0003") == 2 && instances.get("0004") == 1);
        // These are lower bounds, not exact counts, because the shared log may hold such requests
        // from other tests.
        assertTrue(counts.toString(), counts.get("Dispatcher request") >= 2 && counts.get("Extract technical data") >= 1);

        // a log without dispatcher requests gives a workbook too
        List<String> lines = FileUtils.readLines(copy, "UTF-8");
        // Drops each line with a field equal to 00, leaving requests with other codes such as the
        // code 12 one. The second parse must then end without an exception; its workbook is not
        // read.
        lines.removeIf(line -> line.contains("|00|"));
        FileUtils.writeLines(copy, lines);
        StopWatchParser.main(new String[] { copy.getPath(), workbook.getPath() });
    }
}
