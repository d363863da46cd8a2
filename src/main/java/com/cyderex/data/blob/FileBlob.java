/*
 * Presents a local file as a Blob. The name is the one passed in, or else the file's own name, and
 * the type is that name's extension. Content, length and MD5 checksum are read from the file on
 * every call, and equality and hashing use the absolute path.
 */
package com.cyderex.data.blob;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.cyderex.data.DataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileBlob implements Blob {

	private static final long serialVersionUID = 1;

	private final String name;
	private final File file;

	public FileBlob(File file) {
		this(null, file);
	}

	public FileBlob(String name, File file) {
		if (file == null) {
			throw new IllegalArgumentException("Invalid null file");
		}
		this.name = name;
		this.file = file;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return this.file;
	}

	public String getName() {
		// A name passed in overrides the file name, e.g. FileBlob("report.pdf", tmp) reports name
		// report.pdf and type pdf whatever the temp file is called.
		return name != null ? name : file.getName();
	}

	public String getType() {
		return Files.getFileExtension(getName());
	}

	public InputStream getInputStream() throws DataException {
		try {
			return new FileInputStream(file);
		} catch (Exception e) {
			throw new DataException("Unable to open input-stream on file " + file, e);
		}
	}

	@Override
	public long getLength() throws DataException {
		// File.length gives 0 for a missing file, so an absent file looks like an empty one here.
		return file.length();
	}

	@Override
	public String getChecksum() throws DataException {
		// A missing file yields an empty checksum rather than an exception.
		if (file.exists() == false) return "";
		try {
			return Files.hash(file, Hashing.md5()).toString();
		} catch (Throwable e) {
			throw new DataException("Unable to compute checksum for file " + file);
		}
	}

	public String getReference() {
		return file.getAbsolutePath();
	}

	@Override
	public int hashCode() {
		return getReference().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof FileBlob) {
			return getReference().equals(((FileBlob) obj).getReference());
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format("FileBlob{file:%s}", file);
	}

}
