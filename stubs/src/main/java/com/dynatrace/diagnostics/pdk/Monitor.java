// Stand-in for the monitoring server's plug-in kit: the monitor that the server sets up, executes and tears down.
package com.dynatrace.diagnostics.pdk;

public interface Monitor {

	Status setup(MonitorEnvironment env) throws Exception;

	Status execute(MonitorEnvironment env) throws Exception;

	void teardown(MonitorEnvironment env) throws Exception;
}
