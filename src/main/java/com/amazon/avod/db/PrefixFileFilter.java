package com.amazon.avod.db;

import java.io.File;
import java.io.FileFilter;

/**
 * <p>Filter files using a prefix test.</p>
 */
public class PrefixFileFilter implements FileFilter {

    /** The filename prefix. */
    public final String prefix;

    /**
     * <p>Construct a new case-sensitive prefix file filter for a single prefix.</p>
     *
     * <p>The provided file's name will be checked against this prefix, starting at position 0.</p>
     *
     * @param prefix  file prefix
     */
    public PrefixFileFilter(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Checks to see if the filename starts with the prefix.
     *
     * @param file file to be checked
     * @return {@code true} if the filename starts with
     * the prefix, otherwise {@code false}
     */
    @Override
    public boolean accept(final File file) {
        // Matches the file name only, not the path, and is case-sensitive; an empty prefix accepts
        // every file, directories included.
        return file.getName().startsWith(prefix);
    }

}
