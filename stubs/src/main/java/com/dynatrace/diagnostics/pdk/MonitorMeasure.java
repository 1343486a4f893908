// Stand-in for the monitoring server's plug-in kit: a measure that a monitor publishes a value to.
package com.dynatrace.diagnostics.pdk;

public interface MonitorMeasure {

	void setValue(double value);
}
