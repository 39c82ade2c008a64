/*
 * Acknowledges a SolarWinds alert for each incoming row and passes the row on with a result text
 * appended. processRow first reads six settings: server, port, user, password, alert object ID and
 * note. Each comes from a variable, a same-named input field or the literal setting. It validates
 * them all together, then sends a GET query to confirm the alert is active and unacknowledged.
 * Only then does it POST the acknowledge call. createFields runs once on the first row to add the
 * result column that every later output row fills. Any exception is routed through
 * CommonUtility.errorHandling together with the input row instead of stopping the step.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.acknowledgeAlerts;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowDataUtil;
import com.ixbenex.ps.core.row.ValueMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.Authenticator;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.CommonUtility;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.SolarwindsFormFields;
import com.ixbenex.ps.workflow.steps.solarwinds.utils.Trustcertificates;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AcknowledgeAlertsStep extends BaseStep implements StepInterface {

	private AcknowledgeAlertsMeta meta;
	private AcknowledgeAlertsData data;
	private static Class<?> PKG = AcknowledgeAlertsMeta.class;

	public AcknowledgeAlertsStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
			WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return super.init(smi, sdi);
	}

	/**
	 * These fields are overwritten for every row, so they only hold the values resolved for the
	 * row currently being processed.
	 */
	String servername = null;
	String username = null;
	String password = null;
	String port = null;
	String alertObjectID = null;
	String acknowledgeNote = null;
	/**
	 * Separates the collected validation messages inside one string so a single exception can
	 * report every problem found in a row.
	 */
	private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";

	/**
	 * Method is to connects to Solarwinds by providing Username, Password,
	 * Host, Port, Acknowledge which acknowledges the alerts
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (AcknowledgeAlertsMeta) smi;
		data = (AcknowledgeAlertsData) sdi;

		// A null row means input is exhausted; the step signals output done and returns false,
		// which is the only path that ends processing.
		Object[] inputRow = getRow();
		Object[] newRow = null;
		try {
			if (inputRow == null) {
				setOutputDone();
				return false;
			}

			// The output layout is built once from the first row's metadata: a clone of the input
			// meta plus the result field, reused for all later rows.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
				createFields(meta, data, meta.getFields());
			}

			int newSize = data.outputRowMeta.size();

			// The array gets one slot beyond the output meta size, and the result is written at
			// index inputRowMeta.size(), where createFields inserted the field. For example, 3
			// input fields give an output meta of 4 and an array of length 5, with the result at
			// index 3.
			newRow = RowDataUtil.resizeArray(inputRow, newSize + 1);

			// Get Server
			if (StringUtil.isVariable(meta.getServer())) {
				servername = environmentSubstitute(meta.getServer());
			} else if (null != data.inputRowMeta) {
				// A setting that is not a variable is first treated as an input field name. If the
				// row has such a field, its value is used; otherwise the setting text itself is
				// the value. The same three-way rule applies to all six settings.
				data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getServer());

				if (data.valueFieldIndex >= 0) {
					data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
					servername = data.valueMeta.getString(inputRow[data.valueFieldIndex]);
				} else {
					servername = meta.getServer();
				}
			} else
				servername = meta.getServer();

			// Get Username
			if (StringUtil.isVariable(meta.getUser())) {
				username = environmentSubstitute(meta.getUser());
			} else if (null != data.inputRowMeta) {
				data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getUser());

				if (data.valueFieldIndex >= 0) {
					data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
					username = data.valueMeta.getString(inputRow[data.valueFieldIndex]);
				} else {
					username = meta.getUser();
				}
			} else
				username = meta.getUser();

			// Get Password
			if (StringUtil.isVariable(meta.getPassword())) {
				password = environmentSubstitute(meta.getPassword());
			} else if (null != data.inputRowMeta) {
				data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getPassword());

				if (data.valueFieldIndex >= 0) {
					data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
					password = data.valueMeta.getString(inputRow[data.valueFieldIndex]);
				} else {
					password = meta.getPassword();
				}
			} else
				password = meta.getPassword();

			// Get portno
			if (StringUtil.isVariable(meta.getPortno())) {
				port = environmentSubstitute(meta.getPortno());
			} else if (null != data.inputRowMeta) {
				data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getPortno());

				if (data.valueFieldIndex >= 0) {
					data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
					port = data.valueMeta.getString(inputRow[data.valueFieldIndex]);
				} else {
					port = meta.getPortno();
				}
			} else
				port = meta.getPortno();

			// Get Alert Object ID
			if (StringUtil.isVariable(meta.getAlertObjectID())) {
				alertObjectID = environmentSubstitute(meta.getAlertObjectID());
			} else if (null != data.inputRowMeta) {
				data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getAlertObjectID());
				if (data.valueFieldIndex >= 0) {
					data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
					alertObjectID = data.valueMeta.getString(inputRow[data.valueFieldIndex]);
				} else {
					alertObjectID = meta.getAlertObjectID();
				}
			} else
				alertObjectID = meta.getAlertObjectID();

			// Get Acknowledge Note
			if (StringUtil.isVariable(meta.getAcknowledgeNote())) {
				acknowledgeNote = environmentSubstitute(meta.getAcknowledgeNote());
			} else if (null != data.inputRowMeta) {
				data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getAcknowledgeNote());

				if (data.valueFieldIndex >= 0) {
					data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
					acknowledgeNote = data.valueMeta.getString(inputRow[data.valueFieldIndex]);
				} else {
					acknowledgeNote = meta.getAcknowledgeNote();
				}
			} else
				acknowledgeNote = meta.getAcknowledgeNote();

			// Validations
			StringBuilder stringBuilderEmptyValueError = new StringBuilder("");

			// Checks append to one builder instead of throwing at the first failure, so a row
			// missing both server and port reports both messages.
			if (StringUtils.isBlank(servername))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.ServernameMiss"))
						.append(ERROR_MESSAGES_DELIMITER);
			if (StringUtils.isBlank(port))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.PortNoMiss"))
						.append(ERROR_MESSAGES_DELIMITER);
			else if (!StringUtils.isNumeric(port))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.Acknowledged.Port.Integer"))
						.append(ERROR_MESSAGES_DELIMITER);
			if (StringUtils.isBlank(username))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.UsernameMiss"))
						.append(ERROR_MESSAGES_DELIMITER);
			// The password uses isEmpty rather than isBlank, so a password made only of spaces
			// passes validation while the other values would not.
			if (StringUtils.isEmpty(password))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.PasswordMiss"))
						.append(ERROR_MESSAGES_DELIMITER);
			if (StringUtils.isBlank(alertObjectID))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.AlertObjectID.missing"))
						.append(ERROR_MESSAGES_DELIMITER);
			else if (!StringUtils.isNumeric(alertObjectID))
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.Acknowledged.ID.Integer"))
						.append(ERROR_MESSAGES_DELIMITER);

			if (StringUtils.isNotBlank(stringBuilderEmptyValueError))
				throw new ProcessStudioException(
						CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));

			// Acknowledging the alerts
			String input = null;
			String line = "";
			StringBuilder res = new StringBuilder("");
			StringBuilder message = new StringBuilder("");

			// The port and the alert ID passed isNumeric above, so they are digit-only strings and
			// parse without error. For example, "8443" becomes 8443.0 and then the int 8443.
			double portDouble = Double.parseDouble(port);
			int portNumber = (int) portDouble;

			String strAlertObjId = alertObjectID;
			double alertObjectIdDouble = Double.parseDouble(strAlertObjId);
			int alertobjectid = (int) alertObjectIdDouble;

			ClientConfig clientConfig = Trustcertificates.configClientObj();
			Client client = Client.create(clientConfig);
			// The query returns the alert only if it is active and its Acknowledged column is
			// null. An unknown or already acknowledged ID therefore yields an empty results array.
			WebResource webResource = client
					.resource("https://" + servername + ":" + portNumber + "/SolarWinds/InformationService/v3/Json/Query?query=SELECT+AlertObjectID+FROM+Orion.AlertActive+WHERE+AlertObjectID+=+"
							+ alertobjectid + "+AND+Acknowledged+IS+NULL");
			webResource.setProperty("Content-Type", "application/json;charset=UTF-8");
			ClientResponse response = webResource.accept("application/json").type("application/json")
					.header("Authorization", new Authenticator(username, password).getEncodedCredentials())
					.get(ClientResponse.class);

			// A 403 is reported with the credentials message. Any other non-200 status throws with
			// the response body as the exception text.
			if (response.getStatus() == 403) {
				response.close();
				throw new ProcessStudioException(
						BaseMessages.getString(PKG, "Solarwinds.AcknowledgeAlerts.Invalid.Username.Password"));
			} else if (response.getStatus() != 403 && response.getStatus() != 200) {
				InputStream responseStream = response.getEntityInputStream();
				BufferedReader errorReader = new BufferedReader(new InputStreamReader(responseStream));
				while ((line = errorReader.readLine()) != null) {
					message = message.append(line);
				}
				errorReader.close();
				throw new ProcessStudioException(message.toString());
			}

			InputStream responseStream = response.getEntityInputStream();
			BufferedReader resultReader = new BufferedReader(new InputStreamReader(responseStream));
			while ((line = resultReader.readLine()) != null) {
				res = res.append(line);
			}
			resultReader.close();

			// Validations through Json response
			Gson gson = new Gson();
			JsonElement element = gson.fromJson(res.toString(), JsonElement.class);
			JsonObject jsonObject = element.getAsJsonObject();
			// The JSON text of the results array is stripped of brackets. {"results":[]} becomes
			// an empty string and is rejected as an invalid alert ID. A match such as
			// [{"AlertObjectID":12}] leaves non-blank text and continues to the acknowledge call.
			String strResult = jsonObject.get("results").toString().replace("[", "").replace("]", "");

			if (StringUtils.isBlank(strResult))
				throw new ProcessStudioException(
						BaseMessages.getString(PKG, "Solarwinds.InvalidAlertobjectid"));
			if (StringUtils.isNotBlank(strResult)) {
				client = Client.create(clientConfig);
				// A new client is created from the same configuration for the POST. Its body is an
				// array holding a one-element ID array and the note. For example, ID 12 and note
				// "done" give [[12],"done"], and a null note is sent as the string "null".
				webResource = client.resource("https://" + servername + ":" + portNumber
						+ "/SolarWinds/InformationService/v3/Json/Invoke/Orion.AlertActive/Acknowledge");
				webResource.setProperty("Content-Type", "application/json;charset=UTF-8");
				// the note is written as an escaped JSON string
				input = "[[" + alertObjectID + "]," + gson.toJson(String.valueOf(acknowledgeNote)) + "]";

				response = webResource.accept("application/json").type("application/json")
						.header("Authorization", new Authenticator(username, password).getEncodedCredentials())
						.post(ClientResponse.class, input);

				// A failed POST is handled like the GET, but a 403 uses a different message key.
				// The result is written and the row emitted only when the status is 200.
				if (response.getStatus() != 200) {
					if (response.getStatus() == 403) {
						response.close();
						throw new ProcessStudioException(
								BaseMessages.getString(PKG, "Solarwinds.Invalid.Username.Password"));
					}
					responseStream = response.getEntityInputStream();
					BufferedReader postErrorReader = new BufferedReader(new InputStreamReader(responseStream));
					while ((line = postErrorReader.readLine()) != null) {
						message.append(line);
					}
					postErrorReader.close();
					throw new ProcessStudioException(message.toString());
				}
				response.close();
				// The result text is the alert ID, a space and the localized success message, for
				// example "12 " followed by that message.
				newRow[data.inputRowMeta.size()] = alertObjectID + " "
						+ BaseMessages.getString(PKG, "Solarwinds.AcknowledgedSuccessfully");
				putRow(data.outputRowMeta, newRow);
			}
		} catch (NumberFormatException nfe) {
			// Any exception, including the ProcessStudioException thrown for validation or HTTP
			// failures, is handed with the original input row to CommonUtility.errorHandling, and
			// no output row is put for it.
			String er = nfe.getLocalizedMessage();
			CommonUtility.errorHandling(er, inputRow, this);
		} catch (NullPointerException e) {
			// redirecting to Error Port with error message on failure
			CommonUtility.errorHandling(e.getMessage(), inputRow, this);
		} catch (Exception e) {
			// redirecting to Error Port with error message on failure
			CommonUtility.errorHandling(e.getMessage(), inputRow, this);
		}
		// true is returned after both success and handled errors, so the workflow keeps calling
		// processRow for the next row.
		return true;
	}

	/**
	 * Adds one string field, named by meta.getResult(), at the position just after all input
	 * fields. The list parameter is not read here.
	 */
	private void createFields(AcknowledgeAlertsMeta meta, AcknowledgeAlertsData data,
			List<SolarwindsFormFields> list) {

		ValueMetaInterface metaInt = new ValueMetaString();
		int index;
		index = data.inputRowMeta.size();

		metaInt.setName(meta.getResult());
		data.outputRowMeta.addValueMeta(index, metaInt);

	}
}
