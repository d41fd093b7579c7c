/*
 * Static helpers that save and load one Java-serialized object per file. Both methods log I/O
 * errors instead of throwing them, and close the stream in finally whatever the outcome.
 */
package com.renlenex.animator.drawing.util;

import com.renlenex.animator.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectStore {

    private static final String TAG = ObjectStore.class.getSimpleName();

    /**
     * Not instantiable; the class is used only through its static methods.
     */
    private ObjectStore() {
    }

    /**
     * Replaces any existing contents of the file. The caller gets no signal that the write failed.
     */
    public static void writeObject(File file, Serializable serializable) {
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(serializable);
        } catch (IOException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
        } finally {
            // output stays null when opening the file or writing the stream header fails, so there
            // is nothing to close.
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
                }
        }
    }

    /**
     * The result needs a cast by the caller. It is null for a missing file, a bad stream or an
     * unknown class, which the caller cannot tell apart from a stored null.
     */
    public static Object readObject(File file) {
        ObjectInputStream reader = null;
        Object object = null;
        try {
            // The ObjectInputStream constructor already reads the stream header, so an empty file
            // fails here.
            reader = new ObjectInputStream(new FileInputStream(file));
            object = reader.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
                }
        }
        return object;
    }
}
