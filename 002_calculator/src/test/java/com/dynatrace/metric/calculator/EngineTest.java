/*
 * A single test reads the Product report over https, with the server serving the first module's
 * report folder. With Add the monitor gives 7.0 on each of two executes. The same settings array,
 * with Mul put in, gives 10.5 on a new host. A host reached by address passes setup but fails at
 * execute.
 */
package com.dynatrace.metric.calculator;

import static org.junit.Assert.assertEquals;

import com.dynatrace.diagnostics.pdk.Status.StatusCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import stub.MonitorHost;
import stub.ReportServer;

public class EngineTest {

	@Test
	public void addsAnewOnEveryExecuteAndMultipliesFromACheckedServer() throws Exception {
		// The relative folder only resolves when the working directory is this module's root.
		HttpServer server = ReportServer.start("../001_calculator/src/test/resources/reports", 0, "admin", "secret", "https");
		try {
			String[] settings = {"protocol=https", "httpPort=" + server.getAddress().getPort(), "username=admin",
					"password=secret", "matrixURL=reports/Product", "aggergation=max", "operation=Add"};
			MonitorHost host = new MonitorHost("localhost", settings);
			assertEquals(StatusCode.Success, host.setup().getStatusCode());
			for (int i = 0; i < 2; i++) {
				assertEquals(StatusCode.Success, host.execute().getStatusCode());
				assertEquals(7.0, host.value("Results", "Calc Results"), 0);
			}
			// Index 6 must stay the operation entry; reordering the array breaks this replacement.
			settings[6] = "operation=Mul";
			// MonitorHost reads its settings only in its constructor, so the change needs a new
			// host.
			host = new MonitorHost("localhost", settings);
			assertEquals(StatusCode.Success, host.setup().getStatusCode());
			assertEquals(StatusCode.Success, host.execute().getStatusCode());
			assertEquals(10.5, host.value("Results", "Calc Results"), 0);
			//the certificate names localhost, not the address
			MonitorHost byAddress = new MonitorHost("127.0.0.1", settings);
			assertEquals(StatusCode.Success, byAddress.setup().getStatusCode());
			assertEquals(StatusCode.ErrorInternal, byAddress.execute().getStatusCode());
		} finally {
			server.stop(0);
		}
	}
}
