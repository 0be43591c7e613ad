package com.mirivo.barcode;

import java.io.IOException;

/**
 * The hook through which a Newland barcode engine is reached; the sled that holds the engine fills
 * it.
 */
public abstract class Newland {
	/**
	 * This is protected like the Intermec hooks: only subclasses and this package can call it.
	 */
	protected abstract void init(byte[] data) throws IOException;
}
