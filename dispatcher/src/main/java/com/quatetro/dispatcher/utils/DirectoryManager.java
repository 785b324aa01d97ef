package com.quatetro.dispatcher.utils;

import com.quatetro.appkernel.io.ADirUtil;

import java.io.File;

/**
 * This class manages the directories and the file names for the dispatcher
 */
public class DirectoryManager {

	/**
	 * Set the property <code>hrjmods.home</code> with the specified
	 * dir path
	 * 
	 * @param mainDirName the main dir path
	 */
	public static void setMainDir(String mainDirName) {
		// Sets a JVM-wide system property, replacing any earlier value.
		System.setProperty("hrjmods.home", mainDirName);
	}

	/**
	 * Returns the main dir.
	 * 
	 * @return the main dir
	 */
	public static String getMainDir() {
		// Resolved by ADirUtil, not by reading the property set above.
		return ADirUtil.getHomeDirPath();
	}

	/**
	 * Returns the name of the configuration file for the dispatcher
	 * @return the name of the configuration file for the dispatcher
	 */
	public static String getConfigurationFileName() {
		// Every configuration file is resolved under the conf directory joined with the platform
		// separator, e.g. conf/dispatcher.properties on Unix.
		return getConfDirName() + File.separator + "dispatcher.properties";
	}

	/**
	 * Returns the name of the properties file for rmi access
	 * @return the name of the properties file for rmi access
	 */
	public static String getRmiFileName() {
		return getConfDirName() + File.separator + "rmi.properties";
	}
	
	/**
	 * Returns the name of the configuration file for the Spring BeanFactory
	 * dedicated to security facilities.
	 *  
	 * @return the name of the configuration file 
	 */
	public static String getBeanFactoryConfigurationFileName() {
		return getConfDirName() + File.separator + "security.xml";
	}

	/**
	 * Returns the name of the configuration file for the Spring BeanFactory
	 * dedicated to logical service facilities.
	 *  
	 * @return the name of the configuration file 
	 */
	public static String getServiceBeanFactoryConfigurationFileName() {
		return getConfDirName() + File.separator + "services.xml";
	}

	/**
	 * Returns the name of the log file for the dispatcher
	 * @return the name of the log file for the dispatcher
	 */
	public static String getLogFileName() {
		// Despite the name, this is a properties file in the conf directory, not a file in the log
		// directory.
		return getConfDirName() + File.separator + "ophrs_log.properties";
	}

	/**
	 * Returns the name of the log dir for the dispatcher
	 * @return the name of the log dir
	 */
	public static String getLogDirName() {
		// Unlike the file names above, this and the work directory are resolved by ADirUtil from
		// their own descriptions.
		return ADirUtil.getSubDirPath(ADirUtil.LOGS_DIR_DESCRIPTION);
	}

	/**
	 * Returns the name of the work dir
	 * @return the name of the work dir
	 */
	public static String getWorkDirName() {
		return ADirUtil.getSubDirPath(ADirUtil.WORK_DIR_DESCRIPTION);
	}

	/**
	 * Returns the name of the conf dir for the dispatcher
	 * @return the name of the conf dir
	 */
	public static String getConfDirName() {
		return ADirUtil.getSubDirPath(ADirUtil.CONF_DIR_DESCRIPTION);
	}

}
