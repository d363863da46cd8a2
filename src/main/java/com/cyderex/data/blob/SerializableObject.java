/*
 * Callback through which an object writes its own bytes to a caller-supplied stream.
 */
package com.cyderex.data.blob;

import java.io.IOException;
import java.io.OutputStream;

public interface SerializableObject {
	
	void write(OutputStream out) throws IOException;

}
