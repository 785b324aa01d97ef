package com.quatetro.dispatcher;

import com.quatetro.commons.io.CompressedBlockInputStream;
import com.quatetro.commons.io.CompressedBlockOutputStream;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.openhr.security.NewPasswordCredential;
import com.quatetro.openhr.security.PasswordCredential;
import com.quatetro.openhr.security.Role;
import com.quatetro.openhr.security.UserDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A client of the socket message servers: one message a connection, written in the block framing over the
 * compressed block streams, as SimpleMessage reads it; keystores made with the JDK's keytool.
 */
class TestClient {

    /** A 189-character header: transaction, service name, blank session fields, then the message code. */
    static String header(String service, String code) {
        return StringUtils.rightPad("", 8) + StringUtils.rightPad(service, 8) + StringUtils.repeat(" ", 171) + code;
    }

    /** A header of a message in the given virtual session. */
    static String header(String service, String code, String virtualSessionId) {
        return header(service, code).substring(0, 16) + StringUtils.rightPad(virtualSessionId, 64) + header(service, code).substring(80);
    }

    /**
     * Sends a **LOGIN: the hint, the user's description with its password (and new password unless
     * null) and the role EMPLOYEE(ALL), precision 1 and a blank language.
     */
    static String login(int port, String hint, String user, String password, String newPassword) throws IOException {
        UserDescription description = new UserDescription();
        description.setLoginId(user);
        description.setLabel("Label sent by the client");
        description.addCredential(new PasswordCredential(password));
        if (newPassword != null) {
            description.addCredential(new NewPasswordCredential(newPassword));
        }
        description.getRoles().add(new Role("EMPLOYEE", "ALL"));
        StringWriter body = new StringWriter();
        HRWriterHelper helper = new HRWriterHelper(body);
        helper.writeString(hint, 20);
        helper.writeSerializable(description, 6);
        helper.writeString("1 ");
        return send(socket(port), header("**LOGIN", "00") + body);
    }

    /** A connection that gives up a reply after 30 seconds. */
    static Socket socket(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(30000);
        return socket;
    }

    /** Sends one message on the socket and gives the reply, or "" when the server closes with none. */
    static String send(Socket socket, String message) throws IOException {
        try (Socket s = socket) {
            OutputStreamWriter out = new OutputStreamWriter(new CompressedBlockOutputStream(s.getOutputStream(), 4096), StandardCharsets.UTF_8);
            SocketBlockWriter writer = new SocketBlockWriter(8000, out);
            writer.write(message);
            writer.close();
            return IOUtils.toString(new SocketBlockReader(new InputStreamReader(new CompressedBlockInputStream(s.getInputStream()), StandardCharsets.UTF_8)));
        }
    }

    static String send(int port, String service, String code, String body) throws IOException {
        return send(new Socket("127.0.0.1", port), header(service, code) + body);
    }

    /** Makes a PKCS12 keystore with a new key pair under the alias, or adds a certificate to a trust store. */
    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(output);
        }
    }

    static void keyPair(File store, String alias) throws Exception {
        keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias, "-dname", "CN=" + alias,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit");
    }

    static void trust(File from, String alias, File trustStore) throws Exception {
        File cert = new File(trustStore.getPath() + "." + alias + ".cer");
        keytool("-exportcert", "-alias", alias, "-keystore", from.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", alias, "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", "changeit");
    }
}
