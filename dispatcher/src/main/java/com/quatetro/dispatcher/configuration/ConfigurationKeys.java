/*
 * Names the configuration property keys the dispatcher looks up, as compile-time String constants
 * grouped by section. Most keys exist twice: once as a ready-made dotted key and once as a PREFIX_
 * section name plus a PROPERTY_ suffix that callers join at run time. Several suffixes, such as
 * port, encoding and server, are shared by more than one section, so changing one suffix changes
 * several full keys at once. Java inlines these constants into the classes that read them, so a
 * changed value takes effect there only after those classes are recompiled.
 */
package com.quatetro.dispatcher.configuration;

/**
 * Property-key constants only. A full key is a prefix, a dot and a property name, e.g.
 * PREFIX_HR_DESIGN + "." + PROPERTY_PORT gives "hr_design.port", the value of HR_DESIGN_PORT. Keep
 * the composed keys and their split parts equal.
 */
public class ConfigurationKeys {

  /**
   * Private so the class is never instantiated; it holds constants only.
   */
  private ConfigurationKeys() {
  }

  // Administration
  public static final String ADMINISTRATION_PORT = "administration.port";

  // Internal Message Sender
  public static final String INTERNAL_MESSAGE_SENDER_ENCODING = "internal_message_sender.encoding";

  // RMI property
  public static final String RMI_SERVER = "rmi.server";

  /**
   * PREFIX_RMI plus PROPERTY_PORT; the administration and hr_design port keys share that suffix,
   * so renaming it affects three full keys.
   */
  public static final String RMI_PORT = "rmi.port";

  /**
   * PREFIX_RMI plus PROPERTY_BIND_ADDRESS; this is the only composed key in the class built on
   * that suffix.
   */
  public static final String RMI_BIND_ADDRESS = "rmi.bind_address";

  // Workflow property
  public static final String ASYNCHRONOUS_WORKFLOW_DAEMON = "asynchronous_workflow_daemon";

  /**
   * The bare ASYNCHRONOUS_WORKFLOW_DAEMON key above has no dot and holds the same string as
   * PREFIX_ASYNCHRONOUS_WORKFLOW_DAEMON. This key adds PROPERTY_ENGINE_NAME to that prefix.
   */
  public static final String ASYNCHRONOUS_WORKFLOW_DAEMON_ENGINE_NAME = "asynchronous_workflow_daemon.engine_name";

  /**
   * The low, middle and high interval keys follow one pattern, e.g. "asynchronous_workflow_daemon"
   * + "." + "low_frequency_check_interval"; each must match its PROPERTY_..._CHECK_INTERVAL
   * suffix.
   */
  public static final String ASYNCHRONOUS_WORKFLOW_DAEMON_LOW_FREQUENCY_CHECK_INTERVAL = "asynchronous_workflow_daemon.low_frequency_check_interval";

  public static final String ASYNCHRONOUS_WORKFLOW_DAEMON_MIDDLE_FREQUENCY_CHECK_INTERVAL = "asynchronous_workflow_daemon.middle_frequency_check_interval";

  public static final String ASYNCHRONOUS_WORKFLOW_DAEMON_HIGH_FREQUENCY_CHECK_INTERVAL = "asynchronous_workflow_daemon.high_frequency_check_interval";

  // Defaut Service Configuration property
  public static final String DEFAULT_SERVICE_CONFIGURATION_POOL_SIZE = "default_service_configuration.pool_size";

  /**
   * Each default_service_configuration key is PREFIX_DEFAULT_SERVICE_CONFIGURATION plus the
   * PROPERTY_ constant with the same tail, e.g. "default_service_configuration" + "." +
   * "idle_time_out".
   */
  public static final String DEFAULT_SERVICE_CONFIGURATION_IDLE_TIME_OUT = "default_service_configuration.idle_time_out";

  public static final String DEFAULT_SERVICE_CONFIGURATION_WORKING_TIME_OUT = "default_service_configuration.working_time_out";

  public static final String DEFAULT_SERVICE_CONFIGURATION_MAX_RETRY_COUNT = "default_service_configuration.max_retry_count";

  public static final String DEFAULT_SERVICE_CONFIGURATION_DELAY_BEFORE_RETRY = "default_service_configuration.delay_before_retry";

  /**
   * "global.node" is PREFIX_GLOBAL plus PROPERTY_NODE_NAME, despite the constant's name.
   */
  public static final String GLOBAL_NODE_NAME = "global.node";

  /**
   * "global.name" is PREFIX_GLOBAL plus PROPERTY_FUNCTION_NAME.
   */
  public static final String GLOBAL_FUNCTION_NAME = "global.name";

  /**
   * PREFIX_GLOBAL plus PROPERTY_MESSAGE_SERVERS.
   */
  public static final String GLOBAL_MESSAGE_SERVERS = "global.message_servers";

