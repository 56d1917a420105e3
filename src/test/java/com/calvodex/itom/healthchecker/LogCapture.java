/*
 * Attaches itself to the named logger on construction and collects each record's message text
 * until close detaches it; tests read everything collected so far with text.
 */
package com.calvodex.itom.healthchecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Collects the formatted messages of one logger until it is closed.
 */
public class LogCapture extends Handler {
    private final Logger logger;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public LogCapture(String loggerName) {
        logger = Logger.getLogger(loggerName);
        logger.addHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        // formatMessage fills in the record's {0}-style parameters, so the text holds the logged
        // values.
        messages.add(new SimpleFormatter().formatMessage(record));
    }

    public String text() {
        // Iterating a synchronized list needs its lock held, since records may arrive from other
        // threads.
        synchronized (messages) {
            return String.join("\n", messages);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        logger.removeHandler(this);
    }
}
