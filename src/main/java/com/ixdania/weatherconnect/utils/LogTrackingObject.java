/*
 * Gathers one request's steps in a synchronized buffer and logs them as one debug line.
 */
package com.ixdania.weatherconnect.utils;

/**
 * Collects the steps of one request and logs them together.
 */
public class LogTrackingObject {
    private final String tag;
    private final StringBuilder steps = new StringBuilder();

    public LogTrackingObject(String tag) {
        this.tag = tag;
    }

    public synchronized void append(String step) {
        // Steps a then b read " | a | b"; nothing clears them.
        steps.append(" | ").append(step);
    }

    public synchronized String toLogString() {
        String text = steps.toString();
        Debugger.logD(tag, text);
        return text;
    }
}
