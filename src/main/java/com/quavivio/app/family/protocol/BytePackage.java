/*
 * Shared output buffer for packable messages. dos wraps bos, so every write a subclass makes
 * through dos collects in memory until pack() reads it out.
 */
package com.quavivio.app.family.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Base of the packing classes: pack() writes through dos into bos, takes bos.toByteArray() and
 * then calls close().
 */
public abstract class BytePackage implements IBytePackage {
	protected ByteArrayOutputStream bos = new ByteArrayOutputStream();
	protected DataOutputStream dos = new DataOutputStream(bos);

	/**
	 * Empties the buffer, so the object can be packed again (Protocol.debug packs twice).
	 */
	public void close() {
		bos.reset();
	}
}
