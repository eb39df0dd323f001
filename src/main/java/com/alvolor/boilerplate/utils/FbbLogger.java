package com.alvolor.boilerplate.utils;

/**
 * Implemented by classes that tag their log lines with their own name.
 */
public interface FbbLogger {
    /**
     * The implementation supplies the tag; callers pass only the text.
     */
    void log(String message);

    void logError(String message);

    void logWarning(String message);
}
