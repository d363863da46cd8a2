/*
 * Copies a blob's content to a file or to an output stream. Guava's Closer closes the blob's input
 * stream, and for files the FileOutputStream it opens, whatever happens. A null input stream
 * writes nothing, and in the file case no file is created.
 */
package com.cyderex.data.blob;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.cyderex.data.DataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BlobSerializer {
	
	private final Blob blob;
	
	public static BlobSerializer of(Blob blob) {
		return new BlobSerializer(blob);
	}

	private BlobSerializer(Blob blob) {
		this.blob = blob;
	}
	
	public void writeTo(File file) throws DataException {
		// A FileBlob on the same file is skipped, because opening a FileOutputStream on it would
		// truncate the source before it was read.
		if (blob instanceof FileBlob && file.equals(((FileBlob)blob).getFile())) {
			return;
		}
		Closer closer = Closer.create();
		try {
			InputStream in = closer.register(blob.getInputStream());
			if (in != null) {
				OutputStream out = closer.register(new FileOutputStream(file));
				ByteStreams.copy(in, out);
			}
		} catch (Throwable t) {
			try {
				// Closer.rethrow records the throwable so that later close failures are
				// suppressed, then rethrows it. IOExceptions and runtime exceptions are caught and
				// wrapped in DataException, while Errors propagate.
				closer.rethrow(t);
			} catch (Exception e) {
				throw new DataException("Unable to write blob '" + blob + "' to file '" + file + "'", e);
			}
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
				throw new DataException("Unable to close streams", e);
			}
		}
	}

	public void writeTo(OutputStream out) throws DataException {
		// The caller's stream is not registered with the Closer, so it stays open and only the
		// blob's input stream is closed.
		Closer closer = Closer.create();
		try {
			InputStream in = closer.register(blob.getInputStream());
			if (in != null) {
				ByteStreams.copy(in, out);
			}
		} catch (Throwable t) {
			try {
				closer.rethrow(t);
			} catch (Exception e) {
				throw new DataException("Unable to serialize blob '" + blob + "'", e);
			}
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
				throw new DataException("Unable to close streams", e);
			}
		}
	}
	
}
