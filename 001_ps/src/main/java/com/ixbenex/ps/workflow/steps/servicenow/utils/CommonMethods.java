package com.ixbenex.ps.workflow.steps.servicenow.utils;

import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.EnterSelectionDialog;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CheckValidations.ServiceNowConnectionDetails;
import com.ixbenex.util.AEHttpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared helpers for the ServiceNow steps and dialogs. Dialog-facing methods report failures in
 * an ErrorDialog and return null or false; step-facing methods wrap every failure in a
 * ProcessStudioException that carries only the localized message.
 */
public class CommonMethods {

	public static final Class<?>		PKG_BASE					= ServiceNowBaseMessages.class;
	public static final String			ERROR_MESSAGES_DELIMITER	= "<NEW_LINE>";

	/** Table list (sys_db_object) and column list (sys_dictionary) of the instance. */
	private static final String			TABLES_API					= "/api/now/table/sys_db_object?sysparm_fields=name";
	private static final String			COLUMNS_API					= "/api/now/table/sys_dictionary?sysparm_fields=element&sysparm_query=elementISNOTEMPTY^name=";
	private static final String			CONTENT_TYPE_APPJSON		= "application/json";
	private static final String			RESULT						= "result";
	private static final String			ERROR						= "error";

	private static final Logger			LOGGER						= LoggerFactory.getLogger(CommonMethods.class);

	/**
	 * Drops everything from the last delimiter onward, then turns the rest of the delimiters into
	 * Const.CR. Example: "a<NEW_LINE>b<NEW_LINE>" becomes "a" + CR + "b".
	 */
	public static String getFormattedErrorMessages(String errorMessages) {
		int intIndexLastDelimiter = errorMessages.lastIndexOf(ERROR_MESSAGES_DELIMITER);
		if (intIndexLastDelimiter != -1)
			errorMessages = errorMessages.substring(0, intIndexLastDelimiter).replaceAll(ERROR_MESSAGES_DELIMITER, Const.CR);
		return errorMessages;
	}

