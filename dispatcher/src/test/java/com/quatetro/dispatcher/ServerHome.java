package com.quatetro.dispatcher;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A home directory made from the sample home, with free ports and the stand-in HR Design server of stubs/,
 * and the server run on it as its users run it: OpenHRServer in its own JVM.
 */
public class ServerHome {

    static final String CLASSPATH = System.getProperty("java.class.path");

    final File dir;
    final File conf;
    final int socketPort;
    Process server;

    ServerHome(File parent) throws IOException {
        dir = new File(parent, "home");
        conf = new File(dir, "conf");
        FileUtils.copyDirectory(new File("src/main/home/conf"), conf);
        useStub(new File("../stubs/hrdesign").getCanonicalFile());
        set("hr_design.port", Integer.toString(freePort()));
        socketPort = freePort();
        set("socket.port", Integer.toString(socketPort));
        // no admin service unless a test asks for one
        set("administration.port", "0");
    }

    /** Points hr_design.executable at the stand-in HR Design server, with its data files in the given folder. */
    void useStub(File data) throws IOException {
        File source = new File("../stubs/hrdesign/HRDesignServer.java").getCanonicalFile();
        set("hr_design.executable", "java -cp " + CLASSPATH + " " + source + " " + data + " %");
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sets a key of conf/dispatcher.properties, replacing its line or adding one; null removes it. */
    void set(String key, String value) throws IOException {
        File file = new File(conf, "dispatcher.properties");
        List<String> lines = new ArrayList<String>();
        for (String line : FileUtils.readLines(file, StandardCharsets.ISO_8859_1)) {
            if (!line.startsWith(key + "=")) {
                lines.add(line);
            }
        }
        if (value != null) {
            lines.add(key + "=" + value.replace("\\", "\\\\"));
        }
        FileUtils.writeLines(file, "ISO-8859-1", lines);
    }

    /** Hosts a deployer's service for *CALLSRV in conf/services.xml: its bean, named after it, and its nature normal. */
    void hostService(String name, String bean) throws IOException {
        File services = new File(conf, "services.xml");
        String xml = FileUtils.readFileToString(services, StandardCharsets.UTF_8)
                .replace("<map>", "<map><entry key=\"" + name + "\" value=\"normal\"/>")
                .replace("</beans>", bean.replace("<bean ", "<bean id=\"" + name + "\" ") + "</beans>");
        FileUtils.writeStringToFile(services, xml, StandardCharsets.UTF_8);
    }

    String log() throws IOException {
        File log = new File(dir, "logs/ophrs.log");
        return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
    }

    static ProcessBuilder openHRServer(String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", CLASSPATH, OpenHRServer.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** Starts the server and waits for its log to say it is started. */
    void start() throws Exception {
        launch();
        long end = System.currentTimeMillis() + 60000;
        while (!log().contains("[1999]")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                fail("The server did not start:\n" + log());
            }
            Thread.sleep(200);
        }
    }

    void launch() throws IOException {
        server = openHRServer("--command=start", "--directory=" + dir).redirectOutput(new File(dir.getParentFile(), "server.out")).start();
    }

    /** Runs the server in the foreground (a start that must fail, or a command) and gives its exit status. */
    static Result run(String... args) throws Exception {
        Process process = openHRServer(args).start();
        String output = new String(readAll(process), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("OpenHRServer did not end: " + output);
        }
        return new Result(process.exitValue(), output);
    }

    private static byte[] readAll(Process process) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(process.getInputStream());
    }

    Result command(String command) throws Exception {
        return run("--command=" + command, "--directory=" + dir);
    }

    /** Ends the server and its back-end programs, whatever state a test left them in. */
    void kill() {
        if (server != null) {
            server.descendants().forEach(ProcessHandle::destroyForcibly);
            server.destroyForcibly();
        }
    }

    static class Result {
        final int status;
        final String output;

        Result(int status, String output) {
            this.status = status;
            this.output = output;
        }
    }
}
