package com.quatetro.admin.common.util;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Builds the open data returned by the admin MBeans.
 */
public final class OpenMBeanHelper
{
    private static final String[] DOWNLOADABLE_REFERENCE_ITEMS = { "contentType", "fileName", "size" };

    private OpenMBeanHelper()
    {
    }

    /**
     * Describes a file of the admin work directory (<code>[work]/admin</code>) that an admin client
     * downloads with an HTTP GET on <code>/admin/[fileName]</code> of the admin web service (see
     * AdminServlet).
     * 
     * @return composite data of type "DownloadableReference" with the items contentType (String),
     *         fileName (String) and size (Long, in bytes)
     */
    public static CompositeData createDownloadableReference(String contentType, String fileName, long size)
            throws OpenDataException
    {
        CompositeType type = new CompositeType("DownloadableReference",
                "File to download from the admin web service",
                DOWNLOADABLE_REFERENCE_ITEMS,
                new String[] { "Content type", "File name", "Size in bytes" },
                new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING, SimpleType.LONG });
        return new CompositeDataSupport(type, DOWNLOADABLE_REFERENCE_ITEMS,
                new Object[] { contentType, fileName, Long.valueOf(size) });
    }
}
