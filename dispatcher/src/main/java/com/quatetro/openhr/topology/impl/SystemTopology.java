package com.quatetro.openhr.topology.impl;

import com.quatetro.openhr.topology.IArchiveVolumeFunction;
import com.quatetro.openhr.topology.IEnvironment;
import com.quatetro.openhr.topology.IFtpLink;
import com.quatetro.openhr.topology.IFunction;
import com.quatetro.openhr.topology.INode;
import com.quatetro.openhr.topology.IOpenHRServerFunction;
import com.quatetro.openhr.topology.IOpenHRServerNode;
import com.quatetro.openhr.topology.ISystemTopology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The system topology, built from the XML document the HR Design server sends (decoded from
 * R_GET_SYSTEM_TOPOLOGY). It is its own environment. Layout (the root element's name is free):
 *
 * <pre>
 * &lt;topology&gt;
 *   &lt;globalParameters type="OPENHR_SERVER"&gt;            parameters shared by the functions of a type
 *     &lt;parameter name="..." value="..."/&gt;
 *   &lt;/globalParameters&gt;
 *   &lt;function type="OPENHR_SERVER" name="OPS1" clustered="false" default="false"&gt;
 *     &lt;parameter name="..." value="..."/&gt;               function parameters (OPENHR_SERVER only)
 *     &lt;jdbcProfile&gt;
 *       &lt;parameter name="..." value="..."/&gt;
 *     &lt;/jdbcProfile&gt;
 *     &lt;node name="NODE1" adminPort="8090"&gt;
 *       &lt;parameter name="..." value="..."/&gt;             node parameters
 *     &lt;/node&gt;
 *   &lt;/function&gt;
 *   &lt;function type="ARCHIVE_VOLUME" name="ARCH1" default="true"&gt;
 *     &lt;ftpLink local="false" hostName="ftp.example.com" port="21" user="..." password="..."
 *              path="/archives" communicationMode="P"/&gt;    required for an archive volume
 *   &lt;/function&gt;
 * &lt;/topology&gt;
 * </pre>
 *
 * <code>type</code> is an {@link IFunction.Type} name; <code>clustered</code>,
 * <code>default</code> and <code>local</code> are <code>true</code> or <code>false</code>
 * (absent: false); an absent <code>adminPort</code> is 0 and an absent FTP <code>port</code> 21.
 * The default function of a type is the first one of that type marked <code>default="true"</code>.
 * Wherever parameters are read, the parameters inside a <code>jdbcProfile</code> element count
 * only when JDBC profiles are enabled (the server has the JDBC profiles fix); otherwise they are
 * ignored. A later parameter of the same name replaces an earlier one.
 */
public class SystemTopology implements ISystemTopology, IEnvironment {

	private final boolean jdbcProfilesEnabled;
	private final List<IFunction> functions = new ArrayList<IFunction>();
	private final Map<IFunction.Type, Map<String, String>> globalParameters =
			new EnumMap<IFunction.Type, Map<String, String>>(IFunction.Type.class);

	/**
	 * @throws IllegalArgumentException if a type is unknown, a number is not one, or an archive
	 *             volume has no FTP link
	 */
	public SystemTopology(Document topologyXml, boolean jdbcProfilesEnabled) {
		this.jdbcProfilesEnabled = jdbcProfilesEnabled;
		Element root = topologyXml.getDocumentElement();
		for (Element element : children(root, "globalParameters"))
			globalParameters.put(IFunction.Type.valueOf(element.getAttribute("type")), readParameters(element));
		for (Element element : children(root, "function"))
			functions.add(readFunction(element));
	}

	public IEnvironment getEnvironment() {
		return this;
	}

	public IFunction getFunction(String name) {
		for (IFunction function : functions) {
			if (function.getName().equals(StringUtils.trim(name)))
				return function;
		}
		return null;
	}

	public List<IFunction> getFunctions(IFunction.Type type) {
		List<IFunction> list = new ArrayList<IFunction>();
		for (IFunction function : functions) {
			if (function.getType() == type)
				list.add(function);
		}
		return list;
	}

	public IFunction getDefaultFunction(IFunction.Type type) {
		for (IFunction function : functions) {
			if (function.getType() == type && ((Function) function).isDefault)
				return function;
		}
		return null;
	}

	public Map<String, String> getGlobalParameters(IFunction.Type type) {
		Map<String, String> parameters = globalParameters.get(type);
		return parameters != null ? parameters : Collections.<String, String> emptyMap();
	}

	private IFunction readFunction(Element element) {
		IFunction.Type type = IFunction.Type.valueOf(element.getAttribute("type"));
		List<INode> nodes = new ArrayList<INode>();
		for (Element node : children(element, "node"))
			nodes.add(new ServerNode(node.getAttribute("name").trim(), readParameters(node),
					intAttribute(node, "adminPort", 0)));
		if (type == IFunction.Type.ARCHIVE_VOLUME) {
			List<Element> links = children(element, "ftpLink");
			if (links.isEmpty())
				throw new IllegalArgumentException("The archive volume <" + element.getAttribute("name")
						+ "> has no ftpLink");
			return new ArchiveVolumeFunction(element, nodes, new FtpLink(links.get(0)));
		}
		return new OpenHRServerFunction(element, nodes, readParameters(element));
	}

	private Map<String, String> readParameters(Element element) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (Element child : children(element, null)) {
			if ("parameter".equals(child.getTagName()))
				parameters.put(child.getAttribute("name"), child.getAttribute("value"));
			else if ("jdbcProfile".equals(child.getTagName()) && jdbcProfilesEnabled)
				parameters.putAll(readParameters(child));
		}
		return parameters;
	}

	/**
	 * @param name the tag name of the children wanted, null for all
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName())))
				list.add((Element) node);
		}
		return list;
	}

	private static int intAttribute(Element element, String name, int defaultValue) {
		String value = element.getAttribute(name).trim();
		return value.length() == 0 ? defaultValue : Integer.parseInt(value);
	}

	private static class Function implements IFunction {
		private final String name;
		private final Type type;
		private final boolean clustered;
		private final boolean isDefault;
		private final List<INode> nodes;

		Function(Element element, List<INode> nodes) {
			this.name = element.getAttribute("name").trim();
			this.type = Type.valueOf(element.getAttribute("type"));
			this.clustered = Boolean.parseBoolean(element.getAttribute("clustered"));
			this.isDefault = Boolean.parseBoolean(element.getAttribute("default"));
			this.nodes = nodes;
		}

		public String getName() {
			return name;
		}

		public Type getType() {
			return type;
		}

		public boolean isClustered() {
			return clustered;
		}

		public List<INode> getNodes() {
			return nodes;
		}

		public INode getNode(String name) {
			for (INode node : nodes) {
				if (node.getName().equals(StringUtils.trim(name)))
					return node;
			}
			return null;
		}
	}

	private static class OpenHRServerFunction extends Function implements IOpenHRServerFunction {
		private final Map<String, String> parameters;

		OpenHRServerFunction(Element element, List<INode> nodes, Map<String, String> parameters) {
			super(element, nodes);
			this.parameters = parameters;
		}

		public Map<String, String> getParameters() {
			return parameters;
		}
	}

	private static class ArchiveVolumeFunction extends Function implements IArchiveVolumeFunction {
		private final IFtpLink ftpLink;

		ArchiveVolumeFunction(Element element, List<INode> nodes, IFtpLink ftpLink) {
			super(element, nodes);
			this.ftpLink = ftpLink;
		}

		public IFtpLink getFtpLink() {
			return ftpLink;
		}
	}

	private static class ServerNode implements IOpenHRServerNode {
		private final String name;
		private final Map<String, String> parameters;
		private final int adminPort;

		ServerNode(String name, Map<String, String> parameters, int adminPort) {
			this.name = name;
			this.parameters = parameters;
			this.adminPort = adminPort;
		}

		public String getName() {
			return name;
		}

		public Map<String, String> getParameters() {
			return parameters;
		}

		public int getAdminPort() {
			return adminPort;
		}
	}

	private static class FtpLink implements IFtpLink {
		private final boolean local;
		private final String hostName;
		private final int port;
		private final String user;
		private final String password;
		private final String path;
		private final String communicationMode;

		FtpLink(Element element) {
			this.local = Boolean.parseBoolean(element.getAttribute("local"));
			this.hostName = element.getAttribute("hostName");
			this.port = intAttribute(element, "port", 21);
			this.user = element.getAttribute("user");
			this.password = element.getAttribute("password");
			this.path = element.getAttribute("path");
			this.communicationMode = element.getAttribute("communicationMode");
		}

		public boolean isLocal() {
			return local;
		}

		public String getHostName() {
			return hostName;
		}

		public int getPort() {
			return port;
		}

		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}

		public String getPath() {
			return path;
		}

		public String getCommunicationMode() {
			return communicationMode;
		}
	}
}
