/*
 * Runs the monitor that MonitorHost loads against a local report server and checks the status and
 * the value it publishes to Results/Calc Results. Before each test a fresh http server starts on a
 * free port, serving the XML reports under REPORTS to the user admin with password secret, and it
 * stops after the test. setUpHost passes the server's port and those credentials, adds each test's
 * settings after them, and requires setup to succeed. Only then can a test execute.
 */
package com.dynatrace.metric.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dynatrace.diagnostics.pdk.Status.StatusCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.MonitorHost;
import stub.ReportServer;

public class EngineTest {

	private static final String REPORTS = "src/test/resources/reports";

	private HttpServer server;

	@Before
	public void startReportServer() throws Exception {
		// Port 0 lets the system choose the port, so setUpHost must read it back from the running
		// server.
		server = ReportServer.start(REPORTS, 0, "admin", "secret", "http");
	}

	@After
	public void stopReportServer() {
		server.stop(0);
	}

	//a host for Engine against the report server; later settings override earlier ones
	private MonitorHost setUpHost(String hostName, HttpServer reports, String... settings) throws Exception {
		String[] all = new String[settings.length + 3];
		all[0] = "httpPort=" + reports.getAddress().getPort();
		all[1] = "username=admin";
		all[2] = "password=secret";
		System.arraycopy(settings, 0, all, 3, settings.length);
		MonitorHost host = new MonitorHost(hostName, all);
		// Every test depends on a successful setup, so a failure here stops the test before
		// execute.
		assertEquals(StatusCode.Success, host.setup().getStatusCode());
		return host;
	}

	private static double result(MonitorHost host) {
		return host.value("Results", "Calc Results");
	}

	@Test
	public void addsTheAggregationOfEachMeasureRoundedOnEveryExecute() throws Exception {
		MonitorHost host = setUpHost("localhost", server, "matrixURL=reports/Test Matrix", "operation=Add", "aggergation=AvG");
		assertEquals(StatusCode.Success, host.execute().getStatusCode());
		// A delta of 0 demands the exact rounded value. The second execute gives the same 7.08, so
		// the result does not build on the previous execute.
		assertEquals(7.08, result(host), 0);
		assertEquals(StatusCode.Success, host.execute().getStatusCode());
		assertEquals(7.08, result(host), 0);
		host.teardown();
	}

	@Test
	public void subtractsTheResultSoFarFromEachMeasure() throws Exception {
		// Names the same report as the add test, written with a leading slash and %20 in place of
		// the space. The server uses only the decoded last path segment.
		MonitorHost host = setUpHost("localhost", server, "matrixURL=/reports/Test%20Matrix", "operation=Sub", "aggergation=min");
		assertEquals(StatusCode.Success, host.execute().getStatusCode());
		assertEquals(-0.5, result(host), 0);
	}

	@Test
	public void multipliesTheMeasures() throws Exception {
		MonitorHost host = setUpHost("localhost", server, "matrixURL=reports/Product", "operation=Mul", "aggergation=max");
		assertEquals(StatusCode.Success, host.execute().getStatusCode());
		assertEquals(10.5, result(host), 0);
	}

	@Test
	public void readsTheReportOverHttpsFromASelfSignedServer() throws Exception {
		// A second server beside the http one from startReportServer. stopReportServer only stops
		// the field, so this server is stopped in the finally block.
		HttpServer httpsServer = ReportServer.start(REPORTS, 0, "admin", "secret", "https");
		try {
			String[] product = {"protocol=https", "matrixURL=reports/Product", "operation=Mul", "aggergation=max"};
			MonitorHost host = setUpHost("localhost", httpsServer, product);
			assertEquals(StatusCode.Success, host.execute().getStatusCode());
			assertEquals(10.5, result(host), 0);
			//the certificate names localhost, not the address
			MonitorHost byAddress = setUpHost("127.0.0.1", httpsServer, product);
			// setUpHost has already asserted that setup succeeded, so the mismatch shows only when
			// execute connects.
			assertEquals(StatusCode.ErrorInternal, byAddress.execute().getStatusCode());
		} finally {
			httpsServer.stop(0);
		}
	}

	@Test
	public void failsWithoutPublishingOnWrongCredentialsUnknownOperationOrMissingReport() throws Exception {
		// Each row fails for one reason: a password that replaces secret because it comes later,
		// so the server answers 401; an operation other than Add, Sub or Mul; or a report file
		// that is absent, so the server answers 404.
		String[][] failing = {
			{"matrixURL=reports/Product", "operation=Mul", "aggergation=max", "password=wrong"},
			{"matrixURL=reports/Product", "operation=Div", "aggergation=max"},
			{"matrixURL=reports/Missing", "operation=Mul", "aggergation=max"},
		};
		for (String[] settings : failing) {
			MonitorHost host = setUpHost("localhost", server, settings);
			assertEquals(StatusCode.ErrorInternal, host.execute().getStatusCode());
			// Each row uses a new host, so null means this execute published nothing.
			assertNull(host.value("Results", "Calc Results"));
		}
	}
}
