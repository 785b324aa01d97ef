package com.quatetro.dispatcher;

import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.message.HRMsgCloseInstance;
import com.quatetro.dispatcher.message.HRMsgGetSystemTopology;
import com.quatetro.dispatcher.message.HRMsgOpenInstance;
import com.quatetro.dispatcher.message.HRProcess;
import com.quatetro.dispatcher.message.HRResultGetSystemTopology;
import com.quatetro.dispatcher.message.HRResultOpenInstance;
import com.quatetro.logging.Log;
import com.quatetro.openhr.topology.ISystemTopology;
import com.quatetro.openhr.topology.ISystemTopologyProvider;
import com.quatetro.openhr.topology.impl.SystemTopology;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * Default implementation of an system topology provider. The topology is
 * loaded from the HR Server and cached until refreshed.
 */
public class SystemTopologyProvider implements ISystemTopologyProvider {

    /**
     * Whether JDBC profiles are enabled, passed on to the loaded topology.
     */
    private final boolean jdbcProfilesEnabled;

    /**
     * Holds all static resources like connections, applications, etc.
     * The system topology has only to be read from the DB instance onces.
     */
    private ISystemTopology topology;

    /**
     * Opens an "OPHR" instance on the HR Server.
     *
     * @return An HRResultOpenInstance object with a bunch of information about
     *         known resources.
     * @throws InitializationException
     *             If the open instance request fails.
     */
    private HRResultOpenInstance getOpenInstanceResult()
            throws InitializationException {
        try {
            HRMsgOpenInstance openInstance = new HRMsgOpenInstance();
            openInstance.setDebug(true);
            openInstance.setLanguage(' ');
            openInstance.setPreviousApplicationId(StringUtils.repeat(" ", 4));
            openInstance.setPreviousInstanceId(StringUtils.repeat(" ", 4));
            openInstance.setApplicationId("OPHR");
            // EXECUTE OPEN INSTANCE
            return (HRResultOpenInstance) OpenHRServer.getContext().sendMessage(
                            openInstance);
        } catch (Exception e) {
            throw new InitializationException(
                        "Error while loading environment's description", e);
        }
    }

    private static Log logger = OPHRSLogger.main;

    /**
     * Will load the topology data during the start up of Open HR Server.
     *
     * @param jdbcProfilesEnabled
     *            whether JDBC profiles are enabled
     */
    public SystemTopologyProvider(final boolean jdbcProfilesEnabled) {
        this.jdbcProfilesEnabled = jdbcProfilesEnabled;
        this.topology = getSystemTopology();
    }

    /**
     * Will return the topology objects. If the data was not loaded before, the
     * system will get the latest data from the Hr Server and store them into an
     * internal cache.
     *
     * @return SystemTopology
     */
    @Override public ISystemTopology getSystemTopology() {
        if (this.topology == null) {
            try {
                this.topology = getSystemTopology(getOpenInstanceResult());
            } catch (final Exception e) {
                logger.error("9999", e, new Object[0]);
            }
        }
        return this.topology;
    }

    public void refreshTopology() {
        this.topology = null;
    }

    private ISystemTopology getSystemTopology(HRResultOpenInstance openInstanceResult) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading system topology ...");
        }

        // Simple getsystem topology call
        HRMsgGetSystemTopology getSystemTopology = new HRMsgGetSystemTopology();
        getSystemTopology.setApplicationId(openInstanceResult.getApplicationId());
        getSystemTopology.setInstanceId(openInstanceResult.getInstanceId());
        getSystemTopology.setDesignServerVersion(openInstanceResult.getDesignServerVersion());
        getSystemTopology.setDatabaseQuote(openInstanceResult.getDatabaseQuote());
        getSystemTopology.setProcessList(openInstanceResult.getProcesses().toArray(new HRProcess[0]));
        getSystemTopology.setProcessName("");
        HRResultGetSystemTopology getSystemTopologyResult = (HRResultGetSystemTopology)
                OpenHRServer.getContext().sendMessage(getSystemTopology);

        // Simple close instance call
        final Document document = getSystemTopologyResult.getTopologyDescription();
        final HRMsgCloseInstance closeInstance = new HRMsgCloseInstance();
        closeInstance.setApplicationId(openInstanceResult.getApplicationId());
        closeInstance.setInstanceId(openInstanceResult.getInstanceId());
        closeInstance.setDesignServerVersion(openInstanceResult.getDesignServerVersion());
        closeInstance.setDatabaseQuote(openInstanceResult.getDatabaseQuote());
        OpenHRServer.getContext().sendMessage(closeInstance);

        if (logger.isDebugEnabled()) {
            logger.debug("System topology's description loaded");
        }
        return new SystemTopology(document, this.jdbcProfilesEnabled);
    }
}
