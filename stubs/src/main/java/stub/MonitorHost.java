/*
 * Stand-in for the monitoring server that loads this plug-in: it reads plugin.xml from the class path,
 * creates the monitor class it names and is the MonitorEnvironment handed to it. The settings are the
 * descriptor's defaults, overridden by key=value arguments.
 */
package stub;

import com.dynatrace.diagnostics.pdk.Monitor;
import com.dynatrace.diagnostics.pdk.MonitorEnvironment;
import com.dynatrace.diagnostics.pdk.MonitorMeasure;
import com.dynatrace.diagnostics.pdk.Status;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MonitorHost implements MonitorEnvironment {

	private final Map<String, String> config = new HashMap<>();
	private final Set<String> declaredMeasures = new HashSet<>();
	private final Map<String, Double> values = new TreeMap<>();
	private final String hostName;
	private final Monitor monitor;

	public MonitorHost(String hostName, String... settings) throws Exception {
		this.hostName = hostName;
		Document descriptor;
		try (InputStream in = MonitorHost.class.getResourceAsStream("/plugin.xml")) {
			descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		NodeList properties = descriptor.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			config.put(property.getAttribute("key"), property.getAttribute("default"));
		}
		for (String setting : settings) {
			String[] pair = setting.split("=", 2);
			config.put(pair[0], pair[1]);
		}
		NodeList metrics = descriptor.getElementsByTagName("metric");
		for (int i = 0; i < metrics.getLength(); i++) {
			Element metric = (Element) metrics.item(i);
			Element group = (Element) metric.getParentNode().getParentNode();
			declaredMeasures.add(group.getAttribute("name") + "/" + metric.getAttribute("name"));
		}
		String monitorClass = XPathFactory.newInstance().newXPath().evaluate("//plugin/@class", descriptor);
		monitor = (Monitor) Class.forName(monitorClass).getDeclaredConstructor().newInstance();
	}

	public Status setup() throws Exception {
		return monitor.setup(this);
	}

	public Status execute() throws Exception {
		return monitor.execute(this);
	}

	public void teardown() throws Exception {
		monitor.teardown(this);
	}

	//the value last set on a measure, null while none was set
	public Double value(String metricGroup, String metric) {
		return values.get(metricGroup + "/" + metric);
	}

	@Override
	public String getConfigString(String key) {
		return config.get(key);
	}

	@Override
	public Long getConfigLong(String key) {
		return Long.valueOf(config.get(key));
	}

	@Override
	public String getConfigPassword(String key) {
		return config.get(key);
	}

	@Override
	public Host getHost() {
		return () -> hostName;
	}

	@Override
	public Collection<MonitorMeasure> getMonitorMeasures(String metricGroup, String metric) {
		String measure = metricGroup + "/" + metric;
		// Unlike the server, which hands a monitor only the measures subscribed for it, this stub
		// treats every metric declared in plugin.xml as subscribed and gives exactly one measure
		// for it, which stores each value in values; a metric that is not declared gives an empty
		// list.
		if (!declaredMeasures.contains(measure)) {
			return Collections.emptyList();
		}
		return Collections.singletonList(value -> values.put(measure, value));
	}

	//main(hostName, key=value...): setup, execute if setup succeeded, teardown; exits 1 unless both succeed
	public static void main(String[] args) throws Exception {
		MonitorHost host = new MonitorHost(args[0], Arrays.copyOfRange(args, 1, args.length));
		Status.StatusCode setup = host.setup().getStatusCode();
		System.out.println("setup: " + setup);
		Status.StatusCode execute = null;
		if (setup == Status.StatusCode.Success) {
			execute = host.execute().getStatusCode();
			System.out.println("execute: " + execute);
		}
		host.teardown();
		host.values.forEach((measure, value) -> System.out.println(measure + ": " + value));
		if (execute != Status.StatusCode.Success) {
			System.exit(1);
		}
	}
}
