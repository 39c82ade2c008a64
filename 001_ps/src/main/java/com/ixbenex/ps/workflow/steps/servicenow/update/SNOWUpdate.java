/*
 * Runs a ServiceNow update for each incoming row. It resolves the connection, form, criteria and
 * JSON body, then uses a GET to find the single record whose criteria field equals the criteria
 * value, and PUTs the JSON to that record's sys_id. processRow drives each row, and
 * validateStepFields fills the instance fields that processRow and updateRecord then read.
 * updateRecord forwards the unchanged row only after a 200 reply, and any failure is passed to
 * CommonUtil.errorHandling, whose result becomes processRow's return value.
 */
package com.ixbenex.ps.workflow.steps.servicenow.update;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.utils.Authenticator;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CheckValidations;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;
import com.ixbenex.util.AEHttpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class SNOWUpdate extends BaseStep implements StepInterface {

	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
	/**
	 * Set from processRow's arguments on every call, before validateStepFields or updateRecord
	 * reads them.
	 */
	SNOWUpdateMeta meta;
	SNOWUpdateData data;

	/**
	 * Per-row values that validateStepFields overwrites on each row; processRow and updateRecord
	 * read them only after that call.
	 */
	private String snowBaseUrl = null;
	private String snowUsername = null;
	private String snowPassword = null;
	private String snowformName = null;
	private String snowCriteriaField = null;
	private String snowCriteriaValue = null;
	private String jsonInputString = null;

	/**
	 * The current input row, kept in a field so validateStepFields and updateRecord can read it
	 * and the catch block can hand it to error handling.
	 */
	Object[] r = null;

	public SNOWUpdate(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
			Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {

		meta = (SNOWUpdateMeta) smi;
		data = (SNOWUpdateData) sdi;
		
		r = getRow();
		try {
			if (r == null) {
				// no more input to be expected...
				setOutputDone();
				// Returning false tells the caller that no more rows follow, after setOutputDone
				// has signalled downstream.
				return false;
			}
			
			// Row metadata is captured once, on the first row. The output layout is a clone of the
			// input because updated rows pass through without new fields.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
			}
			
			// Throws before any HTTP call if a setting is missing, so the catch below handles that
			// row.
			validateStepFields();

			if (snowBaseUrl.contains("http://")) {
				String redirectServer = snowBaseUrl.replace("http://", "https://");
				String putUpdate = redirectServer + "/api/now/table/" + snowformName;
				String baseurl = redirectServer + "/api/now/v1/table/" + snowformName + "?sysparm_query="
						+ snowCriteriaField + "=" + snowCriteriaValue;
				updateRecord(baseurl, snowUsername, snowPassword, jsonInputString, putUpdate);
			} else {
				// Other base URLs are used as given, with the same two paths appended.
				String baseurl = snowBaseUrl + "/api/now/v1/table/" + snowformName + "?sysparm_query="
						+ snowCriteriaField + "=" + snowCriteriaValue;
				String putUpdate = snowBaseUrl + "/api/now/table/" + snowformName;
				updateRecord(baseurl, snowUsername, snowPassword, jsonInputString, putUpdate);

			}
			return true;
		} catch (Exception e) {
			// Validation, HTTP and parsing failures all end here, with reason UNKNOWN and the
			// current row.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN,
					r, this, null);
		}

	}

	/**
	 * Validate the Fields for the ServiceNow Step
	 * 
	 * @throws ProcessStudioException
	 */
	public void validateStepFields() throws ProcessStudioException {

		// Each lookup appends its own message when its value is missing, so one exception lists
		// every missing setting instead of stopping at the first.
		StringBuilder missingValueErrorMessages = new StringBuilder("");
		snowBaseUrl = CheckValidations.getFieldValueForStep(r, meta.getSnServer(), variables, data.inputRowMeta,
				missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"));
		snowUsername = CheckValidations.getFieldValueForStep(r, meta.getSnUserName(), variables, data.inputRowMeta,
				missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username"));
		snowPassword = CheckValidations.getPasswordFieldValueForStep(r, meta.getSnPassword(), variables, data.inputRowMeta,
				missingValueErrorMessages, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password"));
		// Unlike the other settings, the form name is taken straight from the meta without a row
		// or variable lookup, so its missing message is appended here.
		snowformName = meta.getSnFormName();
		if (StringUtils.isBlank(snowformName)) {

			missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"))
					.append("<NEW_LINE>");
		}
		snowCriteriaField = CheckValidations.getFieldValueForStep(r, meta.getSnCriteriaField(), variables,
				data.inputRowMeta, missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaField"));
		snowCriteriaValue = CheckValidations.getFieldValueForStep(r, meta.getSnCriteriaValue(), variables,
				data.inputRowMeta, missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaValue"));
		// Builds the PUT body either from the JSON setting or from the mapped input fields,
		// depending on the accept flag, and adds any problems to the same message buffer.
		jsonInputString = CommonMethods.getJsonInputString(missingValueErrorMessages, meta.isAcceptFieldsAsJSON(),
				meta.getJSONField(), meta.getInputFields(), getInputRowMeta(), r, variables);
		if (missingValueErrorMessages.length() > 0) {
			throw new ProcessStudioException(
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
		}

	}

	/**
	 * Look up the ServiceNow record matching the query URL and update it
	 * 
	 * @param baseURL
	 * @param username
	 * @param password
	 * @param jsonInputString
	 * @param putUpdate
	 * @return
	 * @throws ProcessStudioException
	 */
	private boolean updateRecord(String baseURL, String username, String password, String jsonInputString,
			String putUpdate) throws ProcessStudioException {
		// The lookup and the update each get their own client and response. These stay null until
		// used, so finally closes only those that were opened.
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse httpResponseUpdate = null;
		CloseableHttpClient httpclientUpdate = null;
		
		try {
			URI uri = CommonMethods.getSnowURI(baseURL);
			HttpGet httpget = new HttpGet(uri);
			httpclient = AEHttpClient.getHttpClient(uri.toString());
			CommonMethods.setHeaders(httpget, new Authenticator(username, password).getEncodedCredentials(), false);

			// Execute and get the response.
			httpResponse = httpclient.execute(httpget);
			String contentType=CommonMethods.getContentType(httpResponse);

			// A non-200 status or a body that is not JSON is handed to throwHTTPResponseError
			// instead of being parsed.
			if (httpResponse.getStatusLine().getStatusCode() != org.apache.http.HttpStatus.SC_OK || !contentType.contains("application/json")) {
				CommonMethods.throwHTTPResponseError(httpResponse);
			} else {

				ObjectMapper objectMapper = new ObjectMapper();
				JsonNode jsonNode = objectMapper.readTree(httpResponse.getEntity().getContent());
				// Matches are read from the result member. When it is absent, path returns a
				// missing node of size 0, so that case reaches the no-records branch.
				JsonNode rootData = jsonNode.path("result");
				// With zero matches or more than one the step fails instead of choosing a record.
				if (rootData.size() == 1) { // Only one record should exist to update it.
					// findValue returns the first sys_id in the match, and that id is appended
					// after a slash to the PUT base to address the record.
					JsonNode sysId = rootData.findValue("sys_id");

					URI updateURI = CommonMethods.getSnowURI(putUpdate);
					HttpPut httpPutUpdate = new HttpPut(updateURI + "/" + sysId.asText());
					httpclientUpdate = AEHttpClient.getHttpClient(updateURI.toString());
					CommonMethods.setHeaders(httpPutUpdate, new Authenticator(username, password)
							.getEncodedCredentials(), false);

					// Set JSON format and send the string to UPDATE the record
					StringEntity postingString = new StringEntity(jsonInputString, "UTF-8");
					httpPutUpdate.setEntity(postingString);
					httpResponseUpdate = httpclientUpdate.execute(httpPutUpdate);
					// Check Response code

					if (httpResponseUpdate.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
						// Add the row to the process
						putRow(data.outputRowMeta, r);
					} else {
						// Any status other than 200 after the PUT goes to throwHTTPResponseError
						// instead of forwarding the row.
						CommonMethods.throwHTTPResponseError(httpResponseUpdate);
					}
				} else if (rootData.size() > 1) {
					throw new ProcessStudioException(
							BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Records.Multiple"));
				} else {
					throw new ProcessStudioException(
							BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Records.None"));
				}

			}

			return true;
		} catch (Exception e) {
			// Every exception, including those thrown above, is rewrapped with only its message,
			// which processRow's catch then passes on.
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			// Close errors are logged rather than thrown, so they do not replace the outcome of
			// the request.
			try {
				if (httpclient != null) {
					httpclient.close();
				}
				if (httpclientUpdate != null) {
					httpclientUpdate.close();
				}
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpResponseUpdate != null) {
					httpResponseUpdate.close();
				}
			} catch (IOException e) {
				logError(e.getLocalizedMessage());

			}
		}
	}

}