  /**
   * Shares the PROPERTY_ENCODING suffix with "hr_design.encoding" and
   * "internal_message_sender.encoding", so all three sections read the same property name.
   */
  public static final String GLOBAL_ENCODING = "global.encoding";

  /**
   * PREFIX_DEBUG plus PROPERTY_ENABLED_FIXES; the disabled key below follows the same pattern.
   */
  public static final String DEBUG_ENABLED_FIXES = "debug.enabled_fixes";

  public static final String DEBUG_DISABLED_FIXES = "debug.disabled_fixes";

  // Default hr_design configuration
  public static final String HR_DESIGN_EXECUTABLE = "hr_design.executable";

  /**
   * Equals PREFIX_HR_DESIGN + "." + PROPERTY_THREAD_COUNT; each hr_design key below pairs with a
   * PROPERTY_ constant in the same way.
   */
  public static final String HR_DESIGN_THREAD_COUNT = "hr_design.thread_count";

  /**
   * Shares PROPERTY_SERVER with RMI_SERVER, giving "hr_design.server" and "rmi.server".
   */
  public static final String HR_DESIGN_SERVER = "hr_design.server";

  public static final String HR_DESIGN_TRANSACTIONAL_MONITOR = "hr_design.transactional_monitor";

  public static final String HR_DESIGN_TRANSACTION = "hr_design.transaction";

  public static final String HR_DESIGN_PORT = "hr_design.port";

  public static final String HR_DESIGN_ENCODING = "hr_design.encoding";

  public static final String HR_DESIGN_DATASTORE = "hr_design.datastore";

  public static final String HR_DESIGN_ENCRYPT_ITOC_PASSWORD = "hr_design.encrypt_itoc_password";

  public static final String HR_DESIGN_USERID = "hr_design.userid";

  public static final String HR_DESIGN_PASSWORD = "hr_design.password";

  public static final String HR_DESIGN_RACF_GROUP = "hr_design.racf_group";

  public static final String HR_DESIGN_MESSAGE_ID = "hr_design.message_id";

  public static final String HR_DESIGN_SECURITY_STRATEGY = "hr_design.security_strategy";

  public static final String HR_DESIGN_DEBUG_ENABLED = "hr_design.debug_enabled";

  public static final String HR_DESIGN_TRACE_ENABLED = "hr_design.trace_enabled";

  public static final String HR_DESIGN_TIME_MEASURE_ENABLED = "hr_design.time_measure_enabled";

  public static final String HR_DESIGN_REUSE_COBOL_RUNTIMES = "hr_design.reuse_cobol_runtimes";

  public static final String HR_DESIGN_CLIENT_NAME = "hr_design.client_name";

  /**
   * This is the last hr_design key; its suffix, PROPERTY_TRACE_FILE_NAME_PATTERN, is declared
   * among the asynchronous_workflow_daemon properties, not the hr_design ones.
   */
  public static final String HR_DESIGN_TRACE_FILE_NAME_PATTERN = "hr_design.trace_file_name_pattern";

  /**
   * No PREFIX_ constant exists for "stop_watch" or "trace"; these two keys are only available in
   * composed form.
   */
  public static final String STOP_WATCH_WARNING_THRESHOLD = "stop_watch.warning_threshold";

  public static final String TRACE_ACTIVATION_DELAY = "trace.activation_delay";

  // property names
  public static final String PROPERTY_THREAD_COUNT = "thread_count";

  /**
   * Suffix of ADMINISTRATION_PORT, RMI_PORT and HR_DESIGN_PORT.
   */
  public static final String PROPERTY_PORT = "port";

  public static final String PROPERTY_BIND_ADDRESS = "bind_address";

  /**
   * This certificate name and the key-management and CA certificate names that follow have no
   * composed counterpart in this class, so callers reach them only by joining them to a prefix.
   */
  public static final String PROPERTY_CERTIFICATE_FILENAME = "certificate_filename";

  public static final String PROPERTY_CERTIFICATE_PASSWORD = "certificate_password";

  public static final String PROPERTY_KEY_MANAGEMENT_ALGORITHM_NAME = "key_management_algorithm_name";

  public static final String PROPERTY_CA_CERTIFICATE_FILENAME = "ca_certificate_filename";

  public static final String PROPERTY_CA_CERTIFICATE_PASSWORD = "ca_certificate_password";

  /**
   * The five default service suffixes run from here to PROPERTY_DELAY_BEFORE_RETRY, one for each
   * DEFAULT_SERVICE_CONFIGURATION_ key.
   */
  public static final String PROPERTY_POOL_SIZE = "pool_size";

  public static final String PROPERTY_IDLE_TIME_OUT = "idle_time_out";

  public static final String PROPERTY_WORKING_TIME_OUT = "working_time_out";

  public static final String PROPERTY_MAX_RETRY_COUNT = "max_retry_count";

  public static final String PROPERTY_DELAY_BEFORE_RETRY = "delay_before_retry";

  public static final String PROPERTY_ALLOWED_MESSAGE_NATURES = "allowed_message_natures";

