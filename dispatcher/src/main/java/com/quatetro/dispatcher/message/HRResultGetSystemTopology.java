/*
 * Reads an R_GET_SYSTEM_TOPOLOGY reply, keeps its object description as an encoded string, and
 * turns it into bytes and then an XML DOM document only when asked. doRead checks the message
 * code, skips a timestamp, and requires exactly one object of type SI named HRS, throwing
 * ResultException otherwise, before it stores the description. getSerializedTopology decodes the
 * string once with GCodeDecoder and caches the bytes, and getTopologyDescription parses those
 * cached bytes once and caches the Document. Both getters lock the instance, so concurrent first
 * calls decode and parse only once.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.io.GCodeDecoder;
import com.quatetro.io.GCoderException;
import com.quatetro.io.RSACoder;
import com.quatetro.openhr.exception.ResultException;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Handles the result of querying the system topology from the HRS.
 * 
 */

public class HRResultGetSystemTopology extends HRResult {

	private String encodedTopology;
	/**
	 * Null until getSerializedTopology first succeeds; later calls return this same array.
	 */
	private byte[] serializedTopology;
	private Document topologyDescription;

	public String getMessageCode () {
		return com.quatetro.openhr.msg.MessageDescription.R_GET_SYSTEM_TOPOLOGY.getCode();
	}

	public void doRead (HRMessage msg) throws IOException {

		this.checkCode(MessageDescription.R_GET_SYSTEM_TOPOLOGY.getCode());

		/* Timestamp */
		this.getTS();

		/* Structure type */
		String type = this.getString(2);
		// Each of these checks throws before the description is read, so a rejected reply leaves
		// encodedTopology unset.
		if (!"SI".equals(type))
			throw new ResultException("The returned object type <"+type+" > isn't the one expected (SI)");

		/* Object count */
		int count = this.getInteger(4);
		if (count!=1)
			throw new ResultException("The returned object count <"+Integer.toString(count)+" > isn't the one expected (1)");

		/* Structure name */
		String name = this.getString(8);
		if (!"HRS".equals(name))
			throw new ResultException("The returned object name <"+name+" > isn't the one expected (HRS)");

		/* Status, ignored */
		this.getChar();

		/* Skipped 8-character field */
		this.getString(8);

		/* Object description */
		this.encodedTopology = this.getVariableString(8);
	}

	/**
	 * Get the topology file in encoded form.
	 * 
	 * @return The topology file as an encoded String
	 */

	public String getEncodedTopology () {
		return this.encodedTopology;
	}

	public synchronized byte[] getSerializedTopology () throws GCoderException {
		if (this.serializedTopology == null) {
			GCodeDecoder codeDecoder = new GCodeDecoder(this.encodedTopology,
				RSACoder.ResourcesRSAPublicKey1024Bits, RSACoder.ResourcesRSAPrivateKey1024Bits);
			this.serializedTopology = codeDecoder.getDecodedBytes();
		}
		return this.serializedTopology;
	}

	/**
	 * Calls the synchronized getSerializedTopology while already holding this instance's lock,
	 * which Java's reentrant monitors permit; if decoding or parsing throws, topologyDescription
	 * stays null and the next call tries again.
	 */
	public synchronized Document getTopologyDescription () throws Exception {
		if (this.topologyDescription == null) {
			DocumentBuilderFactory mDocumentBuilderFactory=
				DocumentBuilderFactory.newInstance();
			// External entities and DTDs are never resolved
			mDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			mDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder mDocumentBuilder=
				mDocumentBuilderFactory.newDocumentBuilder();
			ByteArrayInputStream inputStream=
				new ByteArrayInputStream(this.getSerializedTopology());
			this.topologyDescription=
				mDocumentBuilder.parse(inputStream);
		}
		return topologyDescription;
	}
}
