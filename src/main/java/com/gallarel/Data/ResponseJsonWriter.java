package com.gallarel.Data;

/**
 * Adds nothing to ResponseWriter; output format and buffering are inherited unchanged.
 */
public class ResponseJsonWriter extends ResponseWriter {
}
