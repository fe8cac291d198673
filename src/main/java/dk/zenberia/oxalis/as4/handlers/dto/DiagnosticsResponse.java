/*
 * Carries the results of a health check of the access point: its host address, whether the
 * database, network, SML, SMP and certificate checks passed, and the configured mode and version.
 * It is a plain bean that a caller fills through the setters. The Schema annotations only describe
 * each field for the OpenAPI output. Unlike the other response classes here it has no JAXB
 * annotations, so it gets no XML root element or namespace.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class DiagnosticsResponse {
	
	@Schema(description = "Server IP address. This is the private IP and not the externally facing IP (in case there is a load balancer or proxy in front of Ref. AP)",
			example = "203.0.113.23")
	private String ipAddress;
	
	@Schema(description = "Indicates if the application has access to the database.")
	private boolean databaseAccess;

	@Schema(description = "Indicates if the application has network access. Shows whether HTTP 200 is received from a configurable URL - default nemhandel.dk")
	private boolean networkAccess;
	
	@Schema(description = "The SML server url used. That is, the configured value for the 'lookup.locator.hostname' property.",
			example = "edelivery.tech.ec.europa.eu")
	private String smlServer;
	
	@Schema(description = "Indicates if an SMP lookup for a known GLN number returns HTTP 200.")
	private boolean smpAccess;
	
	@Schema(description = "Shows the subject of the certificate this application is configured with.",
			example = "C=DK, OID.2.5.4.97=NTRDK-98184152, O=Testorganisation nr. 98184152, SERIALNUMBER=UI:DK-O:G:cbd90454-9fe6-427b-a415-20cf40b1c3fb, CN=Nemhandel DEMO")
	private String apCertificateSubject;
	
	@Schema(description ="Indicates if the certificate is valid. The validity of the certificate is already checked at startup of the application, this indicates if it has expired or been revoked after startup.")
	private boolean apCertificateValid;
	
	@Schema(description = "Indicates the active mode of this access point.", example = "NEMHANDEL_PRODUCTION")
	private String mode;
	
	@Schema(description = "Indicates the version of this access point.", example = "1.2.0")
	private String version;

	public boolean isDatabaseAccess() {
		return databaseAccess;
	}

	public void setDatabaseAccess(boolean databaseAccess) {
		this.databaseAccess = databaseAccess;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isNetworkAccess() {
		return networkAccess;
	}

	public void setNetworkAccess(boolean networkAccess) {
		this.networkAccess = networkAccess;
	}

	public String getSmlServer() {
		return smlServer;
	}

	public void setSmlServer(String smlServer) {
		this.smlServer = smlServer;
	}

	public boolean isSmpAccess() {
		return smpAccess;
	}

	public void setSmpAccess(boolean smpAccess) {
		this.smpAccess = smpAccess;
	}

	public String getApCertificateSubject() {
		return apCertificateSubject;
	}

	public void setApCertificateSubject(String apCertificateSubject) {
		this.apCertificateSubject = apCertificateSubject;
	}

	public boolean isApCertificateValid() {
		return apCertificateValid;
	}

	public void setApCertificateValid(boolean apCertificateValid) {
		this.apCertificateValid = apCertificateValid;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
