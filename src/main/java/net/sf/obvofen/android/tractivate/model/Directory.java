package net.sf.obvofen.android.tractivate.model;

import java.io.File;
import java.net.URI;

/**
 * Adapter class for Android system display of a directory.
 * This class is used for directory lists within dialog windows.
 * The class provides constructors and a {@link #toString()} method to provide a better
 * default display for the directory.
 */
public class Directory extends File {

    /**
     * Creates a new instance by the given parent directory and name.
     *
     * @param dir the parent directory
     * @param name the name of the directory
     */
    public Directory(File dir, String name) {
        super(dir, name);
    }

    /**
     * Creates a new instance by the given path and name.
     *
     * @param dirPath then path to the directory
     * @param name the name of the directory
     */
    public Directory(String dirPath, String name) {
        super(dirPath, name);
    }

    /**
     * Creates a new instance by the given path.
     *
     * @param path the path of the directory (relative or absolute)
     */
    public Directory(String path) {
        super(path);
    }

    /**
     * Creates a new instance from the given file URI.
     *
     * @param uri the file URI
     */
    public Directory(URI uri) {
        super(uri);
    }

    /**
     * Returns the name of the directory.
     *
     * @return the name without the path
     */
    @Override
    public String toString() {
        // Lists backed by ArrayAdapter show toString() of each item, so this shows the bare name
        // instead of the full path. Equality and ordering still come from File.
        return getName();
    }

}