  public static final String PROPERTY_SECURITY = "security";

  public static final String PROPERTY_SECURITY_PROTOCOL = "security_protocol";

  public static final String PROPERTY_CLASS = "class";
  
  // prefixes
  public static final String PREFIX_HR_DESIGN = "hr_design";

  /**
   * Joined with PROPERTY_ENCODING, this gives INTERNAL_MESSAGE_SENDER_ENCODING,
   * "internal_message_sender.encoding".
   */
  public static final String PREFIX_INTERNAL_MESSAGE_SENDER= "internal_message_sender";

  /**
   * Same string as the bare ASYNCHRONOUS_WORKFLOW_DAEMON key, so the section name also works as a
   * key on its own.
   */
  public static final String PREFIX_ASYNCHRONOUS_WORKFLOW_DAEMON= "asynchronous_workflow_daemon";
  
  /**
   * Carries four composed keys, for node, name, message_servers and encoding.
   */
  public static final String PREFIX_GLOBAL = "global";

  public static final String PREFIX_RMI = "rmi";
  
  public static final String PREFIX_DEFAULT_SERVICE_CONFIGURATION = "default_service_configuration";

  /**
   * PREFIX_ADMINISTRATION + "." + PROPERTY_PORT gives "administration.port", the only
   * administration key.
   */
  public static final String PREFIX_ADMINISTRATION = "administration";

  // Secondary hr_design Properties

  public static final String PROPERTY_SERVER = "server";

  public static final String PROPERTY_TRANSACTIONAL_MONITOR = "transactional_monitor";

  public static final String PROPERTY_TRANSACTION = "transaction";

  public static final String PROPERTY_ENCODING = "encoding";  

  public static final String PROPERTY_DATASTORE = "datastore";

  public static final String PROPERTY_ENCRYPT_ITOC_PASSWORD = "encrypt_itoc_password";

  public static final String PROPERTY_USERID = "userid";

  public static final String PROPERTY_PASSWORD = "password";

  public static final String PROPERTY_RACF_GROUP = "racf_group";

  public static final String PROPERTY_MESSAGE_ID = "message_id";

  public static final String PROPERTY_SECURITY_STRATEGY = "security_strategy";

  public static final String PROPERTY_DEBUG_ENABLED = "debug_enabled";

  public static final String PROPERTY_TRACE_ENABLED = "trace_enabled";

  public static final String PROPERTY_TIME_MEASURE_ENABLED = "time_measure_enabled";

  public static final String PROPERTY_REUSE_COBOL_RUNTIMES = "reuse_cobol_runtimes";

  public static final String PROPERTY_CLIENT_NAME = "client_name";
 
  // Secondary   asynchronous_workflow_daemon Properties
  public static final String PROPERTY_EXECUTABLE =  "executable";
  
  /**
   * Joined to the workflow prefix, this forms ASYNCHRONOUS_WORKFLOW_DAEMON_ENGINE_NAME.
   * PROPERTY_EXECUTABLE just above is grouped here, but the composed key built from it is
   * HR_DESIGN_EXECUTABLE.
   */
  public static final String PROPERTY_ENGINE_NAME =  "engine_name";
  
  public static final String PROPERTY_LOW_FREQUENCY_CHECK_INTERVAL =  "low_frequency_check_interval";
  
  public static final String PROPERTY_MIDDLE_FREQUENCY_CHECK_INTERVAL =  "middle_frequency_check_interval";
  
  /**
   * The value is the suffix of ASYNCHRONOUS_WORKFLOW_DAEMON_HIGH_FREQUENCY_CHECK_INTERVAL.
   */
  public static final String PROPERTY_HIGH_FREQUENCY_CHECK_INTERVAL =  "high_frequency_check_interval";
  
  public static final String PROPERTY_ENABLED = "enabled";

  public static final String PROPERTY_TRACE_FILE_NAME_PATTERN = "trace_file_name_pattern";

  public static final String PROPERTY_MESSAGE_SERVERS = "message_servers";
  
  /**
   * The value is "name", not "function_name", so joining it with PREFIX_GLOBAL gives
   * "global.name".
   */
  public static final String PROPERTY_FUNCTION_NAME = "name";
  /**
   * Same value as PROPERTY_FUNCTION_NAME; both names are in use and must stay equal.
   */
  public static final String FUNCTION_NAME = "name";
  public static final String PROPERTY_NODE_NAME = "node";
  
  /**
   * Same value as PROPERTY_NODE_NAME; keep the two in step.
   */
  public static final String  NODE_NAME = "node";
  
  /**
   * It is declared after DEBUG_ENABLED_FIXES and DEBUG_DISABLED_FIXES, which is harmless because
   * each constant is its own literal and none refers to another.
   */
  public static final String PREFIX_DEBUG = "debug";
  
  public static final String PROPERTY_ENABLED_FIXES = "enabled_fixes";
  
  public static final String PROPERTY_DISABLED_FIXES = "disabled_fixes";

}
