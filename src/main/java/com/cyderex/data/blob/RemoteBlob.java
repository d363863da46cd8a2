package com.cyderex.data.blob;

import com.google.common.io.Files;
import com.cyderex.data.DataException;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class RemoteBlob implements Blob, Serializable {
	
	private static final long serialVersionUID = 8170338606073259730L;
	
	private final URI uri;
	private final String name;

	/**
	 * A malformed URI fails here with URISyntaxException.
	 */
	public RemoteBlob(String uri) throws URISyntaxException {
		this.uri = new URI(uri);
		this.name = this.uri.getPath();
	}
	
	public String getName() {
		return name;
	}

	public String getType() {
		return Files.getFileExtension(getName());
	}

	public InputStream getInputStream() throws DataException {
		try {
			// A URI that cannot become a URL, such as a relative one, fails here and is wrapped in
			// a DataException.
			return uri.toURL().openStream();
		} catch (Exception e) {
			throw new DataException("Unable to open the stream on the uri '" + uri + "'", e);
		}
		
	}

	@Override
	public long getLength() throws DataException {
		return -1;
	}
	
	@Override
	public String getChecksum() throws DataException {
		return null;
	}

	public String getReference() {
		return uri.toString();
	}

	public int hashCode() {
		return getReference().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof RemoteBlob) {
			return getReference().equals(((RemoteBlob)obj).getReference());
		} 
		return false;
	}

}
