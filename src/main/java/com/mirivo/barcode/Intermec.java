package com.mirivo.barcode;

import java.io.IOException;

/**
 * The hooks through which an Intermec barcode engine is reached; the sled that holds the engine
 * fills them.
 */
public abstract class Intermec {
	/**
	 * These are protected, so only subclasses and this package, where the tests live, can call
	 * them.
	 */
	protected abstract void init(byte[] data) throws IOException;

	protected abstract void write(byte[] data) throws IOException;

	protected abstract byte[] read() throws IOException;

	protected abstract void updateMode(byte[] data) throws IOException;
}
