/*
 * Writes any Serializable object to a path with Java serialization and reads it back with an
 * unchecked cast to the type the caller expects. The single instance has synchronized methods, so
 * across the app only one read or write through this class runs at a time. A read therefore never
 * overlaps a write made here.
 */
package com.jalnoren.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes an object to a file and reads it back (Java serialization); the ad cache maps are kept
 * this way. A file that can't be read throws, so the caller can delete it.
 */
public class ObjectFileStore {

    private static final ObjectFileStore instance = new ObjectFileStore();

    private ObjectFileStore() {
    }

    public static ObjectFileStore getInstance() {
        return instance;
    }

    public synchronized void writeObject(String fileName, Object object) throws IOException {
        File file = new File(fileName);
        File parent = file.getParentFile();
        if (parent != null) {
            // Missing folders are created so that a first write to a new path works. If mkdirs
            // fails, the failure shows as the exception from FileOutputStream below.
            parent.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so a failed write can leave a partial
            // file behind.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
        } finally {
            IoUtil.closeQuietly(out);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T readObject(String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(fileName));
            // The cast is unchecked, so a wrong type fails only with a ClassCastException where
            // the caller uses the result.
            return (T) in.readObject();
        } finally {
            // Closed in finally so the file handle is released even when reading throws.
            IoUtil.closeQuietly(in);
        }
    }
}
