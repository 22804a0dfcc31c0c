/*
 * Checked exception for the repository layer; the two-argument form appends the cause's full stack
 * trace text to the message.
 */
package com.galdafen.requality.eclipse.cvs;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * An exception for CVS plugin
 * *
 */
public class CVSException extends Exception {

    public CVSException() {
        this(null);
    }

    public CVSException(String string) {
        super(string);
    }

    private static String exceptionToString(Exception ec) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The writer flushes on each println inside printStackTrace, so the whole trace is in the
        // buffer before toString reads it.
        ec.printStackTrace(new PrintWriter(baos, true));
        return baos.toString();
    }

    public CVSException(String string, Exception ec) {
        super(string + exceptionToString(ec));
    }

}
