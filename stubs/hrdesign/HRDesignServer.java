/*
 * STAND-IN for the HR Design server program that the dispatcher starts (hr_design.executable). It is not
 * the real back end: it does only what the dispatcher's code needs to run, in the framing of the
 * dispatcher's own SocketBlockReader/SocketBlockWriter and in the layouts that its HRResult* classes read.
 * Run in source-file mode with the dispatcher's classes on the class path:
 *   java -cp 001_dispatcher/target/classes:001_dispatcher/target/lib/* stubs/hrdesign/HRDesignServer.java <data dir> %
 * The dispatcher appends the header, the callback address, the callback port and the options.
 * Its data files, in <data dir>: versions.properties, fixes.txt (installed fix names), topology.xml.
 */
import com.quatetro.dispatcher.utils.Header;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class HRDesignServer {

    private static final String ENCODING = "ISO-8859-1";

    private final File dataDir;
    private final String header;
    private final String host;
    private final int port;
    private int instanceCount;

    HRDesignServer(File dataDir, String header, String host, int port) {
        this.dataDir = dataDir;
        this.header = header;
        this.host = host;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        int n = args.length;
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
        Header requestHeader = new Header(request.substring(0, 189));
        String code = requestHeader.getMessageCode();
        String body = request.substring(189);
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
