package com.fenvevo.merchant.Models;

/**
 * Level of a log entry.
 */
public enum LogType {
    /**
     * These are the only two levels; there is no warning or error type.
     */
    DEBUG,
    INFO
}
