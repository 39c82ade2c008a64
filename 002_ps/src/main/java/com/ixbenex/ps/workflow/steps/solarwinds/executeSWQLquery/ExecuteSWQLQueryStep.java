/*
 * For each input row, resolves the server, user, password, port and query. A variable is
 * substituted, a name matching an input field takes that field's value from the row, and anything
 * else is used as written. The values are then validated and an HTTPS GET is sent to the JSON
 * query endpoint with the URL-encoded query. Each object in the response's "results" array becomes
 * one output row: the input values, then one string column per JSON property. Every failure goes
 * to CommonUtility.errorHandling with the current row, and the response and client are released in
 * finally.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.executeSWQLquery;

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
import com.ixbenex.ps.workflow.steps.solarwinds.utils.Trustcertificates;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Execute SWQLQuery Step 
 * 
 *
 */
public class ExecuteSWQLQueryStep extends BaseStep implements
		StepInterface {
	
	/**
	 * This points at the meta class so the step and its dialog messages share one bundle.
	 */
	private static Class<?> PKG = ExecuteSWQLQueryMeta.class;

	public ExecuteSWQLQueryStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
		super(stepMeta, stepDataInterface, copyNr, workflowMeta, workflow);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return super.init(smi, sdi);
	}

	/**
	 * These are resolved again on every row, so they only ever hold the current row's values.
	 */
	String servername=null;
	String username=null;
	String password=null;
	String port=null;
	String SWQLQuery=null;
	/**
	 * Each validation message ends with this marker, and CommonUtility.getFormattedErrorMessages
	 * formats the joined text.
	 */
	private final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>"; 
	
	/**
	 * Returns false once input is exhausted, after setOutputDone. It returns true after a
	 * successful call, and otherwise returns whatever errorHandling returns.
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws ProcessStudioException {
		
		final ExecuteSWQLQueryMeta meta = (ExecuteSWQLQueryMeta) smi;
		final ExecuteSWQLQueryData data = (ExecuteSWQLQueryData) sdi;

		Object[] r = getRow(); // get the input row
		if (r == null) {
			setOutputDone();
			return false;
		}
		// On the first row only, the input layout is captured and cloned as the starting output
		// layout.
		if (first) { 
			first = false;
			data.inputRowMeta = getInputRowMeta();
			data.outputRowMeta = data.inputRowMeta.clone();
		}
		Client client = null;
		ClientResponse response = null;

		try {	
			
			// Resolution order is variable, then input field name, then literal. For example,
			// "${SRV}" is substituted, "host" takes the row's host field if that field exists, and
			// "srv01" with no such field is used as is.
			if (StringUtil.isVariable(meta.getServer())) {
				servername = environmentSubstitute(meta.getServer());			
			} else {
				if (null != data.inputRowMeta) {
					// valueFieldIndex and valueMeta are shared by all five lookups and keep only
					// the last one's result.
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

			// The password is used as loadXML left it; no decryption happens here.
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
						port= meta.getPortno();
					}
				} else {
					port = meta.getPortno();
				}
			}

			if (StringUtil.isVariable(meta.getSWQLQuery())) {
				SWQLQuery = environmentSubstitute(meta.getSWQLQuery());
			} else {
				if (null != data.inputRowMeta) {
					data.valueFieldIndex = data.inputRowMeta.indexOfValue(meta.getSWQLQuery());
					if (data.valueFieldIndex >= 0) {
						data.valueMeta = data.inputRowMeta.getValueMeta(data.valueFieldIndex);
						SWQLQuery = data.valueMeta.getString(r[data.valueFieldIndex]);
					} else {
						SWQLQuery = meta.getSWQLQuery();
					}
				} else {
					SWQLQuery = meta.getSWQLQuery();
				}
			}					
			// All problems are collected before throwing, so one exception reports every missing
			// or invalid value together.
			StringBuilder stringBuilderEmptyValueError = new StringBuilder("");
			if (StringUtils.isBlank(servername)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.ExecuteSWQLQuery.ServernameMiss", new String[] {})).append(ERROR_MESSAGES_DELIMITER);
			}
			// isNumeric accepts only digits, so "17778" passes while "17778.0" or "-1" fail here.
			if (StringUtils.isBlank(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
							"Solarwinds.ExecuteSWQLQuery.PortNoMiss", new String[] {})).append(ERROR_MESSAGES_DELIMITER);
			} else if (!StringUtils.isNumeric(port)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
				"Solarwinds.ExecuteSWQLQuery.PortmustbeInteger",	new String[] {})).append(ERROR_MESSAGES_DELIMITER);
			}
			if (StringUtils.isBlank(username)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.ExecuteSWQLQuery.UsernameMiss", new String[] {})).append(ERROR_MESSAGES_DELIMITER);
			}
			if (StringUtils.isEmpty(password)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.ExecuteSWQLQuery.PasswordMiss", new String[] {})).append(ERROR_MESSAGES_DELIMITER);
			}
			if (StringUtils.isBlank(SWQLQuery)) {
				stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(BaseMessages.getString(PKG,
						"Solarwinds.ExecuteSWQLQuery.SWQLMiss", new String[] {})).append(ERROR_MESSAGES_DELIMITER);
			} 
			if(StringUtils.isNotBlank(stringBuilderEmptyValueError)) {
				throw new ProcessStudioException(
						CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
			}
			// The port passed the digit check, so parsing it as a double and truncating gives the
			// same number, e.g. "17778" becomes 17778.0 and then 17778.
			double d = Double.parseDouble(port); 
			int ports = (int) d; 
			
			ClientConfig clientConfig=Trustcertificates.configClientObj();
			
			String query1 = SWQLQuery;
			client = Client.create(clientConfig);
		
			StringBuilder res = new StringBuilder("");
			
			// URLEncoder turns spaces into "+", so a query "SELECT X FROM T" is sent as
			// query=SELECT+X+FROM+T.
			WebResource webResource = client.resource("https://" + servername + ":" + ports
					+ "/SolarWinds/InformationService/v3/Json/Query?query=" + URLEncoder.encode(query1, "UTF-8"));
			webResource.setProperty("Content-Type", "application/json");
			response =  webResource
					.type("application/json").header("Authorization", new Authenticator(username, password).getEncodedCredentials())
					.get(ClientResponse.class);

			if(response.getStatus() != 200) {

				// A 403 is reported as invalid credentials without reading the body. Any other
				// non-200 reply is parsed as JSON, and its "Message" text, with double quotes
				// removed, becomes the exception. A body without that shape fails inside Gson or
				// with a null access and is caught below.
				if(response.getStatus() == 403) {
					throw new ProcessStudioException(BaseMessages.getString(PKG,
							"Solarwinds.ExecuteSWQLQuery.Invalid.Username.Password", new String[] {}));
				}
				InputStream is = response.getEntityInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = "";
				StringBuilder message = new StringBuilder("");
				while ((line = br.readLine()) != null) {
					message.append(line);
				}
				Gson gson = new Gson();
				JsonElement element = gson.fromJson(message.toString(), JsonElement.class);
				JsonObject jsonObject = element.getAsJsonObject();
				String str=jsonObject.get("Message").getAsString();
				str=str.replace("\"","");
				throw new ProcessStudioException(str);

			} else {
				// Lines are joined without separators before the text is parsed as JSON.
				InputStream is = response.getEntityInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = "";
				while ((line = br.readLine()) != null) {
					res = res.append(line);
				}
				Gson gson = new Gson();
				JsonElement element = gson.fromJson(res.toString(), JsonElement.class);
				JsonObject jsonObject = element.getAsJsonObject();
				// The reply must be an object with a "results" array, and each element becomes one
				// output row. An empty array emits nothing for this input row, yet true is still
				// returned.
				JsonArray resultArray = jsonObject.get("results").getAsJsonArray();
				for(int i =0;i<resultArray.size();i++) {
					JsonObject jsonHeaderObject=resultArray.get(i).getAsJsonObject();
					Set<Map.Entry<String, JsonElement>> entries = jsonHeaderObject.entrySet();
					int counter=0;
					int dataIndex=0;
					// With 3 input fields and a result object of 2 properties, the row has length
					// 5, and the property values go into slots 3 and 4.
					Object[] finalRowValueArray=new Object[data.inputRowMeta.size()+entries.size()];
					for(Map.Entry<String,JsonElement> entry : entries){				

							// Only the first result object defines the added columns, named by key
							// and typed as strings. Later objects are placed by position only, so
							// they line up only if their properties come in the same order.
							if (i == 0) {
								if (counter == 0) {
									// The output layout is cloned again from the input layout on
									// each input row's first result, so columns from earlier rows
									// do not pile up in it.
									data.outputRowMeta = data.inputRowMeta.clone();
									data.outputRowMetaInitialised = true;
								}

								String stringColumnName = entry.getKey();
								data.Outputlist.add(entry.getKey());
								ValueMetaInterface vm1 = new ValueMetaString();
								int index = data.inputRowMeta.size() + counter;
								counter++;
								vm1.setName(stringColumnName);

								data.outputRowMeta.addValueMeta(index, vm1);
							}

								// The leading slots take the input values through cloneValueData.
								if (null != data.inputRowMeta) {
									for (int k = 0; k < data.inputRowMeta.size(); k++) {
									data.valueMeta = data.inputRowMeta.getValueMeta(k);
									finalRowValueArray[k] = data.valueMeta.cloneValueData(r[k]);
								}
							}
								// Arrays and objects are kept as Gson objects, and JSON null
								// becomes null. Primitives become text, e.g. 42 becomes "42" and
								// true becomes "true".
								JsonElement columnValue=entry.getValue();
								if(columnValue.isJsonArray()) {
									finalRowValueArray[data.inputRowMeta.size()+dataIndex]= columnValue.getAsJsonArray();
								}else if(columnValue.isJsonNull()) {
									finalRowValueArray[data.inputRowMeta.size()+dataIndex]= null;
								}else if(columnValue.isJsonObject()) {
									finalRowValueArray[data.inputRowMeta.size()+dataIndex]=columnValue.getAsJsonObject();
								}else if(columnValue.isJsonPrimitive()) {
									finalRowValueArray[data.inputRowMeta.size()+dataIndex]=columnValue.getAsString();
								}
						    dataIndex++;
						}
						// One row is emitted per result object, all sharing the layout built from
						// the first object.
						putRow(data.outputRowMeta, finalRowValueArray);
					}
				return true;
			}	
		} catch (NumberFormatException nfe) {
			String er = nfe.getLocalizedMessage();
			return CommonUtility.errorHandling(er,r,this);
		}
		catch (NullPointerException e) {
			return CommonUtility.errorHandling(e.getMessage(),r,this);
		}
		catch (Exception e) {
			return CommonUtility.errorHandling(e.getMessage(),r,this);
		}
		finally {
			// Runs on every path, closing the response before the client is destroyed.
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
	}

}
