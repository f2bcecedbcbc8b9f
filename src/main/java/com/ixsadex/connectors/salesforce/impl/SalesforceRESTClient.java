/*
 * Sends Salesforce REST calls through Apache HttpClient and returns the status and body in a
 * SalesforceResponseWrapper; for GET requests the wrapper also carries the Sforce-Limit-Info
 * header value. start must be called before any request, because it creates the HTTP client that
 * both request methods use, and shutdown closes that client. GET requests carry the bearer token
 * set earlier through setAccessToken, while POST requests send only the given form entity. Non-200
 * responses are still returned, after their headers and, in diagnostic mode, their bodies are
 * logged.
 */
package com.ixsadex.connectors.salesforce.impl;

import com.ixsadex.connectors.salesforce.SalesforceClient;
import com.ixsadex.connectors.salesforce.SalesforceFetcher;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResponseWrapper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceRESTClient implements SalesforceClient {
	private final Logger logger = LoggerFactory.getLogger(SalesforceFetcher.class);

	/**
	 * Created by start and shared by both request methods; it is null until start runs.
	 */
	private CloseableHttpClient httpclient;
	/**
	 * Read only by setHeader, so only GET requests send it.
	 */
	private String salesforceAccessToken;
	/**
	 * When true, the bodies of non-200 responses are logged in addition to their headers.
	 */
	private boolean diagnosticMode;

	public SalesforceRESTClient() {
		logger.info("Creating new instance of SalesforceRESTClient");
	}
	/**
	 * Authentication token to be set before queries are done.
	 * @param salesforceAccessToken
	 */
	@Override
	public void setAccessToken(String salesforceAccessToken) {
		this.salesforceAccessToken = salesforceAccessToken;
	}

	@Override
	public void start() {
		// Must run before doPostRequest or doGetRequest, both of which call execute on this
		// client.
		httpclient = HttpClients.createDefault();
	}

	@Override
	public void shutdown() {
		// Does nothing if start never ran; an error while closing is logged, not thrown.
		if(httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.info("Error closing httpClient", e);
			}
		}
	}

	@Override
	public SalesforceResponseWrapper doPostRequest(String queryURL, UrlEncodedFormEntity entity) throws Exception  {
		logger.info("Querying: {}", queryURL.toString());

		HttpPost httpPost = new HttpPost(queryURL);
		if (entity != null) {
			httpPost.setEntity(entity);
		}

		CloseableHttpResponse closeableHttpResponse = null;
		HttpEntity httpEntity = null;
		try {
			closeableHttpResponse = httpclient.execute(httpPost);
			int httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
			logger.info("response status: {}", httpStatus);

			httpEntity = closeableHttpResponse.getEntity();
			// The body is read before the status check so the same string can serve both the error
			// log and the wrapper.
			String responseString = EntityUtils.toString(httpEntity);

			if (httpStatus != 200) {
				if(diagnosticMode) {
					logger.info("Post request error: {}", responseString);
				}
                for(Header h: closeableHttpResponse.getAllHeaders()) {
                    logger.info("Header : " + h.getName() + " - " + h.getValue());
                }
			}
			SalesforceResponseWrapper response = new SalesforceResponseWrapper();
			response.body = new String(responseString);
			response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
			return response;
		} catch (Throwable t) {
			// Rethrown unchanged; the finally block still releases the response.
			throw t;
		} finally {
			// Here the response is closed before its entity is consumed, the reverse of the order
			// in doGetRequest; an IOException from either step is logged, not thrown.
			try {
				if(closeableHttpResponse != null) {
					closeableHttpResponse.close();
				}
				if(httpEntity != null) {
					EntityUtils.consume(httpEntity);
				}
			} catch (IOException e) {
				logger.info("Error closing httpResponse", e);
			}
		}
	}

	@Override
	public SalesforceResponseWrapper doGetRequest(String queryURL) throws Exception {
		String query = queryURL.toString();
		logger.info("Querying: {} ", query);

		HttpGet httpGet = new HttpGet(query);
		setHeader(httpGet);

		CloseableHttpResponse closeableHttpResponse = null;
		HttpEntity httpEntity = null;
		try {
			closeableHttpResponse = httpclient.execute(httpGet);
			httpEntity = closeableHttpResponse.getEntity();
            logger.info("response status: {}", closeableHttpResponse.getStatusLine().getStatusCode());
			String responseString = EntityUtils.toString(httpEntity);

            if (closeableHttpResponse.getStatusLine().getStatusCode() != 200) {
                if(diagnosticMode) {
                    logger.info("Error message: {}", responseString);
                }
                for(Header h: closeableHttpResponse.getAllHeaders()) {
                    logger.info("Header : " + h.getName() + " - " + h.getValue());
                }
            }

			SalesforceResponseWrapper response = new SalesforceResponseWrapper();
			// The usage header stays null when the response lacks the Sforce-Limit-Info header.
			Header limitHeader = closeableHttpResponse.getFirstHeader("Sforce-Limit-Info");
			response.apiUsageHeader = limitHeader != null ? limitHeader.getValue() : null;
			response.body = responseString;
			response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
			return response;
		} catch (Throwable t) {
			throw t;
		} finally {
			// The entity is consumed outside the try, so an IOException from it is not caught here
			// and propagates to the caller.
			if(httpEntity != null) {
				EntityUtils.consume(httpEntity);
			}
			try {
				if(closeableHttpResponse != null) {
					closeableHttpResponse.close();
				}
			} catch (IOException e) {
				logger.info("Error closing Http response", e);
			}
		}
	}

	protected void setHeader(HttpGet httpGet) {
		// For example, a token abc yields the header Authorization: Bearer abc; a token that was
		// never set gives Bearer null.
		Header authorizationHeader = new BasicHeader("Authorization", "Bearer " + salesforceAccessToken);
		httpGet.addHeader(authorizationHeader);
	}

	@Override
	public void setDiagnosticMode(boolean diagnosticMode) {
		this.diagnosticMode = diagnosticMode;
	}
}
