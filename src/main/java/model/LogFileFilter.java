package model;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts exactly the files Model.isLogFile accepts, for use with File.listFiles(FileFilter).
 * INSTANCE can be reused because the filter holds no state.
 */
class LogFileFilter implements FileFilter {

    /**
     * A single shared instance; the filter keeps no state of its own.
     */
    public static final LogFileFilter INSTANCE = new LogFileFilter();

    /**
     * <P>Constructor.</P>
     */
    public LogFileFilter() {
        // Nothing by default.
    }

    /**
     * <P>Devuelve TRUE si el fichero es accesible y un directorio o es visible.</P>
     *
     * @param     file     fichero a comprobar.
     *
     * @return    TRUE si el fichero es accesible y un directorio o es visible.
     */
    @Override
    public boolean accept(final File file) {
        // The check is left entirely to Model.isLogFile.
        return Model.isLogFile(file);
    }
}
