/*
 * Runs the node query once for each incoming row. For each row it resolves server, port, user and
 * password, validates them, and sends one HTTPS GET to the SolarWinds JSON query endpoint
 * selecting the configured fields from Orion.Nodes. It then emits one output row per result,
 * holding a copy of the input values followed by that result's field values as strings. The output
 * layout is built on the first row only. Any exception for a row is passed with that row to
 * CommonUtility.errorHandling, and processing continues with the next row.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.getNodes;

import com.ixbenex.ps.core.exception.ProcessStudioException;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GetNodesStep extends BaseStep implements StepInterface {

	/**
	 * Both are reassigned from the arguments on each processRow call.
	 */
	private GetNodesMeta meta;
	private GetNodesData data;
	private static Class<?> PKG = GetNodesMeta.class;

	public GetNodesStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta,
			Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return super.init(smi, sdi);
	}

	/**
	 * Resolved connection values for the current row, overwritten on each call.
	 */
	String servername = null;
	String username = null;
	String password = null;
	String port = null;
	/**
	 * Separates the collected validation messages before they are formatted into one exception
	 * message.
	 */
	private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		meta = (GetNodesMeta) smi;
		data = (GetNodesData) sdi;
		// Null means there is no more input, which ends the step.
		Object[] r = getRow();

		try {
			if (r == null) {

				// Signals later steps that no more rows follow; returning false stops further
				// calls.
				setOutputDone();
				return false;
			} // end if row null

			// The output layout is the input layout plus one String column per configured field,
			// built once and reused for later rows.
			if (first) {
				first = false;
				data.inputRowMeta = getInputRowMeta();
				data.outputRowMeta = data.inputRowMeta.clone();
				createFields(meta, data, meta.getFields());
			} // end if first

			// Each setting is resolved the same way. A variable expression is substituted;
			// otherwise, if an incoming field has that exact name, the current row's value is
			// used; failing that, the text itself is used. A server setting of 'host' with an
			// input field named host takes each row's host value.
			if (StringUtil.isVariable(meta.getServer())) {

				servername = environmentSubstitute(meta.getServer());

			} else {
				if (null != data.inputRowMeta) {

					data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getServer());
					if (data.valueFieldIndex >= 0) {
						data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
						servername = data.valueMeta.getString(r[data.valueFieldIndex]);
					} else {
						servername = meta.getServer();
					}
				} else {

					servername = meta.getServer();
				}

			}

			if (StringUtil.isVariable(meta.getUser())) {
				username = environmentSubstitute(meta.getUser());

			} else {
				if (null != data.inputRowMeta) {

					data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getUser());
					if (data.valueFieldIndex >= 0) {
						data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
						username = data.valueMeta.getString(r[data.valueFieldIndex]);
					} else {

						username = meta.getUser();
					}
				} else {

					username = meta.getUser();
				}

			}

			if (StringUtil.isVariable(meta.getPassword())) {
				password = environmentSubstitute(meta.getPassword());

			} else {
				if (null != data.inputRowMeta) {

					data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getPassword());
					if (data.valueFieldIndex >= 0) {
						data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
						password = data.valueMeta.getString(r[data.valueFieldIndex]);
					} else {

						password = meta.getPassword();
					}
				} else {

					password = meta.getPassword();
				}
			}

			if (StringUtil.isVariable(meta.getPortno())) {
				port = environmentSubstitute(meta.getPortno());

			} else {
				if (null != data.inputRowMeta) {

					data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getPortno());
					if (data.valueFieldIndex >= 0) {
						data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
						port = data.valueMeta.getString(r[data.valueFieldIndex]);
					} else {

						port = meta.getPortno();
					}
				} else {

					port = meta.getPortno();
				}

			}
			// Messages are collected first so one exception reports every problem found for the
			// row.
			StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
			if (StringUtils.isBlank(servername)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.ServernameMiss", new String[0]))
						.append(ERROR_MESSAGES_DELIMITER);
			} // end if server blank
			if (StringUtils.isBlank(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortNoMiss", new String[0]))
						.append(ERROR_MESSAGES_DELIMITER);
			} // end if port blank
			else {
				// isNumeric accepts digits only, so '8443' passes while '-1', '8443.0' or ' 8443'
				// are rejected.
				if (!StringUtils.isNumeric(port)) {
					stringBuilderEmptyValueError = stringBuilderEmptyValueError
							.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.PortmustbeInteger", new String[0]))
							.append(ERROR_MESSAGES_DELIMITER);

				}

			}

			if (StringUtils.isBlank(username)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.UsernameMiss", new String[0]))
						.append(ERROR_MESSAGES_DELIMITER);
			} // end if username blank
			if (StringUtils.isEmpty(password)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.PasswordMiss", new String[0]))
						.append(ERROR_MESSAGES_DELIMITER);
			}

			List<SolarwindsFormFields> fieldArray = meta.getFields();
			// An empty field list is rejected here, which also keeps the query builder below from
			// trimming an empty string.
			if (fieldArray.size() == 0) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError
						.append(BaseMessages.getString(PKG, "Solarwinds.GetNodes.Fieldsareblank", new String[0]))
						.append(ERROR_MESSAGES_DELIMITER);
			}

			// Thrown into the catch at the end of this method, which hands the formatted message
			// and the row to the error handler.
			if (StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
				throw new ProcessStudioException(
						CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
			}

			// The port is digits only by now, so '8443' parses to 8443.0 and is cast back to 8443.
			double d = Double.parseDouble(port);
			int ports = (int) d;
			ClientConfig clientConfig = Trustcertificates.configClientObj();
			int fieldArrayLength = fieldArray.size(); // Getting the array length
			String ele = null;
			String result = "";
			// Builds the SELECT list with '+' standing for spaces in the URL. Fields NodeID and
			// Caption give '+NodeID+,+Caption+,'; dropping the trailing comma yields
			// SELECT+NodeID+,+Caption+FROM+Orion.Nodes.
			for (int i = 0; i < fieldArrayLength; i++) {
				ele = fieldArray.get(i).getFieldName();
				result = result + "+" + ele + "+,";
			}
			String query = result.substring(0, result.length() - 1);

			Client client = Client.create(clientConfig);

			// Collects the response body
			StringBuilder res = new StringBuilder("");
			ClientResponse response = null;
			try {
			WebResource webResource = client.resource("https://" + servername + ":" + ports
					+ "/SolarWinds/InformationService/v3/Json/Query?query=SELECT" + query + "FROM+Orion.Nodes");
			webResource.setProperty("Content-Type", "application/json");
			// The user and password go in the Authorization header in the form Authenticator
			// encodes.
			response = webResource.type("application/json").header("Authorization", new Authenticator(
					username, password).getEncodedCredentials()).get(ClientResponse.class);

			// A 403 is reported as a bad user name or password; any other non-200 status throws
			// with the response body as the message.
			if (response.getStatus() != 200) {
				if (response.getStatus() == 403) {
					throw new ProcessStudioException(
							BaseMessages.getString(PKG, "Solarwinds.GetNodes.Invalid.Username.Password", new String[0]));
				} else {

					InputStream is = response.getEntityInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line = "";
					StringBuilder message = new StringBuilder("");
					while ((line = br.readLine()) != null) {
						message = message.append(line);
					} ////// end while
					throw new ProcessStudioException(message.toString());
				}
			} /// check responce code
			InputStream is = response.getEntityInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = br.readLine()) != null) {
				res = res.append(line);
			} //// end while
			} finally {
				// Runs whether the call succeeds or throws, so each row's response and client are
				// released.
				if (response != null) {
					response.close();
				}
				client.destroy();
			}
			// The body must be a JSON object with a results array of objects. Each object becomes
			// one output row, so an input row with no matching nodes emits nothing.
			Gson gson = new Gson();
			JsonElement element = gson.fromJson(res.toString(), JsonElement.class);
			JsonObject jsonObject = element.getAsJsonObject();
			String str = jsonObject.get("results").toString();
			JSONArray jsonarray = new JSONArray(str);
			int count = jsonarray.length();
			int newSize1 = data.outputRowMeta.size();

			for (int i = 0; i < count; i++) {

				Object newRow1[] = new Object[newSize1];

				JSONObject jsonobject = jsonarray.getJSONObject(i);

				// copy the input row
				if (null != data.inputRowMeta) {
					// Input values fill the first positions, cloned through their value meta
					// rather than shared with the input row.
					for (int k = 0; k < data.inputRowMeta.size(); k++) {
						data.valueMeta = data.inputRowMeta.getValueMeta(k);
						newRow1[k] = data.valueMeta.cloneValueData(r[k]);
					}
				}

				if (jsonobject != null) {
					for (int k = 0; k < fieldArray.size(); k++) { // add set the new data
						// org.json's get throws when a requested key is absent, which ends this
						// row through the catch below; rows already put for earlier results stay
						// sent.
						Object ob = jsonobject.get(fieldArray.get(k).getFieldName().toString());
						// Integer, String, Boolean and Double values are stored as strings to
						// match the String columns; any other type, such as a JSON null or a Long,
						// leaves the slot null.
						if (ob instanceof Integer) {
							newRow1[data.inputRowMeta.size() + k] = String.valueOf(ob);
						}

						else if (ob instanceof String) {

							newRow1[data.inputRowMeta.size() + k] = jsonobject
									.getString(fieldArray.get(k).getFieldName().toString());
						} // handling for string value

						else if (ob instanceof Boolean) {

							newRow1[data.inputRowMeta.size() + k] = String.valueOf(ob);
						} // handling for boolean value
						else if (ob instanceof Double) {

							newRow1[data.inputRowMeta.size() + k] = String.valueOf(ob);

						} // handling for double value
					} // end for loop for new data
				} // end if jsonobject not null
				putRow(data.outputRowMeta, newRow1);
			}

		} catch (NumberFormatException nfe) {
			// Any exception, whether from parsing, a null value or the request, goes with the
			// input row to the shared error handler, and the method still returns true so the next
			// row is read.
			String er = nfe.getLocalizedMessage();
			CommonUtility.errorHandling(er, r, this);
		} // end catch
		catch (NullPointerException e) {
			CommonUtility.errorHandling(e.getMessage(), r, this);

		} catch (Exception e) {
			CommonUtility.errorHandling(e.getMessage(), r, this);
		} // End catch
		return true;
	} // end process Row

	/**
	 * Inserts one String value meta per configured field after the input columns, in list order,
	 * matching the positions processRow writes each field's value to.
	 */
	private void createFields(GetNodesMeta meta, GetNodesData data, List<SolarwindsFormFields> list) {
		for (int i = 0; i < list.size(); i++) {
			ValueMetaInterface metaInt = new ValueMetaString();
			int index = data.inputRowMeta.size() + i;
			metaInt.setName(list.get(i).getFieldName());
			data.outputRowMeta.addValueMeta(index, metaInt);
		}
	}

}
