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
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Engine implements Monitor {

	private static final Logger log = Logger.getLogger(Engine.class.getName());
	
	private static final String METRIC_GROUP = "Results";
	private static final String CALC_RESULTS = "Calc Results";
	
	//monitor metrics, ones we publish to dT when we are all done our execute
	private Collection<MonitorMeasure> measures = null;
	
	//data to be published to dT
	private double results; 
	
	//variables related to the XML report
	private URLConnection connection;
	private URL matrixURL;
	private String urlprotocol;
	private int urlport;
	private String dynaTraceURL;
	private String username;
	private String password;
	private String operation; //used in the switch statement to determine which math to do
	private String aggergation; //attribute of each measure whose value is added/subtracted/multiplied
	
	@Override
	public Status setup(MonitorEnvironment env) throws Exception {
		log.finer("*****BEGIN PLUGIN LOGGING*****");
		log.finer("Entering setup method");
		log.finer("Entering variables from plugin.xml");
		
		//getting all the variables setup correctly from the plugin.xml file
		urlprotocol = env.getConfigString("protocol");
		urlport = env.getConfigLong("httpPort").intValue();
		dynaTraceURL = env.getConfigString("matrixURL");
		/**The URL won't understand spaces, so all spaces are replaced w/ "%20",
		 * and a "/" is added before the text if missing*/
		dynaTraceURL = dynaTraceURL.replaceAll(" ", "%20");
		if (!(dynaTraceURL.startsWith("/"))) { dynaTraceURL = "/"+dynaTraceURL;}
		
		username = env.getConfigString("username");
		password = env.getConfigPassword("password");	
		
		operation = env.getConfigString("operation"); 
		aggergation = env.getConfigString("aggergation"); 
		aggergation = aggergation.toLowerCase();
		
		log.finer("URL Protocol: "+urlprotocol);
		log.finer("URL Port: "+urlport);
		log.finer("dT URL: "+dynaTraceURL);
		log.finer("Username: "+username);
		log.finer("Operation: "+operation);
		log.finer("Aggergation: "+aggergation);
						
		log.finer("Exiting setup method");
		return new Status(Status.StatusCode.Success);
	}

	@Override
	public Status execute(MonitorEnvironment env) throws Exception {
		log.finer("Entering execute method");
		//reset on every pass through this code.
		this.results = 0.0; //our results we will pass to dT
		
		//XML report variables
		log.finer("Entering URL Setup");

		this.matrixURL = new URL(this.urlprotocol, env.getHost().getAddress(), this.urlport, this.dynaTraceURL);
		log.finer("Executing URL: "+this.matrixURL.toString());
		try {
			log.finer("Entering username/password setup");
		    /**create a Base64 encoded string of the Username:Password combination for the dT REST URL*/
		    String userPasswordString = this.username+":"+this.password;
			final String authString = "Basic " + DatatypeConverter.printBase64Binary(userPasswordString.getBytes());
			
			//grabbing the XML report from the server
			log.finer("Entering XML file grab");

			this.connection = this.matrixURL.openConnection();
		    connection.setRequestProperty("Authorization", authString);
		    //waiting 50 seconds for this to connect b/c it can be slow.
		    connection.setConnectTimeout(50000);
			InputStream response = connection.getInputStream();
			
			//the report comes from the server, so external entities and DTDs are not loaded
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(response);
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/dashboardreport/data/dynamicmeasurematrixdashlet/measures/measure[not(@drawingorder)]", doc, XPathConstants.NODESET);
			
			log.finer("Entering splitting switch statement");
			//map the configured operation to a switch case
			int splitSwitch = INVALID_OPERATOR;
			if (this.operation.equals("Add")) {splitSwitch = SUCCESS_ADD;}
			if (this.operation.equals("Sub")) {splitSwitch = SUCCESS_SUB;}
			if (this.operation.equals("Mul")) {splitSwitch = SUCCESS_MUL;}
			
			log.finer("splitSwitch: "+splitSwitch);
			//Setting up the Switch now.
			switch (splitSwitch) {
				case SUCCESS_ADD:
					for(int i = 0; i < nodes.getLength(); i++) {
						this.results += xmlHelper(nodes, i); //add the value of each node to our running total of results.
						log.finer("Running Total: "+this.results);
					}
					break;
				case SUCCESS_SUB:
					for(int i = 0; i < nodes.getLength(); i++) {
						this.results = xmlHelper(nodes, i) - this.results; //subtract our existing result from the value of each node
						log.finer("Running Total: "+this.results);
					}
					break;
				case SUCCESS_MUL:
					this.results = 1.0; //need to multiply from 1
					for(int i = 0; i < nodes.getLength(); i++) {
						this.results *= xmlHelper(nodes, i);
						log.finer("Running Total: "+this.results);
					}
					break;
				default:
					//unknown operation
					throw new Exception();
			}//end switch
			
			//need to round to two decimal places
			log.finer("Pre-Rounded Results: "+this.results);
			double newDouble =this.results*100;
			newDouble = Math.round(newDouble); //round to nearest whole num, in double
			newDouble = newDouble/100; //divide it by 100, so we have x.xx
			this.results = newDouble;
			log.finer("Rounded Result: "+this.results);

			this.measures = env.getMonitorMeasures(METRIC_GROUP, CALC_RESULTS);	 
		    if (this.measures != null) {
		    	log.finer(this.measures.toString());
				//for debugging purpose log the value to publish
		    	log.finer("Results to publish"+ this.results);
				//setting the values of all monitor measures to the calculated value
				for (MonitorMeasure m : this.measures) {
					m.setValue(this.results);
				}		
			}//end measures.notNULL
	   
		} catch (ClientProtocolException e) {
	        log.info("ClientProtocolException: "+e);
	        return new Status(Status.StatusCode.ErrorInternal);
	    } catch (IOException e) {
	        log.info("IOException: "+e);
	        return new Status(Status.StatusCode.ErrorInternal);
	    } catch (Exception e) {
	        log.info("Exception: "+e);
	        return new Status(Status.StatusCode.ErrorInternal);
	    } 
		log.finer("Exiting execute method");
		log.finer("*****END PLUGIN LOGGING*****");
		return new Status(Status.StatusCode.Success);
	}

	@Override
	public void teardown(MonitorEnvironment env) throws Exception {
		// nothing to do
	}
	
	//Private variable for Switch Statment in Execute
    private final static int SUCCESS_ADD = 1;
    private final static int SUCCESS_SUB = 2;
    private final static int SUCCESS_MUL = 3;
    private final static int INVALID_OPERATOR = 0;
    
    /**
     * Reads the configured aggregation attribute of a measure node as a number.
     * Nodes carrying a "drawingorder" attribute yield 0.
     * @param nodes the measure nodes
     * @param index index of the node to read
     * @return the numeric value of the node
     */
    private double xmlHelper(NodeList nodes, int index) {
    	log.finer("Entering xmlHelper method");
    	double numericValue = 0.0;
    	String stringName;
		String readNum;
    	//we need to avoid extracting the wrong "drawingorder=-998"
    	if (nodes.item(index).getAttributes().getNamedItem("drawingorder") == null) {
    		stringName = nodes.item(index).getAttributes().getNamedItem(this.aggergation).toString();
    		log.finer("String Line"+stringName);
    		readNum = stringName.replace(this.aggergation+"=", "").replace("\"", "");
    		log.finer("Number Value extracted: "+readNum);
    		log.finer("Exiting xmlHelper method");
    		numericValue = Double.parseDouble(readNum);
    	} else {
    		log.finer("Exiting xmlHelper method");
    	}
    	return numericValue;
    }//end xmlHelper() method
        
    /**
     * Installs a trust manager and hostname verifier that accept any certificate and host,
     * so servers with self-signed certificates can be reached.
     */
   public static void disableCertificateValidation() {
		log.finer("Entering disableCertificateValidation method");
		/**USED THIS TO ACCEPT SELF-SIGNED CERT - without having to mod the path. */
	    // Create a trust manager that does not validate certificate chains
	    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
	            @Override
	            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			        return new X509Certificate[0];
	            }

	            @Override
	            public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
	            }

	            @Override
	            public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
	            }
	        }
	    };
	    
	    HostnameVerifier allHostsValid = new HostnameVerifier() {
		    @Override
		    public boolean verify(final String hostname, final SSLSession session) {
		    	return true;
		    }
	    };
	   
	    // Install the all-trusting trust manager
	    try {
	        SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, trustAllCerts, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	    } catch (Exception e) {
	    }
	log.finer("Leaving disableCertificateValidation method");
	}//end disableCertificateValidation() method
}
