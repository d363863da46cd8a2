/*
 * Holds the property map and class loader given at construction, plus an optional default blob
 * repository location and resource path set later through a fluent setter that returns this.
 */
package com.cyderex.data;

import com.cyderex.commons.base.Strings2;

import java.io.File;
import java.util.Map;

public final class DomainConfiguration {
	
	/**
	 * The map is kept as passed, so later changes to the caller's map show through getProperties.
	 */
	private final Map<String, String> properties;
	
	private final ClassLoader classLoader;
	
	private File defaultBlobRepositoryLocation;
	
	private String defaultBlobRepositoryResourcePath;
	
	public DomainConfiguration(Map<String, String> properties, ClassLoader classLoader) {
		this.classLoader = classLoader;
		this.properties = properties;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
	
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public DomainConfiguration setDefaultBlobRepository(File location, String resourcePath) {
		this.defaultBlobRepositoryLocation = location;
		// Only one leading slash is removed: "/blobs" becomes "blobs" and "//a" becomes "/a". A
		// null or blank path is stored unchanged.
		if (!Strings2.isBlank(resourcePath) && resourcePath.startsWith("/")) {
			resourcePath = resourcePath.substring(1);
		}
		this.defaultBlobRepositoryResourcePath = resourcePath;
		return this;
	}
	
	public File getDefaultBlobRepositoryLocation() {
		return defaultBlobRepositoryLocation;
	}
	
	public String getDefaultBlobRepositoryResourcePath() {
		return defaultBlobRepositoryResourcePath;
	}

}
