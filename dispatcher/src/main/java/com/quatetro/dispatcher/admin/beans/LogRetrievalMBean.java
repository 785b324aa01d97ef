/*
 * Packs the whole log directory into a zip file under the admin folder of the work directory. It
 * returns a downloadable reference built from the zip MIME type, the temporary file's name and its
 * size.
 */
package com.quatetro.dispatcher.admin.beans;

import com.quatetro.admin.common.util.OpenMBeanHelper;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.wutil.WFile;

import java.io.File;
import java.io.FileOutputStream;

import javax.management.MBeanOperationInfo;
import javax.management.openmbean.CompositeData;

import mx4j.AbstractDynamicMBean;

public class LogRetrievalMBean
        extends AbstractDynamicMBean
{

    public CompositeData downloadLogs()
    {
        try {
            File adminWork = new File(DirectoryManager.getWorkDirName(), "admin");
            File f = WFile.createTempFile("log", ".zip", adminWork);
            FileOutputStream fos = new FileOutputStream(f);
            WFile.zipDirectory(new File(DirectoryManager.getLogDirName()), fos);
            return OpenMBeanHelper.createDownloadableReference(
                    "application/zip", f.getName(), f.length());
        } catch (Exception e) {
            // Any failure, from creating the temp file to zipping, is rethrown unchecked with the
            // original exception as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getMBeanDescription()
    {
        return "Log retrieval";
    }

    @Override
    protected MBeanOperationInfo[] createMBeanOperationInfo()
    {
        // Declared with no parameters and INFO impact, returning CompositeData.
        return new MBeanOperationInfo[] {
                new MBeanOperationInfo("downloadLogs",
                        "Download logs",
                        null, CompositeData.class.getName(),
                        MBeanOperationInfo.INFO)
        };
    }
}
