package com.quatetro.appkernel.io;

import java.io.File;

/**
 * The directories of the application home, which is the system property <code>hrjmods.home</code> (read at
 * each call; the current directory when unset): <code>conf</code>, <code>logs</code> and <code>work</code>.
 * The logs and work directories are created when missing.
 */
public final class ADirUtil {

    public static final String CONF_DIR_DESCRIPTION = "conf";

    public static final String LOGS_DIR_DESCRIPTION = "logs";

    public static final String WORK_DIR_DESCRIPTION = "work";

    private ADirUtil() {
    }

    /** The absolute path of the home directory. */
    public static String getHomeDirPath() {
        return new File(System.getProperty("hrjmods.home", System.getProperty("user.dir"))).getAbsolutePath();
    }

    /** The absolute path, without trailing separator, of the given directory of the home. */
    public static String getSubDirPath(String description) {
        File directory = new File(getHomeDirPath(), description);
        if (!CONF_DIR_DESCRIPTION.equals(description)) {
            directory.mkdirs();
        }
        return directory.getPath();
    }
}