	/**
	 * Keeps a URL that is already a legal URI as it is; otherwise rebuilds it through the
	 * multi-argument URI constructor, which quotes what is not legal, such as spaces and the ^
	 * joining query conditions. The fragment is dropped.
	 */
	public static URI getSnowURI(String snowURL) throws MalformedURLException, URISyntaxException {
		URL url = new URL(snowURL);
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
		}
	}

	/**
	 * JSON calls send and accept application/json; attachment calls (file download, multipart
	 * upload) set no Content-Type, so that the multipart boundary of the entity is kept.
	 */
	public static void setHeaders(HttpRequestBase httpRequest, String authorizationValue, boolean attachment) {
		httpRequest.addHeader(HttpHeaders.AUTHORIZATION, authorizationValue);
		if (attachment) {
			httpRequest.addHeader(HttpHeaders.ACCEPT, "*/*");
		} else {
			httpRequest.addHeader(HttpHeaders.ACCEPT, CONTENT_TYPE_APPJSON);
			httpRequest.addHeader(HttpHeaders.CONTENT_TYPE, CONTENT_TYPE_APPJSON);
		}
	}

	/** The content type header of a reply as text, or "" when it has no body or no content type. */
	public static String getContentType(CloseableHttpResponse httpResponse) {
		HttpEntity entity = httpResponse.getEntity();
		return entity != null && entity.getContentType() != null ? entity.getContentType().toString() : "";
	}

	/**
	 * Always throws: the status line, then error.message and error.detail of a JSON reply, or
	 * the body of any other reply.
	 */
	public static void throwHTTPResponseError(CloseableHttpResponse httpResponse) throws IOException, ProcessStudioException {
		StringBuilder errorMessages = new StringBuilder(httpResponse.getStatusLine().toString()).append(ERROR_MESSAGES_DELIMITER);
		HttpEntity entity = httpResponse.getEntity();
		String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
		if (entity != null && entity.getContentType() != null && entity.getContentType().getValue().contains(CONTENT_TYPE_APPJSON)) {
			JsonNode error = new ObjectMapper().readTree(body).path(ERROR);
			for (String name : new String[] { "message", "detail" }) {
				if (StringUtils.isNotBlank(error.path(name).textValue()))
					errorMessages.append(error.path(name).textValue()).append(ERROR_MESSAGES_DELIMITER);
			}
		} else if (StringUtils.isNotBlank(body)) {
			errorMessages.append(body).append(ERROR_MESSAGES_DELIMITER);
		}
		throw new ProcessStudioException(getFormattedErrorMessages(errorMessages.toString()));
	}

	/**
	 * The request body of Insert and Update. In JSON mode the text of the field or variable named
	 * by jsonField; otherwise an object of column: value, one per table row, the column being the
	 * static field name or else the value of the input field named by the variable field name.
	 * Problems are added to missingValueErrorMessages, each ending with the delimiter.
	 */
	public static String getJsonInputString(StringBuilder missingValueErrorMessages, boolean acceptFieldsAsJSON, String jsonField,
			List<ServiceNowFields> fields, RowMetaInterface rowMeta, Object[] row, VariableSpace variables) throws ProcessStudioException {
		if (acceptFieldsAsJSON) {
			return CheckValidations.getVariableOrFieldValue(jsonField, missingValueErrorMessages, variables,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.JSON"),
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Exception.Static.TableFields.JSON"), row, rowMeta);
		}
		if (fields.isEmpty()) {
			missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldNameAndFieldValue"))
					.append(ERROR_MESSAGES_DELIMITER);
		}
		ObjectNode json = new ObjectMapper().createObjectNode();
		for (int i = 0; i < fields.size(); i++) {
			ServiceNowFields field = fields.get(i);
			String fieldName = field.getStaticFieldName();
			if (StringUtils.isBlank(fieldName) && StringUtils.isNotBlank(field.getVariableFieldName()))
				fieldName = CommonUtil.substitute(variables, rowMeta, row, field.getVariableFieldName());
			if (StringUtils.isBlank(fieldName)) {
				missingValueErrorMessages.append(BaseMessages.getString(PKG_BASE,
						"ServiceNowBaseMessages.Missing.TableFields.VariableFieldNameOrStaticFieldName", i + 1)).append(ERROR_MESSAGES_DELIMITER);
				continue;
			}
			String value = CheckValidations.getFieldValueForStep(row, field.getFieldValue(), variables, rowMeta, missingValueErrorMessages,
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.TableFields.FieldValue", fieldName, i + 1));
			json.put(fieldName, value);
		}
		return json.toString();
	}

	/** The table names of the instance; the URL may still start with http://. */
	public static String[] getServiceNowForms(String serviceNowURL, String username, String password) throws ProcessStudioException {
		return getResultValues(serviceNowURL, username, password, TABLES_API, "name");
	}

	/** Shows the failure in an ErrorDialog itself; the callers show only the success box. */
	public static boolean isConnectionSuccessful(String serviceNowURL, String username, String password, WorkflowMeta workflowMeta,
			Shell shell, String stepname) throws ProcessStudioException {
		ServiceNowConnectionDetails details = CheckValidations.getServiceNowConnectionDetails(workflowMeta, shell, stepname, serviceNowURL,
				username, password);
		if (details == null)
			return false;
		try {
			getResultValues(details.serviceNowBaseUrl, details.serviceNowUsername, details.serviceNowPassword, TABLES_API + "&sysparm_limit=1",
					"name");
			return true;
		} catch (ProcessStudioException e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
			return false;
		}
	}

	/** Lets the user pick a table; null on cancel or failure. */
	public static String getServiceNowFormName(String serviceNowURL, String username, String password, WorkflowMeta workflowMeta, Shell shell,
			String stepname) {
		return selectValue(serviceNowURL, username, password, workflowMeta, shell, stepname, TABLES_API, "name",
				"ServiceNowBaseMessages.Explorer.Form");
	}

	/** Lets the user pick a column of the table formName; null on cancel or failure. */
	public static String getServiceNowFormFieldName(String serviceNowURL, String username, String password, WorkflowMeta workflowMeta,
			Shell shell, String stepname, String formName) {
		if (StringUtils.isBlank(formName)) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"),
					BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Missing.FormName"));
			return null;
		}
		return selectValue(serviceNowURL, username, password, workflowMeta, shell, stepname, COLUMNS_API + formName, "element",
				"ServiceNowBaseMessages.Explorer.Field");
	}

	/** The previous-step field names, sorted, for the combos of the field tables. */
	public static String[] getFieldNamesForTableFieldsCombo(Map<String, Integer> inputFields) {
		return inputFields.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toArray(String[]::new);
	}

	private static String selectValue(String serviceNowURL, String username, String password, WorkflowMeta workflowMeta, Shell shell,
			String stepname, String api, String name, String explorerKey) {
		try {
			ServiceNowConnectionDetails details = CheckValidations.getServiceNowConnectionDetails(workflowMeta, shell, stepname, serviceNowURL,
					username, password);
			if (details == null)
				return null;
			String[] values = getResultValues(details.serviceNowBaseUrl, details.serviceNowUsername, details.serviceNowPassword, api, name);
			Arrays.sort(values, String.CASE_INSENSITIVE_ORDER);
			return new EnterSelectionDialog(shell, values, BaseMessages.getString(PKG_BASE, explorerKey),
					BaseMessages.getString(PKG_BASE, explorerKey + "Select")).open();
		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
			return null;
		}
	}

	/** GETs {@code baseUrl + api} (http:// turned into https:// as the steps do) and returns the value of name in each result. */
	private static String[] getResultValues(String serviceNowURL, String username, String password, String api, String name)
			throws ProcessStudioException {
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		try {
			URI uri = getSnowURI(serviceNowURL.replace("http://", "https://") + api);
			HttpGet httpGet = new HttpGet(uri);
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			setHeaders(httpGet, new Authenticator(username, password).getEncodedCredentials(), false);
			httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			if (httpResponse.getStatusLine().getStatusCode() != 200 || entity == null || entity.getContentType() == null
					|| !entity.getContentType().getValue().contains(CONTENT_TYPE_APPJSON))
				throwHTTPResponseError(httpResponse);
			List<String> values = new ArrayList<>();
			new ObjectMapper().readTree(entity.getContent()).path(RESULT).forEach(result -> values.add(result.path(name).asText()));
			return values.toArray(new String[0]);
		} catch (Exception e) {
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			try {
				if (httpClient != null)
					httpClient.close();
				if (httpResponse != null)
					httpResponse.close();
			} catch (IOException e) {
				LOGGER.error(e.getLocalizedMessage());
			}
		}
	}
}
