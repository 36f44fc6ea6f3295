package com.quaroren.ffmonitor

/**
 * Values stay as strings; nothing here parses or compares them.
 */
private data class FrameProgress(val current: String, val start: String, val end: String)
