/*
 * Request for protocol 78 whose packed body is just the uid that Request writes.
 */
package com.quavivio.app.family.protocol3537;

/**
 * Content: the uid only.
 */
public class GetServerTimeRequest extends Request {
	public GetServerTimeRequest() {
		super(78);
	}

	@Override
	protected void packBody() {
	}
}
