/**
 * Declares OSGi semantic version 1.1.0 for the exported ingestion client package.
 */
@Version("1.1.0")
package dev.dorrorio.clients.ingestion;

import org.osgi.annotation.versioning.Version;
