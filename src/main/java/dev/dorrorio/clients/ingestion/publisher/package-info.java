/**
 * Declares the OSGi semantic version under which this package's API is exported.
 */
@Version("1.1.0")
package dev.dorrorio.clients.ingestion.publisher;

import org.osgi.annotation.versioning.Version;
