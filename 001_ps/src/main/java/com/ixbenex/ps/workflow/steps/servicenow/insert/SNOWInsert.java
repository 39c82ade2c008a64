/*
 * Runs the ServiceNow insert step: for each incoming row it resolves the server, credentials and
 * record payload, POSTs the payload to the ServiceNow table API for the configured form, and emits
 * the row extended with three columns. processRow builds the output layout once with createFields,
 * then for each row calls validateStepFields, which fills the shared fields that createRecord
 * reads. createRecord writes the record number, sys_id and a success message into newRow at the
 * positions createFields reserved, so both must keep the same order. Any failure on a row is
 * passed to the common error handling.
 */
package com.ixbenex.ps.workflow.steps.servicenow.insert;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowDataUtil;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class SNOWInsert extends BaseStep implements StepInterface {

	private static Class<?> PKG = SNOWInsertMeta.class;

	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	/**
	 * Key in the response's result object that holds the created record's number.
	 */
	private static final String JSON_NUMBER_NODE = "number";

	/**
	 * The row being processed is shared through these fields between processRow and createRecord,
	 * not passed as an argument.
	 */
	Object[] newRow = null;
	Object[] currentRow = null;
	SNOWInsertMeta meta;
	SNOWInsertData data;
	/**
	 * Set per row by validateStepFields and read afterwards by processRow and createRecord.
	 */
	private String snowBaseUrl = null;
	private String snowUsername = null;
	private String snowPassword = null;
	private String snowformName = null;
	private String jsonInputString = null;

	public SNOWInsert(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
					Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override	
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (SNOWInsertMeta) smi;
		data = (SNOWInsertData) sdi;

		// A null row means the input is exhausted: output is marked done and returning false stops
		// the step.
		currentRow = getRow();
		try {
			if (currentRow == null) {
				setOutputDone();
				return false;
			}
			// The output layout is built once from the first row's metadata, and later rows reuse
			// it.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				// The output layout starts as a clone of the input layout, and createFields then
				// adds the three result columns to it.
				data.outputRowMeta = data.inputRowMeta.clone();
				createFields(meta, data);
			}
			int newSize = data.outputRowMeta.size();
			// The row array is grown to the output width plus one, so the slots after the input
			// columns exist for createRecord to fill.
			newRow = RowDataUtil.resizeArray(currentRow, newSize + 1);
			// Settings are resolved again on every row because they are looked up against the
			// current row and the step variables.
			validateStepFields();
			if (snowBaseUrl.contains("http://")) {
				String redirectServer = snowBaseUrl.replace("http://", "https://");
				String apiURL = redirectServer + "/api/now/table/" + snowformName;
				createRecord(apiURL, snowUsername, snowPassword, jsonInputString);
			} else {
				String apiURL = snowBaseUrl + "/api/now/table/" + snowformName;
				createRecord(apiURL, snowUsername, snowPassword, jsonInputString);
			}
			return true;
		} catch (Exception e) {
			// Any exception, including missing settings, goes to the common handler with reason
			// UNKNOWN, and its return value decides whether the step carries on.
			return CommonUtil.errorHandling(e.getLocalizedMessage(), WorkflowFailureReason.UNKNOWN, currentRow, this,
							null);
		}
	}

	/**
	 * This method is to validate various fields, its fetch the input value of fields 
	 * to processes and validate them.
	 * @throws ProcessStudioException
	 */
	public void validateStepFields() throws ProcessStudioException {
		// All missing-value messages are collected in one builder, so a row missing several
		// settings raises a single exception listing them all.
		StringBuilder missingValueErrorMessages = new StringBuilder("");

		snowBaseUrl = CheckValidations.getFieldValueForStep(currentRow, meta.getSnServer(), variables,
						data.inputRowMeta, missingValueErrorMessages,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.ServiceNowBaseURL"));

		snowUsername = CheckValidations.getFieldValueForStep(currentRow, meta.getSnUserName(), variables,
						data.inputRowMeta, missingValueErrorMessages,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Username"));

		snowPassword = CheckValidations.getPasswordFieldValueForStep(currentRow, meta.getSnPassword(), variables,
						data.inputRowMeta, missingValueErrorMessages,
						BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.Password"));

		// Unlike the other settings, the form name is taken straight from the step settings, not
		// resolved against the row or variables. A blank one adds its message followed by the
		// <NEW_LINE> separator.
		snowformName = meta.getSnFormName();
		if (StringUtils.isBlank(snowformName)) {
			missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"))
							.append("<NEW_LINE>");
		}

		// The request body is built either from a JSON field or from the mapped input fields,
		// depending on the acceptFieldsAsJSON setting; any problems are appended to the same
		// builder.
		jsonInputString = CommonMethods.getJsonInputString(missingValueErrorMessages, meta.isAcceptFieldsAsJSON(),
						meta.getJSONField(), meta.getInputFields(), getInputRowMeta(), currentRow, variables);

		if (missingValueErrorMessages.length() > 0)
			throw new ProcessStudioException(
							CommonMethods.getFormattedErrorMessages(missingValueErrorMessages.toString()));
	}
	
	/**
	 * This method is to create a new record in a service table
	 * 
	 * @param apiURL APIURL for the service table which record needs to be created. 
	 * @return true once the record is created and the row is passed on
	 * @throws ProcessStudioException 
	 */
	private boolean createRecord(String apiURL, String username, String password, String jsonInput)
					throws ProcessStudioException {
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpclient = null;

		try {
			// Builds the client for the URI, sets the headers with the credentials encoded by
			// Authenticator, and posts the payload as a UTF-8 string entity.
			URI uri = CommonMethods.getSnowURI(apiURL);
			HttpPost httpPost = new HttpPost(uri);
			httpclient = AEHttpClient.getHttpClient(uri.toString());
			CommonMethods.setHeaders(httpPost, new Authenticator(username, password).getEncodedCredentials(), false);
			StringEntity postingString = new StringEntity(jsonInput, "UTF-8");
			httpPost.setEntity(postingString);
			httpResponse = httpclient.execute(httpPost);
			String contentType = CommonMethods.getContentType(httpResponse);
			// Only status 201 with a JSON content type counts as created. The result object's
			// number and sys_id then go into the reserved columns in the order createFields named
			// them, followed by a success message that includes the number.
			if (httpResponse.getStatusLine().getStatusCode() == 201 && contentType.contains("application/json")) {
				ObjectMapper objectMapper = new ObjectMapper();
				JsonNode rootData = objectMapper.readTree(httpResponse.getEntity().getContent()).path("result");
				JsonNode sysIdNode = rootData.path("sys_id");
				JsonNode requestIdNode = rootData.path(JSON_NUMBER_NODE);
				newRow[data.inputRowMeta.size()] = requestIdNode.asText();
				newRow[data.inputRowMeta.size()+1] = sysIdNode.asText();
				newRow[data.inputRowMeta.size()+2] = BaseMessages.getString(PKG, "ServiceNow.Insert.Success.Message", requestIdNode.asText());
			} else {
				// Any other response is handed to throwHTTPResponseError; the row is sent on with
				// putRow only after this branch.
				CommonMethods.throwHTTPResponseError(httpResponse);
			}
			putRow(data.outputRowMeta, newRow);
			return true;
		} catch (Exception e) {
			// Every failure is rethrown as a ProcessStudioException carrying only the original
			// message.
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			// Client and response are closed whether or not the request succeeded. A failure while
			// closing is logged instead of thrown, so it does not hide the outcome.
			try {
				if (httpclient != null)
					httpclient.close();
				if (httpResponse != null)
					httpResponse.close();
			} catch (IOException e) {
				logError(e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * This method is to create 3 new output fields for the step.
	 * 
	 * @param meta step metadata
	 * @param data step data 
	 */
	private void createFields(SNOWInsertMeta meta, SNOWInsertData data) {
		ValueMetaInterface metaInt = new ValueMetaString();
		// The three string columns are inserted right after the input columns at offsets 0, 1 and
		// 2; with five input columns they land at 5, 6 and 7, the same indexes createRecord fills.
		// Their names come from the step settings.
		int index = data.inputRowMeta.size();
		metaInt.setName(meta.getRecordNumber());
		data.outputRowMeta.addValueMeta(index, metaInt);
		index = data.inputRowMeta.size() + 1;
		ValueMetaInterface metaInt1 = new ValueMetaString();
		metaInt1.setName(meta.getSysId());
		data.outputRowMeta.addValueMeta(index, metaInt1);
		index = data.inputRowMeta.size() + 2;
		ValueMetaInterface metaInt2 = new ValueMetaString();
		metaInt2.setName(meta.getResult());
		data.outputRowMeta.addValueMeta(index, metaInt2);
	}
}
