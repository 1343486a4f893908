// Stand-in for the monitoring server's plug-in kit: what the server hands a monitor, its settings, host and measures.
package com.dynatrace.diagnostics.pdk;

import java.util.Collection;

public interface MonitorEnvironment {

	String getConfigString(String key);

	Long getConfigLong(String key);

	String getConfigPassword(String key);

	Host getHost();

	Collection<MonitorMeasure> getMonitorMeasures(String metricGroup, String metric);

	//the monitored host
	interface Host {
		String getAddress();
	}
}
