package com.ixbenex.ps.workflow.steps.servicenow.delete;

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
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Deletes exactly one ServiceNow record per input row, found by a single field=value query, and
 * passes the row on when the delete succeeds.
 */
public class SNOWDelete extends BaseStep implements StepInterface {

	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;
	// Hold the Base url of Service Now
	private String snowBaseUrl = null;
	// Hold the username of Service Now
	private String snowUsername = null;
	// Hold the password of Service Now
	private String snowPassword = null;
	// Hold the formName of Service Now
	private String snowformName = null;
	// Hold the Criteria field of Service Now
	private String snowCriteriaField = null;
	// Hold the Criteria value of Service Now
	private String snowCriteriaValue = null;

	SNOWDeleteMeta meta;

	SNOWDeleteData data;

	Object[] row = null;

	public SNOWDelete(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
			Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (SNOWDeleteMeta) smi;
		data = (SNOWDeleteData) sdi;
		// Field values are read from this row, so validation runs again for each row.
		row = getRow(); // Get row from input rowset & set row busy!
		try {
			if (row == null) {
				setOutputDone(); // signal end to receiver(s)
				return false; // end of data or error.
			}

			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				// The output row meta copies the input because the same row object is written out.
				data.outputRowMeta = data.inputRowMeta.clone();
			} // end if first

			// Throws when any required value is missing, so the URLs below are never built from
			// null values.
			validateStepFields();
			if (snowBaseUrl.trim().contains("http://")) {

				String redirectServer = snowBaseUrl.replace("http://", "https://");
				String baseurl = redirectServer.trim() + "/api/now/v1/table/" + snowformName + "?sysparm_query="
						+ snowCriteriaField + "=" + snowCriteriaValue;
				// The delete URL is the table path; the record's sys_id is appended later.
				String deleteUrl = redirectServer.trim() + "/api/now/table/" + snowformName;
				deleteRecord(baseurl.trim(), snowUsername.trim(), snowPassword, deleteUrl.trim());
			} else {
				String baseurl = snowBaseUrl.trim() + "/api/now/v1/table/" + snowformName + "?sysparm_query="
						+ snowCriteriaField + "=" + snowCriteriaValue;
				String deleteUrl = snowBaseUrl.trim() + "/api/now/table/" + snowformName;
				deleteRecord(baseurl.trim(), snowUsername.trim(), snowPassword, deleteUrl.trim());

			}

			return true;
		} // end try
		catch (Exception e) {
			// Any failure, including validation, goes to the step's error handling with this row.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, row, this, null);

		} // end catch
	}

	/*
	 * This method performs the responsibility of validating the step fields and
	 * will throw proper exception to show the missing or invalid values for
	 * the step field in case of any exception.
	 */
	public void validateStepFields() throws ProcessStudioException {
		// Every missing value is collected so that one exception reports them all together.
		StringBuilder missingValueErrorMessages = new StringBuilder("");

		/*
		 * Check whether the ServiceNow Base URL defined by user is blank or not and if blank
		 * save the error message for the same in the list
		 */
		snowBaseUrl = CheckValidations.getFieldValueForStep(row, meta.getSnServer(), this.variables, data.inputRowMeta,
				missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"));

		/*
		 * Check whether the ServiceNow Username is blank or not and if blank
		 * save the error message for the same in the list
		 */
		snowUsername = CheckValidations.getFieldValueForStep(row, meta.getSnUserName(), this.variables,
				data.inputRowMeta, missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username"));
		/*
		 * Check whether the ServiceNow Password field is blank or not and if blank
		 * save the error message for the same in the list
		 */
		snowPassword = CheckValidations.getPasswordFieldValueForStep(row, meta.getSnPassword(), this.variables,
				data.inputRowMeta, missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password"));
		
		// The form name comes straight from meta, with no row field or variable lookup.
		snowformName = meta.getSnFormName();
		if (StringUtils.isBlank(snowformName)) {
			missingValueErrorMessages
					.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"))
					.append("<NEW_LINE>");
		}
		/*
		 * Check whether the ServiceNow CriteriaField field is blank or not and if blank
		 * save the error message for the same in the list
		 */
		snowCriteriaField = CheckValidations.getFieldValueForStep(row, meta.getCriteriaField(), this.variables,
				data.inputRowMeta, missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaField"));
		/*
		 * Check whether the ServiceNow CriteriaValue field is blank or not and if blank
		 * save the error message for the same in the list
		 */
		snowCriteriaValue = CheckValidations.getFieldValueForStep(row, meta.getCriteriaValue(), this.variables,
				data.inputRowMeta, missingValueErrorMessages,
				BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.CriteriaValue"));
		/*
		 * Check whether the list is empty or not and if not empty throw the error
		 * exception on the screen to show the error message
		 */

		if (missingValueErrorMessages.length() > 0) {
			throw new ProcessStudioException(
					CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
		}

	}

	/**
	 * Used to delete the single record matching the criteria from ServiceNow instance
	 * 
	 * @param baseurl
	 *            indicates the url used to look up the record
	 * @param username
	 *            indicates the username of ServiceNow instance
	 * @param password
	 *            indicates the password of ServiceNow instance
	 * @param deleteURL
	 *            indicates the table url the record's sys_id is appended to for delete
	 * @return true when no error occurred
	 */
	private boolean deleteRecord(String baseurl, String username, String password, String deleteURL)
			throws ProcessStudioException {
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse httpResponseDelete = null;
		CloseableHttpClient httpclientDelete = null;
		try {

			URI uri = CommonMethods.getSnowURI(baseurl);
			HttpGet httpGet = new HttpGet(uri); // Get method for the httpGet
												// object
			httpclient = AEHttpClient.getHttpClient(uri.toString());
			CommonMethods.setHeaders(httpGet, new Authenticator(username, password).getEncodedCredentials(), false);
			// creating Header for Httpget request
			httpResponse = httpclient.execute(httpGet);

			String contentType = CommonMethods.getContentType(httpResponse);

			// Any other status, or a body that is not JSON, is reported through
			// throwHTTPResponseError.
			if (httpResponse.getStatusLine().getStatusCode() == 200 && contentType.contains("application/json")) {

				ObjectMapper objectMapper = new ObjectMapper();
				JsonNode rootData = objectMapper.readTree(httpResponse.getEntity().getContent());

				JsonNode rootarrport = rootData.path("result");
				// The delete runs only when the query matches exactly one record.
				if (rootarrport.size() == 1) {

					// findValue returns the first sys_id anywhere inside the single result.
					JsonNode sysId = rootarrport.findValue("sys_id");
					URI deleteURI = CommonMethods.getSnowURI(deleteURL);
					HttpDelete httpDelete = new HttpDelete(deleteURI + "/" + sysId.asText());
					httpclientDelete=AEHttpClient.getHttpClient(deleteURI.toString() + "/" + sysId.asText());
					CommonMethods.setHeaders(httpDelete, new Authenticator(username, password).getEncodedCredentials(),
							false);

					httpResponseDelete = httpclientDelete.execute(httpDelete);
					// Only a 204 response counts as success, and only then is the row written out.
					if (httpResponseDelete.getStatusLine().getStatusCode() == 204) {
						//Set the row to be outputted in case of success
						this.putRow(data.outputRowMeta, row);
					} else {
						
						CommonMethods.throwHTTPResponseError(httpResponseDelete);
					}

				} else if (rootarrport.size() > 1) {
					throw new ProcessStudioException(
							BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Records.Multiple"));
				} else {
					throw new ProcessStudioException(
							BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Records.None"));
				}

			} else {
				CommonMethods.throwHTTPResponseError(httpResponse);
			}
		} catch (Exception e) {
			// Every failure, including the multiple-match error, is rewrapped with its message
			// only.
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			// A close failure is only logged, so it does not hide the outcome of the request.
			try {
				if (httpclient != null) {
					httpclient.close();
				}
				if (httpclientDelete != null) {
					httpclientDelete.close();
				}
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpResponseDelete != null) {
					httpResponseDelete.close();
				}
			} catch (IOException e) {
				logError(e.getLocalizedMessage());
			}
		}

		return true;
	}
}
