package com.quatetro.dispatcher.message;

import static org.junit.Assert.assertEquals;

import com.quatetro.dispatcher.utils.Header;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.FilterReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A request written by the dispatcher's own message class through the block writer, its header parsed by
 * Header, and the reply read back by the matching result class, as the server does with the back end.
 */
public class MessageFramingTest {

    @Test
    public void versionRequestAndReplyTravelInBlocks() throws Exception {
        StringWriter wire = new StringWriter();
        HRMsgGetVersions request = new HRMsgGetVersions();
        SocketBlockWriter writer = new SocketBlockWriter(100, wire);
        request.write(writer);
        writer.close();
        writer.write(MessageDescription.R_VERSION.getCode() + "4.40 1.0.0 ");
        writer.close();

        StringReader in = new StringReader(wire.toString());
        Header header = new Header(IOUtils.toString(new SocketBlockReader(in)));
        assertEquals("XXXXXXXX", header.getServiceName());
        assertEquals(MessageDescription.S_VERSION.getCode(), header.getMessageCode());

        HRResultGetVersions result = (HRResultGetVersions) request.createResult();
        result.read(new SocketBlockReader(in), request);
        assertEquals("4.40", result.getDesignServerVersion());
        assertEquals("1.0.0", result.getMinimumClientVersion());
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTabIsEscapedWithItsMarkersForEveryServer() {
        assertEquals("a!T!b", HRMessage.getEscapeString("a\tb", true));
        assertEquals("a!T!b!O!", HRMessage.getEscapeString("a\tb{", false));
    }

    /** A BLOB of 5000 characters read through a reader that hands back at most 7 characters a call. */
    @Test
    public void aBlobIsReadWholeFromAReaderThatGivesFewerCharsThanAsked() throws Exception {
        String ts = "2001-02-03 04:05:06", data = StringUtils.repeat("QUJD", 1250);
        // one dossier in state 0, its section 00 with one occurrence, whose BLOB PHOTO has data
        String reply = "61" + ts + "0001" + "000000001ZY 0" + "01" + "00 00000" + "00001" + "000000 " + ts + "000000000000000" + "01PHOTO 1DB"
                + StringUtils.repeat(" ", 14) + ts + "00000005a.txt00005000" + data;
        HRMsgGetBlobs request = new HRMsgGetBlobs() {
            protected boolean isExtendedReadMessage() {
                return false;
            }
        };
        request.setDirectory(folder.getRoot());
        request.addKey(new com.quatetro.openhr.blob.IHRBlob.Key(1, "ZY", "00", "PHOTO", 0));
        HRResultGetBlobs result = (HRResultGetBlobs) request.createResult();
        result.read(new FilterReader(new StringReader(reply)) {
            public int read(char[] cbuf, int off, int len) throws java.io.IOException {
                return super.read(cbuf, off, Math.min(len, 7));
            }
        }, request);
        assertEquals(data, FileUtils.readFileToString(result.getBlobs().values().iterator().next().getFile(), "US-ASCII"));
    }
}
