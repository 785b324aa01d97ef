package com.quatetro.dispatcher;

import static org.junit.Assert.assertTrue;

import com.quatetro.dispatcher.socket.LocalMessageSender;
import com.quatetro.openhr.msg.HRMessage;
import com.quatetro.openhr.msg.HRResult;

import java.io.File;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The in-process channel: a server started in this JVM, as OpenHRServer.main does, and a message sent
 * through LocalMessageSender to its local message server, then relayed to the stand-in HR Design server.
 */
public class LocalMessageSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A message given as its text, and its reply read whole. */
    static class TextMessage extends HRMessage {
        final String text;
        String reply;

        TextMessage(String text) {
            this.text = text;
        }

        @Override
        public void write(Writer out) throws java.io.IOException {
            out.write(text);
        }

        @Override
        public HRResult createResult() {
            return new HRResult() {
                @Override
                public void read(Reader in, HRMessage request) throws java.io.IOException {
                    reply = IOUtils.toString(in);
                }
            };
        }
    }

    @Test
    public void localSenderGetsTheProgramsReply() throws Exception {
        File dir = new ServerHome(folder.getRoot()).dir;
        System.setProperty("hrjmods.home", dir.getAbsolutePath());
        System.setProperty("hrjmods.log.dir", new File(dir, "logs").getAbsolutePath());
        assertTrue(new OpenHRServer(dir.getAbsolutePath()).start());

        LocalMessageSender sender = new LocalMessageSender();
        sender.configure(new PropertiesConfiguration(), "local");
        TextMessage message = new TextMessage(TestClient.header("ECHO3", "00") + "in process");
        sender.sendMessage(message);
        assertTrue(message.reply, message.reply.startsWith("ECHO3   ") && message.reply.endsWith("in process"));
    }
}
