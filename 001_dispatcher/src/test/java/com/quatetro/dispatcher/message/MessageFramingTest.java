package com.quatetro.dispatcher.message;

import static org.junit.Assert.assertEquals;

import com.quatetro.dispatcher.utils.Header;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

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

    @Test
    public void aTabIsEscapedWithItsMarkersForEveryServer() {
        assertEquals("a!T!b", HRMessage.getEscapeString("a\tb", true));
        assertEquals("a!T!b!O!", HRMessage.getEscapeString("a\tb{", false));
    }
}
