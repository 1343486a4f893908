package com.dynatrace.metric.calculator;

import com.dynatrace.diagnostics.pdk.Monitor;
import com.dynatrace.diagnostics.pdk.MonitorEnvironment;
import com.dynatrace.diagnostics.pdk.MonitorMeasure;
import com.dynatrace.diagnostics.pdk.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Engine implements Monitor {
	// set up logging
	private static final Logger log = Logger.getLogger(Engine.class.getName());
	// METRIC_GROUP is the metric group, CALC_RESULTS the name of the metric
	private static final String METRIC_GROUP = "Results", CALC_RESULTS = "Calc Results";
	private Collection<MonitorMeasure> measures = null;
	// results will hold result of our calculation
	private double results;
	private URLConnection connection;

	private URL matrixURL;
	private String urlprotocol;
	private int urlport;
	private String dynaTraceURL;
	private String username;
	private String password;
	private String operation;
	private String aggergation;

	/**
	 * Methods setup, execute, teardown are intended to order way to plugin's life cycle:
	 * Setup: Just initialization (variables, resources in external applications).
	 * Execute: Collecting data
	 * Teardown: finalization
	 */

	/**
	 * Initialize the plugin.
	 * The plugin will only be executed if this method well formed and returns a success.
	 */
	@Override
	public Status setup(MonitorEnvironment environment) throws Exception {
		
		log.finer("*****BEGIN PLUGIN LOGGING*****");
		log.finer("Entering setup method");
		
		log.finer("Entering variables from plugin.xml");
		urlprotocol = environment.getConfigString("protocol");
		urlport = environment.getConfigLong("httpPort").intValue();
		dynaTraceURL = environment.getConfigString("matrixURL");
		dynaTraceURL = dynaTraceURL.replaceAll(" ", "%20");
		if (!dynaTraceURL.startsWith("/")) {
		    dynaTraceURL = "/" + dynaTraceURL;
		}
		username = environment.getConfigString("username");
		password = environment.getConfigPassword("password");
		operation = environment.getConfigString("operation");
		aggergation = environment.getConfigString("aggergation");
		aggergation = aggergation.toLowerCase(); 
		
		log.finer("URL Protocol: " + urlprotocol);
		log.finer("URL Port: " + urlport);
		log.finer("dT URL: " + dynaTraceURL);
		log.finer("Username: " + username);
		log.finer("Operation: " + operation);
		log.finer("Aggergation: " + aggergation);

		
		log.finer("Exiting setup method");
		
		return new Status(Status.StatusCode.Success);
	}

	/**
	 * Execute the plugin logic. In other words, collect and deliver measurement data.
	 */
	@Override
	public Status execute(MonitorEnvironment environment) throws Exception { 
	
		
		log.finer("Entering execute method");
		results = 0.0;
		
		log.finer("Entering URL Setup");
		matrixURL = new URL(urlprotocol, environment.getHost().getAddress(), urlport, dynaTraceURL);
        log.info("Executing URL: " + matrixURL.toString());
		log.finer("Executing URL: " + matrixURL.toString());

		try {   
			//log in with user/password via a dashboard report.
			log.finer("Entering username/password setup");
			String userpass = username + ":" + password;
			String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
			
	
			log.finer("Entering XML file grab");
			connection = matrixURL.openConnection();
			connection.setRequestProperty ("Authorization", basicAuth);
			connection.setConnectTimeout(50000);
	
			InputStream data = connection.getInputStream();
			// builds tree from xml, without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document xmldocument = factory
			.newDocumentBuilder().parse(data);
		
	        // instantiates XPath for node searching
	        XPath xpath = XPathFactory.newInstance().newXPath();
			// instantiates a new XPath expression to find measures in matrix
	        XPathExpression expression = xpath.compile
	        ("/dashboardreport/data/dynamicmeasurematrixdashlet/measures/measure[not(@drawingorder)]");
			
	        // generates node list from document tree via expression
			NodeList nodes = (NodeList) expression.evaluate(xmldocument,
					XPathConstants.NODESET);
			log.finer("Entering splitting switch statement");	
			int splitSwitch = 0;
			if (operation.equals("Add")){ splitSwitch=1;}
			if (operation.equals("Sub")){ splitSwitch=2;}
			if (operation.equals("Mul")){ splitSwitch=3;}
			log.finer("splitSwitch: " + splitSwitch);
			switch(splitSwitch){
			// splitSwitch = 1 = addition
				case 1:
					for (int j = 0; j < nodes.getLength(); j++) {
						 results = results + xmlHelper(nodes, j);
					} // for ends
					break;
			// splitSwitch = 2 = subtraction
				case 2:
					for (int j = 0; j < nodes.getLength(); j++) {
						results = xmlHelper(nodes,j) - results;
					} // for ends
					break;
			// splitSwitch = 3 = multiplication
				case 3:
					results = 1.0;
					for (int j = 0; j < nodes.getLength(); j++) {
						 results = results * xmlHelper(nodes, j);
					} // for ends
					break;	
			} // switch ends
			
			if ((measures = environment.getMonitorMeasures(METRIC_GROUP,
			         CALC_RESULTS)) != null) {
			 log.info(measures.toString());
			 for (MonitorMeasure measure : measures) {
				 // writes the new value to the table
				 measure.setValue(results);
			} // for ends  
		} 
	} // try ends
		
	  catch (ClientProtocolException clientProtocolException) {
		  log.info("ClientProtocolException: " + clientProtocolException);
		  return new Status(Status.StatusCode.ErrorInternal);
		  } // catch ends
	
	  catch (IOException iOException) {
		  log.info("IOException: " + iOException);
		  return new Status(Status.StatusCode.ErrorInternal);
	  } // catch ends
	
	  // general catch in case of bad stuff    
	  catch (Exception exception) {
		  log.info("Exception: " + exception);
		  return new Status(Status.StatusCode.ErrorInternal);
	  }	
		
		log.finer("Exiting execute method");
		log.finer("*****END PLUGIN LOGGING*****");
		
		return new Status(Status.StatusCode.Success);
    } // execute method ends

	/**
	 * Clean up all resources allocated by the plugin.
	 */
	@Override
	public void teardown(MonitorEnvironment env) throws Exception {
	} // teardown method ends
		       
	//this method receives raw matrix node data and returns a double based on above switch statement
	private double xmlHelper (NodeList nodeList, int j)
	{ 
		String numberValue = null;
		double result = 0.0;
		Node drawingorder = nodeList.item(j).getAttributes().getNamedItem("drawingorder");
		if (drawingorder == null){
			numberValue = nodeList.item(j).getAttributes().getNamedItem(aggergation).toString().replace(aggergation + "=", "").replace("\"", "");
				        
			//moves the measure value into a double for use at top of execute
			log.info ("Number Value extracted: " + numberValue);
	        result = Double.parseDouble(numberValue);
		}
	  return result;
	} // xmlHelper method ends
		
    
	  // installs an all-trusting trust manager and hostname verifier for HTTPS connections
	  public static void disableCertificateValidation() {
		  log.finer("Entering disableCertificateValidation method");
	    // Create a trust manager that does not validate certificate chains
	    TrustManager[] trustAllCerts = new TrustManager[] {
	      new X509TrustManager() {
	        public X509Certificate[] getAcceptedIssuers() {
	          return new X509Certificate[0];
	        }
	        public void checkClientTrusted(X509Certificate[] certs, String authType) {
	        }
	        public void checkServerTrusted(X509Certificate[] certs, String authType) {
	        }
	      }
	    };
	 
	    // Ignore differences between given hostname and certificate hostname
	    HostnameVerifier hv = new HostnameVerifier() {
	      public boolean verify(String hostname, SSLSession session) { return true; }
	    };
	 
	    // Install the all-trusting trust manager
	    try {
	      SSLContext sc = SSLContext.getInstance("SSL");
	      sc.init(null, trustAllCerts, new SecureRandom());
	      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	      HttpsURLConnection.setDefaultHostnameVerifier(hv);
	    } catch (Exception e) {}
	    log.finer("Leaving disableCertificateValidation method");
	  } // dCV method ends

} // class ends
