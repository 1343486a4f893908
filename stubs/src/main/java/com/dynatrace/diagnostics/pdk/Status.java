// Stand-in for the monitoring server's plug-in kit: the outcome of a monitor's setup or execute.
package com.dynatrace.diagnostics.pdk;

public class Status {

	public enum StatusCode { Success, ErrorInternal }

	private final StatusCode statusCode;

	public Status(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
