/*
 * STAND-IN for the HR Design server program that the dispatcher starts (hr_design.executable). It is not
 * the real back end: it does only what the dispatcher's code needs to run, in the framing of the
 * dispatcher's own SocketBlockReader/SocketBlockWriter and in the layouts that its HRResult* classes read.
 * Run in source-file mode with the dispatcher's classes on the class path:
 *   java -cp dispatcher/target/classes:dispatcher/target/lib/* stubs/hrdesign/HRDesignServer.java <data dir> %
 * The dispatcher appends the header, the callback address, the callback port and the options.
 * Its data files, in <data dir>: versions.properties, fixes.txt (installed fix names), topology.xml,
 * blobs.properties and blobs/ (the BLOBs of its dossiers), users.txt (users and passwords) and sessions/
 * (a file per open virtual session). The workflow checks, events and messages it receives are written to
 * hrdesign.log in the dispatcher's log directory (the logdir= of the options).
 *
 * Given "<data dir> cics <port>" instead, it is a STAND-IN for a CICS region's socket listener, the back end of
 * hr_design.transactional_monitor=CICS; not a real CICS or RACF either. It listens on <port> of the loopback
 * address and serves each connection of the dispatcher's CicsServerProcess: the transaction code, or the
 * transaction, user, password and new password whose user and password it checks against users.txt, then the
 * command line, then the requests, each answered on the same connection as the program above answers it.
 * It writes its security checks to hrdesign.log in <data dir>.
 */
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.dispatcher.utils.Header;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.io.PasswordUtils;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class HRDesignServer {

    private static final String ENCODING = "ISO-8859-1";

    private final File dataDir;
    private final String header;
    private final String host;
    private final int port;
    private int instanceCount;
    private static File logDir;

    HRDesignServer(File dataDir, String header, String host, int port) {
        this.dataDir = dataDir;
        this.header = header;
        this.host = host;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[1].equals("cics")) {
            logDir = new File(args[0]);
            listen(new File(args[0]), Integer.parseInt(args[2]));
            return;
        }
        int n = args.length;
        logDir = new File(args[n - 1].replaceFirst("^logdir=([^,]*).*$", "$1"));
        new HRDesignServer(new File(args[0]), args[n - 4], args[n - 3], Integer.parseInt(args[n - 2])).run();
    }

    /** Calls the dispatcher back, then serves the requests of the control connection until it ends. */
    void run() throws IOException {
        try (Socket control = new Socket(host, port)) {
            Writer out = new OutputStreamWriter(control.getOutputStream(), ENCODING);
            Reader in = new InputStreamReader(control.getInputStream(), ENCODING);
            out.write("C" + header);
            out.flush();
            while (true) {
                String handshake = IOUtils.toString(new SocketBlockReader(in));
                if (handshake.isEmpty()) {
                    return;
                }
                SocketBlockWriter ack = new SocketBlockWriter(8000, out);
                ack.write(handshake.charAt(0) + "*OK*");
                ack.close();
                String request = IOUtils.toString(new SocketBlockReader(in));
                respond(answer(request));
            }
        }
    }

    /** Serves the CICS connections, each on its own thread, until the listener is ended. */
    private static void listen(File dataDir, int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serveCics(dataDir, socket)).start();
            }
        }
    }

    /**
     * One CICS connection. It begins with the transaction code, or with "TTTT,UUUUUUUU:PPPPPPPP:NNNNNNNN": then the
     * user and the first 8 characters of its password in users.txt are checked as RACF would, answered '9', or a
     * refusal of 53 bytes whose status is at offset 45 (000004 unknown user, 000008 wrong password). The transaction
     * starts with 0xC3, and the 46-byte command line follows, whose first 24 characters are the header of the
     * replies. Then each request, in the block framing, is answered with '0', that header and the framed reply.
     */
    private static void serveCics(File dataDir, Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] start = new byte[31];
            int n = Math.max(in.read(start), 0);
            if (new String(start, 0, n, ENCODING).contains(",")) {
                IOUtils.readFully(in, start, n, 31 - n);
                String[] fields = new String(start, ENCODING).split("[,:]");
                String user = fields[1].trim();
                String status = "000004";
                for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.ISO_8859_1)) {
                    String[] userFields = line.split(" +", 5);
                    if (userFields.length == 5 && userFields[0].equals(user)) {
                        status = StringUtils.left(userFields[1], 8).equals(fields[2].trim()) ? null : "000008";
                    }
                }
                log("RACF " + fields[0].trim() + " user=" + user + " " + (status == null ? "OK" : status));
                if (status != null) {
                    out.write(("E" + StringUtils.rightPad(StringUtils.left("RACF REFUSED " + user, 44), 44) + status + "  ").getBytes(ENCODING));
                    return;
                }
                out.write('9');
            }
            out.write(0xC3);
            byte[] commandLine = new byte[46];
            IOUtils.readFully(in, commandLine);
            String header = new String(commandLine, 0, DispatcherUtils.MESSAGE_HEADER_LENGTH, ENCODING);
            HRDesignServer program = new HRDesignServer(dataDir, header, null, 0);
            Reader reader = new InputStreamReader(in, ENCODING);
            Writer writer = new OutputStreamWriter(out, ENCODING);
            for (String request; !(request = IOUtils.toString(new SocketBlockReader(reader))).isEmpty(); ) {
                String reply = program.answer(request);
                writer.write("0" + header);
                SocketBlockWriter blocks = new SocketBlockWriter(8000, writer);
                blocks.write(reply);
                blocks.close();
            }
        } catch (IOException e) {
            // the dispatcher closed the connection
        }
    }

    /** Sends the reply on a new connection: '0', the header of this program, then the framed text. */
    private void respond(String reply) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), ENCODING);
            out.write("0" + header);
            SocketBlockWriter writer = new SocketBlockWriter(8000, out);
            writer.write(reply);
            writer.close();
        }
    }

    /** The reply to one request (its 189-character header, then its body). */
    String answer(String request) throws IOException {
        Header requestHeader = new Header(request.substring(0, ServiceMessage.HEADER_LENGTH));
        String code = requestHeader.getMessageCode();
        String body = request.substring(ServiceMessage.HEADER_LENGTH);
        StringWriter reply = new StringWriter();
        HRWriterHelper out = new HRWriterHelper(reply);
        if (code.equals(MessageDescription.S_VERSION.getCode())) {
            Properties versions = load("versions.properties");
            out.writeString(MessageDescription.R_VERSION.getCode());
            out.writeString(versions.getProperty("server"), 5);
            out.writeString(versions.getProperty("minimum_client"), 6);
        } else if (code.equals(MessageDescription.S_GET_SERVER_FIXES.getCode())
                || code.equals(MessageDescription.S_GET_PROGRAM_FIXES.getCode())) {
            String replyCode = code.equals(MessageDescription.S_GET_SERVER_FIXES.getCode())
                    ? MessageDescription.R_GET_SERVER_FIXES.getCode() : MessageDescription.R_GET_PROGRAM_FIXES.getCode();
            List<String> installed = Files.readAllLines(new File(dataDir, "fixes.txt").toPath());
            out.writeString(replyCode);
            if (body.startsWith("***")) {
                out.writeString(String.format("%03d", installed.size()));
                for (String fix : installed) {
                    out.writeString(fix, 8);
                    out.writeString("1");
                }
            } else {
                int count = Integer.parseInt(body.substring(0, 3));
                out.writeString(String.format("%03d", count));
                for (int i = 0; i < count; i++) {
                    String fix = body.substring(3 + 8 * i, 11 + 8 * i);
                    out.writeString(fix);
                    out.writeString(installed.contains(fix.trim()) ? "1" : "0");
                }
            }
        } else if (code.equals(MessageDescription.S_OPEN_INSTANCE.getCode())) {
            Properties versions = load("versions.properties");
            out.writeString(MessageDescription.R_OPEN_INSTANCE.getCode());
            out.writeString(body.substring(2, 14), 13);
            out.writeString(String.format("%04d", ++instanceCount));
            out.writeString(versions.getProperty("platform"), 8);
            out.writeString(timestamp());
            out.writeString("0001");
            out.writeString("*I");
            out.writeString(requestHeader.getTransactionCode(), 8);
            out.writeString(requestHeader.getProgramName(), 8);
            out.writeString("HRS", 5);
            out.writeString("D");
            out.writeString(versions.getProperty("server"), 4);
            out.writeString("APOST");
            out.writeString(".");
        } else if (code.equals(MessageDescription.S_GET_SYSTEM_TOPOLOGY.getCode())) {
            byte[] topology = Files.readAllBytes(new File(dataDir, "topology.xml").toPath());
            out.writeString(MessageDescription.R_GET_SYSTEM_TOPOLOGY.getCode());
            out.writeString(timestamp());
            out.writeString("SI0001");
            out.writeString("HRS", 8);
            out.writeString("0", 9);
            out.writeVariableString(Base64.getEncoder().encodeToString(topology), 8);
        } else if (code.equals(MessageDescription.S_CLOSE_INSTANCE.getCode())) {
            out.writeString(MessageDescription.R_CLOSE_INSTANCE.getCode());
        } else if (code.equals(MessageDescription.S_GET_DOSSIER_DATA.getCode())) {
            getBlobs(new HRReaderHelper(new StringReader(body)), out);
        } else if (code.equals(MessageDescription.S_AUTHENTIFY_UC10_USER.getCode())) {
            authentify(body, out);
        } else if (code.equals(MessageDescription.S_OPEN_VIRTUAL_SESSION.getCode())) {
            openVirtualSession(body, out);
        } else if (code.equals(MessageDescription.S_CLOSE_VIRTUAL_SESSION.getCode())) {
            out.writeString(MessageDescription.R_CLOSE_VIRTUAL_SESSION.getCode());
            out.writeString(session(body.substring(0, 64)).delete() ? "00" : "01");
        } else if (code.equals(MessageDescription.S_GET_USER_DESCRIPTION.getCode())) {
            getUserDescription(body.substring(0, 64), out);
        } else if (code.equals("BT") || code.equals("BS") || code.equals("BR")) {
            checkWorkflow(requestHeader, out);
        } else if (code.equals(MessageDescription.S_EVENT_CREATE.getCode())) {
            createEvent(new HRReaderHelper(new StringReader(body)), out);
        } else if (code.equals(MessageDescription.S_SEND_MESSAGES.getCode())) {
            sendMessages(new HRReaderHelper(new StringReader(body)), out);
        } else {
            // any other service message: the service name, the program's process id, then the body;
            // a body "SLEEP <seconds>" is answered after that many seconds
            if (body.startsWith("SLEEP ")) {
                try {
                    Thread.sleep(1000L * Integer.parseInt(body.substring(6).trim()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.writeString(requestHeader.getServiceName(), 8);
            out.writeString(String.format("%010d", ProcessHandle.current().pid()));
            out.writeString(body);
        }
        return reply.toString();
    }

    /**
     * Answers a dossier data request for BLOB items, as HRMsgGetBlobs writes it, from blobs.properties:
     * its lines <NUDOSS>.<data structure>.<data section>.<item>.<NULIGN>=<storage> <file name> are the
     * BLOBs of the dossiers, which every role may read. An item in that file is answered with its descriptor,
     * and when the download is asked and its storage is DB, with the Base64 text of blobs/<file name>.
     * With the fix EXTRDUPD in fixes.txt, the extended read layout is used.
     */
    private void getBlobs(HRReaderHelper in, HRWriterHelper out) throws IOException {
        Properties blobs = load("blobs.properties");
        boolean extended = Files.readAllLines(new File(dataDir, "fixes.txt").toPath()).contains("EXTRDUPD");
        in.readString(3);
        String structure = in.readString(2);
        in.readString(1);
        int[] dossiers = new int[in.readUnsignedInteger(4)];
        for (int i = 0; i < dossiers.length; i++) {
            String nudoss = in.readString(9); // its last digit holds the sign: Y for 0, A to I for 1 to 9
            dossiers[i] = Integer.parseInt(nudoss.substring(0, 8)) * 10 + (nudoss.charAt(8) == 'Y' ? 0 : nudoss.charAt(8) - 'A' + 1);
        }
        out.writeString(MessageDescription.R_GET_DOSSIER_DATA.getCode() + timestamp() + String.format("%04d", dossiers.length));
        for (int nudoss : dossiers) {
            int sections = in.readUnsignedInteger(2);
            out.writeString(String.format("%09d   0%02d", nudoss, sections));
            for (int i = 0; i < sections; i++) {
                String section = in.readString(2);
                in.readString(extended ? 11 : 10);
                String filter = in.readString(in.readUnsignedInteger(3)); // "NULIGN IN (1, 2)", or none
                List<String> filterLines = Arrays.asList(filter.replaceAll("[^0-9,]", "").split(","));
                in.readString(13);
                List<String> items = new ArrayList<String>();
                boolean download = false;
                for (int j = in.readUnsignedInteger(2); j > 0; j--) {
                    items.add(in.readString(6).trim());
                    in.readString(19);
                    download = in.readString(1).equals("1");
                }
                String prefix = nudoss + "." + structure + "." + section + ".";
                Set<Integer> lines = new TreeSet<Integer>();
                for (String key : blobs.stringPropertyNames()) {
                    String[] parts = key.split("\\.");
                    if (key.startsWith(prefix) && items.contains(parts[3]) && (filter.isEmpty() || filterLines.contains(parts[4]))) {
                        lines.add(Integer.valueOf(parts[4]));
                    }
                }
                out.writeString(section + "U00000" + String.format("%05d", lines.size()));
                for (int line : lines) {
                    out.writeString(String.format("%06d ", line) + timestamp() + "00000000" + (extended ? "00000" : "0000") + "000");
                    out.writeString(String.format("%02d", items.size()));
                    for (String item : items) {
                        String blob = blobs.getProperty(prefix + item + "." + line);
                        out.writeString(item, 6);
                        out.writeString(blob == null ? "0" : "1");
                        if (blob != null) {
                            String storage = blob.substring(0, 2);
                            String name = blob.substring(3);
                            out.writeString(storage + "        BINB64" + timestamp());
                            out.writeVariableString(name, 8);
                            out.writeVariableString(download && storage.equals("DB") ? Base64.getEncoder().encodeToString(
                                    Files.readAllBytes(new File(dataDir, "blobs/" + name).toPath())) : "", 8);
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers a workflow check of the asynchronous workflow daemon (BT, BS or BR, sent to its engine program):
     * HX, the code checked and the stopping flag 1, as this stand-in has no deferred work to go on with.
     */
    private void checkWorkflow(Header requestHeader, HRWriterHelper out) throws IOException {
        String code = requestHeader.getMessageCode();
        log("CHECK " + code + " engine=" + requestHeader.getProgramName().trim());
        out.writeString("HX" + code + "1");
    }

    /**
     * Creates an event as HRMsgCreateEvent writes it: its id is the number of events in hrdesign.log, this one
     * included. An event without a short description is refused (id 0, success flag 0).
     */
    private void createEvent(HRReaderHelper in, HRWriterHelper out) throws IOException {
        String event = "source=" + in.readString(12).trim() + " category=" + in.readString(12).trim() + " machine="
                + in.readString(40).trim() + " timestamp=" + in.readString(19) + " level=" + in.readChar() + " client="
                + in.readUnsignedLong(9) + " user=" + in.readString(25).trim();
        String shortDescription = in.readString(55).trim();
        event += " short=" + shortDescription + " file=" + in.readString(254).trim() + " long=" + in.readVariableString(4)
                + " additional=" + in.readVariableString(4);
        out.writeString(MessageDescription.R_EVENT_CREATE.getCode());
        if (shortDescription.isEmpty()) {
            log("REFUSED EVENT " + event);
            out.writeString("0000000000");
            return;
        }
        File log = new File(logDir, "hrdesign.log");
        long id = 1 + (log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1).stream()
                .filter(line -> line.startsWith("EVENT ")).count() : 0);
        log("EVENT " + id + " " + event);
        out.writeString(String.format("%09d1", id));
    }

    /** Sends the messages of a request as HRMsgSendMessages writes it: each is written to hrdesign.log. */
    private void sendMessages(HRReaderHelper in, HRWriterHelper out) throws IOException {
        for (int i = in.readUnsignedInteger(2); i > 0; i--) {
            String message = "MESSAGE language=" + in.readChar() + " to=" + in.readVariableString(4) + " cc="
                    + in.readVariableString(4) + " bcc=" + in.readVariableString(4) + " subject=" + in.readVariableString(4);
            if (in.readChar() == 'T') {
                message += " content=" + in.readVariableString(4);
            } else {
                message += " template=" + in.readString(8).trim() + " localization=" + in.readString(3).trim();
                for (int j = in.readUnsignedInteger(2); j > 0; j--) {
                    message += " " + in.readString(15).trim() + "=" + in.readString(185).trim();
                }
            }
            log(message);
        }
        out.writeString(MessageDescription.R_SEND_MESSAGES.getCode() + "1");
    }

    /** Appends a line to hrdesign.log in the dispatcher's log directory. */
    private static void log(String line) throws IOException {
        Files.write(new File(logDir, "hrdesign.log").toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Checks a user and its password against users.txt (lines "user password language pgp label");
     * a new password replaces the old one in the file and is answered with a warning.
     */
    private void authentify(String body, HRWriterHelper out) throws IOException {
        String user = body.substring(0, 8).trim();
        String password = PasswordUtils.decipher(body.substring(8, 38).trim());
        String newPassword = PasswordUtils.decipher(body.substring(38, 68).trim());
        File file = new File(dataDir, "users.txt");
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        out.writeString(MessageDescription.R_AUTHENTIFY_UC10_USER.getCode());
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = lines.get(i).split(" +", 5);
            if (fields.length == 5 && fields[0].equals(user) && fields[1].equals(password)) {
                if (!newPassword.isEmpty()) {
                    lines.set(i, String.join(" ", user, newPassword, fields[2], fields[3], fields[4]));
                    Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
                }
                out.writeString(newPassword.isEmpty() ? "00" : "01");
                out.writeString(user, 8);
                out.writeString(fields[2]);
                out.writeString(StringUtils.left(fields[4], 36), 36);
                out.writeString(fields[3], 9);
                if (!newPassword.isEmpty()) {
                    out.writeString("000002");
                    out.writeVariableString("Password changed", 3);
                }
                return;
            }
        }
        out.writeString("03");
        out.writeString(user, 8);
        out.writeString("000001");
        out.writeString("0");
        out.writeVariableString("Invalid user ID or password", 3);
    }

    /** The file of an open virtual session, in the folder sessions/ of the data files. */
    private File session(String virtualSessionId) {
        return new File(new File(dataDir, "sessions"), virtualSessionId.trim());
    }

    /**
     * Opens the virtual session: keeps its user, label, language, PGP, internal flag, time and buffer
     * in its file, and answers them with the roles asked for.
     */
    private void openVirtualSession(String body, HRWriterHelper out) throws IOException {
        int roles = Integer.parseInt(body.substring(430, 432));
        int buffer = 432 + 84 * roles;
        String description = StringUtils.left(body.substring(64, 318).trim(), 25) + "\n" + body.substring(318, 418).trim()
                + "\n" + body.substring(418, 429) + "\n" + timestamp() + "\n" + body.substring(buffer + 8);
        File file = session(body.substring(0, 64));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), description.getBytes(StandardCharsets.UTF_8));
        out.writeString(MessageDescription.R_OPEN_VIRTUAL_SESSION.getCode());
        out.writeString("00");
        writeUserDescription(body.substring(0, 64), description, out);
        out.writeString(String.format("%03d", roles));
        out.writeString(body.substring(432, buffer));
    }

    /** Answers the description of an open virtual session, or "01" when it is not open. */
    private void getUserDescription(String virtualSessionId, HRWriterHelper out) throws IOException {
        File file = session(virtualSessionId);
        out.writeString(MessageDescription.R_GET_USER_DESCRIPTION.getCode());
        if (!file.exists()) {
            out.writeString("01");
            return;
        }
        out.writeString("00");
        writeUserDescription(virtualSessionId, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), out);
    }

    /** Session id, user, label, language, PGP, internal flag, times, dossier and buffer of a session's file. */
    private static void writeUserDescription(String virtualSessionId, String description, HRWriterHelper out) throws IOException {
        String[] fields = description.split("\n", 5);
        out.writeString(virtualSessionId, 64);
        out.writeString(fields[0], 25);
        out.writeString(fields[1], 100);
        out.writeString(fields[2]);
        out.writeString(fields[3]);
        out.writeString(timestamp());
        out.writeString("000000000");
        out.writeString("  ");
        out.writeVariableString(fields[4], 8);
    }

    private Properties load(String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(new File(dataDir, name))) {
            properties.load(reader);
        }
        return properties;
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(new Date());
    }
}
