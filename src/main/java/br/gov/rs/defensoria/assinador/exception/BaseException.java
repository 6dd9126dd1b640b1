/*
 * Base for the application's checked exceptions, recording a description, an optional underlying
 * throwable and the creation time. The throwable is kept in its own field rather than passed to
 * Exception, so getCause() returns null. The printStackTrace overrides print this exception's
 * summary followed by the underlying trace.
 */
package br.gov.rs.defensoria.assinador.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;

public class BaseException extends Exception {

    private static final long serialVersionUID = -458368975577185484L;

    private Date currentTime;
    private String description;
    private Throwable detail;

    public BaseException(String description) {
        super(description);
        this.detail = null;
        this.currentTime = new Date();
        this.description = description;
    }

    /**
     * No message is passed to Exception here, so getMessage() returns null while getDescription()
     * holds the wrapped throwable's message.
     */
    public BaseException(Throwable throwable) {
        this.description = throwable.getMessage();
        this.detail = throwable;
        this.currentTime = new Date();
    }

    public BaseException(String description, Throwable throwable) {
        super(description);
        this.description = description;
        this.detail = throwable;
        this.currentTime = new Date();
    }

    @Override
    public String toString() {
        // Example: new BaseException("x") prints "Message: x", then the creation time, then
        // "Description: x", on three lines.
        return new StringBuilder().append("Message: ")
                .append(getMessage())
                .append("\n")
                .append(currentTime.toString())
                .append("\n")
                .append("Description: ").append(description).toString();
    }

    @Override
    public void printStackTrace(PrintStream printstream) {
        if (detail == null) {
            super.printStackTrace(printstream);
        } else {
            // Locking the stream keeps the summary and the wrapped trace together when several
            // threads print at once.
            synchronized (printstream) {
                printstream.println(this);
                detail.printStackTrace(printstream);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter printwriter) {
        if (detail == null) {
            super.printStackTrace(printwriter);
        } else {
            synchronized (printwriter) {
                printwriter.println(this);
                detail.printStackTrace(printwriter);
            }
        }
    }


    public Date getCurrentTime() {
        return currentTime;
    }

    public String getDescription() {
        return description;
    }

    public Throwable getDetail() {
        return detail;
    }
}
