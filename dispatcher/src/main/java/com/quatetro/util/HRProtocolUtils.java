package com.quatetro.util;

import org.apache.commons.lang.StringUtils;

/**
 * Parses the URLs of BLOBs stored on archive volumes: <code>archive://&lt;volume&gt;/&lt;path&gt;</code>,
 * where the volume is the name of an ARCHIVE_VOLUME function of the topology, or <code>DEFAULT</code> for the
 * default one, and the path is relative to the volume, e.g. <code>archive://DEFAULT/2024/payslip.pdf</code>.
 */
public final class HRProtocolUtils {

    private static final String PREFIX = "archive://";

    private HRProtocolUtils() {
    }

    /** True when the URL has the prefix, a volume and a path. */
    public static boolean isValidArchiveVolumeURL(String url) {
        return url != null && url.startsWith(PREFIX)
                && !getArchiveVolume(url).isEmpty() && !getArchivePath(url).isEmpty();
    }

    public static String getArchiveVolume(String url) {
        return StringUtils.substringBefore(StringUtils.removeStart(url, PREFIX), "/");
    }

    public static String getArchivePath(String url) {
        return StringUtils.substringAfter(StringUtils.removeStart(url, PREFIX), "/");
    }

    /** The last name of the path. */
    public static String getArchiveName(String url) {
        String path = getArchivePath(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
