package com.gallarel.Data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds nothing to ResponseWriter; output format and buffering are inherited unchanged. It is built
 * on the request and response, as ResponseWriter is, so its writes have a buffer and an output.
 */
public class ResponseJsonWriter extends ResponseWriter {

	public ResponseJsonWriter(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super(request, response);
	}
}
