/*
 * Helpers for VMware workflow steps that reach vCenter by two routes: REST calls that carry a
 * session id header, and SDK calls made through a logged-in ServiceInstance. Each REST method
 * follows the same order. It opens a session with getVMwareApiSessionId, sends the request with
 * setHeaders, and passes any non-200 or non-JSON reply to throwHTTPResponseError, which always
 * throws. Its finally block then closes the client and calls deleteVMwareApiSession. The dialog
 * helpers build sorted name lists and show them through getSelectedObjectName, reporting failures
 * in an ErrorDialog and returning null. fetchVirtualMachineDetails stores the resolved VM id in
 * the static VirtualMachineDetails holder, so it must run before isVMPowerOperationCompleted reads
 * that id, as getVirtualMachinePropertyName does.
 */
package com.ixbenex.ps.workflow.steps.vmware.utils;

import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.EnterSelectionDialog;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareConnection;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareInputGroupField;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.vmware.VMwareBaseMeta;
import com.ixbenex.ps.workflow.steps.vmware.models.VirtualMachineDetails;
import com.ixbenex.ps.workflow.steps.vmware.models.VirtualMachineList;
import com.ixbenex.ps.workflow.steps.vmware.utils.CheckValidations.VMwareConnectionDetails;
import com.ixbenex.util.AEHttpClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.widgets.Shell;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so the class is used as a namespace of constants and helpers and
 * keeps no per-call state of its own.
 */
public class CommonMethods {

	/**
	 * Passed to every BaseMessages lookup here, so all localized texts come from the bundle tied
	 * to the VMwareBaseMeta package.
	 */
	public static final Class<?>		PKG_BASE					= VMwareBaseMeta.class;
	public static final String			VIRTUALMACHINE				= "VirtualMachine";
	public static final String			VM							= "vm";
	/**
	 * Marker appended after each part of an HTTP error by throwHTTPResponseError and later turned
	 * into line breaks by getFormattedErrorMessages.
	 */
	public static final String			ERROR_MESSAGES_DELIMITER	= "<NEW_LINE>";

	/**
	 * REST path fragments appended after "server:port". The VM id is inserted directly after
	 * REST_VCENTER_VM, so a power call becomes REST_VCENTER_VM + id + "/power/start".
	 */
	public static final String			REST_VCENTER_VM				= "/rest/vcenter/vm/";
	public static final String			HARDWARE_CPU				= "/hardware/cpu";
	public static final String			HARDWARE_MEMORY				= "/hardware/memory";

	/**
	 * The only operation values that isVMPowerOperationCompleted maps to a URL. Any other value
	 * leaves the URL null and ends in an exception.
	 */
	public static final String			START						= "start";
	public static final String			STOP						= "stop";
	public static final String			SUSPEND						= "suspend";

	/**
	 * Snapshot create times are rendered with this pattern both for the selection list and for
	 * lookup by date. A date typed by hand therefore has to match its exact text: full weekday and
	 * month names, two-digit day, four-digit year, 12-hour time with seconds and an AM/PM marker.
	 */
	public static final String			DATE_TIME_FORMAT			= "EEEE, MMMM dd, yyyy h:mm:ss a";

	public static final String			RESOURCE_POOL				= "ResourcePool";
	public static final String			RESOURCES					= "Resources";
	
	public static final String 			HOSTSYSTEM					= "HostSystem";
	public static final String 			SPEC						= "spec";
	
	public static final String			HOT_ADD_ENABLED				= "hot_add_enabled";
	
	/**
	 * Joins server and port in every URL, and username and password in the Basic credential.
	 */
	public static final String			COLON						= ":";

	/**
	 * Every REST reply parsed here wraps its payload in a top-level member with this name.
	 */
	private static final String			VALUE						= "value";
	private static final String			CONTENT_TYPE_APPJSON		= "application/json";
	private static final String			ERROR						= "Error: ";
	private static final String			MESSAGES					= "messages";
	private static final String			DEFAULT_MESSAGE				= "default_message";
	private static final String			CONTENT_TYPE_TEXT_HTML		= "text/html";
	private static final String			CONTENT_TYPE_TEXT_XML		= "text/xml";
	private static final String			VMWARE_API_SESSION_ID		= "vmware-api-session-id";
	private static final String			SDK							= "/sdk";
	private static final String			REST_COM_VMWARE_CIS_SESSION	= "/rest/com/vmware/cis/session";
	private static final String			POWER_STOP					= "/power/stop";
	private static final String			POWER_START					= "/power/start";
	private static final String			POWER_SUSPEND				= "/power/suspend";
	private static final String			BASIC						= "Basic ";
	private static final String			NAME						= "name";
	/**
	 * Only lower-case hex matches, so an upper-case UUID is treated as a plain VM name and
	 * searched by name instead.
	 */
	private static final String			UUID_REGEX_PATTERN			= "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

	private static final Logger			LOGGER						= LoggerFactory.getLogger(CommonMethods.class);

	/**
	 * Cuts the text at the last delimiter and turns the remaining delimiters into Const.CR. For
	 * example "A<NEW_LINE>B<NEW_LINE>" becomes "A", CR, "B". Text after the last delimiter is
	 * dropped, so "A<NEW_LINE>B" gives just "A". A string with no delimiter comes back unchanged.
	 */
	public static String getFormattedErrorMessages(String errorMessages) {
		int intIndexLastDelimiter = errorMessages.lastIndexOf(ERROR_MESSAGES_DELIMITER);
		if (intIndexLastDelimiter != -1)
			errorMessages = errorMessages.substring(0, intIndexLastDelimiter).replaceAll(ERROR_MESSAGES_DELIMITER, Const.CR);
		return errorMessages;
	}

	public static String getVMwareApiSessionId(VMwareConnectionDetails vmwareConnectionValues) throws ProcessStudioException {
		String vmwareApiSessionId = null;
		CloseableHttpClient httpClient = null;
		try {
			String vmwareCredential = vmwareConnectionValues.vcenterUsername + COLON + vmwareConnectionValues.vcenterPassword;
			// Basic credentials are user:password in UTF-8, Base64-encoded. User "u" with password
			// "p" gives "u:p", and the header value "Basic dTpw".
			String authStringEncoded = BASIC + DatatypeConverter.printBase64Binary(vmwareCredential.getBytes(StandardCharsets.UTF_8));
			String getVMwareApiSessionIdURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_COM_VMWARE_CIS_SESSION;
			URI uri = getVMwareURI(getVMwareApiSessionIdURL);
			HttpPost postRequest = new HttpPost(uri);
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			postRequest.setHeader(HttpHeaders.AUTHORIZATION, authStringEncoded);
			CloseableHttpResponse httpResponse = httpClient.execute(postRequest);
			Header contentType = httpResponse.getEntity().getContentType();
			if (200 == httpResponse.getStatusLine().getStatusCode() && contentType.getValue().contains(CONTENT_TYPE_APPJSON)) {
				JSONObject jsonObject = fetchJSONObjectResponse(httpResponse);
				vmwareApiSessionId = jsonObject.get(VALUE).toString();
			} else {
				throwHTTPResponseError(httpResponse);
			}
		} catch (UnknownHostException | URISyntaxException | MalformedURLException uhe) {
			throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Invalid.BaseUrl"));
		} catch (Exception e) {
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			// Closing in finally runs on success and failure alike. A close error is only logged,
			// so it cannot replace the result or the exception already being thrown.
			try {
				if (httpClient != null)
					httpClient.close();
			} catch (IOException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}
		return vmwareApiSessionId;
	}

	// Ends a REST session opened by getVMwareApiSessionId. Failures are only logged.
	public static void deleteVMwareApiSession(VMwareConnectionDetails vmwareConnectionValues, String vmwareApiSessionId) {
		// The REST methods call this from finally even when opening the session failed. A null id
		// means there is nothing to end, and the early return also avoids touching connection
		// details that may be null.
		if (vmwareApiSessionId == null)
			return;
		CloseableHttpClient httpClient = null;
		try {
			URI uri = getVMwareURI(vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_COM_VMWARE_CIS_SESSION);
			HttpDelete deleteRequest = new HttpDelete(uri);
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			// The session to end is identified only by its id header, so no credentials are sent
			// again.
			setHeaders(deleteRequest, vmwareApiSessionId);
			CloseableHttpResponse deleteResponse = httpClient.execute(deleteRequest);
			deleteResponse.close();
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		} finally {
			try {
				if (httpClient != null)
					httpClient.close();
			} catch (IOException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Logs in through the SDK endpoint at server:port/sdk. The caller owns the returned instance
	 * and must log it out with getServerConnection().logout() once done.
	 */
	public static ServiceInstance getServiceInstanceObject(VMwareConnectionDetails vmwareConnectionValues) throws ProcessStudioException {
		ServiceInstance vmServiceInstance = null;
		try {
			URI vmwareServerURL = new URI(vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + SDK);
			vmServiceInstance = new ServiceInstance(vmwareServerURL.toURL(), vmwareConnectionValues.vcenterUsername, vmwareConnectionValues.vcenterPassword, false);
			return vmServiceInstance;
		} catch (IllegalArgumentException | URISyntaxException | MalformedURLException mue) {
			throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Invalid.BaseUrl"));
		} catch (Exception e) {
			// Failures while connecting reach this point wrapped. An unknown host is reported as
			// an invalid base URL. For a TLS handshake failure the message is taken three causes
			// deep, or from the deepest cause when the chain is shorter. Anything else uses the
			// cause's message if there is a cause.
			String errorMessage = null;
			if (e.getCause() instanceof UnknownHostException) {
				errorMessage = BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Invalid.BaseUrl");
			} else if (e.getCause() instanceof SSLHandshakeException) {
				Throwable sslCause = e.getCause();
				for (int i = 0; i < 2 && sslCause.getCause() != null; i++)
					sslCause = sslCause.getCause();
				errorMessage = sslCause.getLocalizedMessage();
			} else {
				errorMessage = getExceptionDescription(e);
			}
			throw new ProcessStudioException(errorMessage);
		}
	}
	
	/**
	 * Looks only one level down: it returns the direct cause's message when there is a cause, and
	 * otherwise the exception's own message.
	 */
	public static String getExceptionDescription(Exception e) {
		if (e.getCause() != null) {
			return e.getCause().getLocalizedMessage();
		}
		return e.getLocalizedMessage();
	}

	/**
	 * Returns the single VM (checkTemplate false) or template (checkTemplate true) whose name
	 * matches without regard to case. Fails when the name is not found and when more than one
	 * entity has that name. All failures are rewrapped as ProcessStudioException with the
	 * localized message. On success the ServiceInstance opened here is not logged out in this
	 * method. Callers log out through vmObject.getServerConnection().
	 */
	public static VirtualMachine getVMOrTemplateObject(VMwareConnectionDetails vmwareConnectionValues, String virtualMachineName, boolean checkTemplate) throws ProcessStudioException {
		VirtualMachine vmObject = null;
		ServiceInstance serviceInstanceObject = null;
		try {
			serviceInstanceObject = getServiceInstanceObject(vmwareConnectionValues);
			Folder rootFolder = serviceInstanceObject.getRootFolder();
			// A UUID-shaped name is looked up directly instead of by name
			if (virtualMachineName.matches(UUID_REGEX_PATTERN) && virtualMachineName.length() == 36) {
				SearchIndex searchInd = serviceInstanceObject.getSearchIndex();
				vmObject = (VirtualMachine) searchInd.findByUuid(null, virtualMachineName, true);
			} else {
				ManagedEntity[] vmTemplateManagedEntities = new InventoryNavigator(rootFolder).searchManagedEntities(VIRTUALMACHINE);
				// A null entity array is reported as a list failure. An empty array yields no
				// match and ends in the not-exist error below.
				if (vmTemplateManagedEntities == null) {
					if (checkTemplate)
						throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.TemplateList"));
					throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.VMList"));
				}
				// The map is keyed by entity, so VMs that share a name stay as separate entries,
				// and duplicates remain visible to the size check below.
				Map<ManagedEntity, String> vmTemplateMap = new HashMap<>();
				for (ManagedEntity managedEntity : vmTemplateManagedEntities) {
					VirtualMachine vmTemplate = (VirtualMachine) managedEntity;
					VirtualMachineConfigInfo vmTemplateConfig = vmTemplate.getConfig();
					// An entity is kept only when its template flag equals checkTemplate, so VMs
					// and templates never appear in each other's results.
					if (!vmTemplateConfig.isTemplate() && !checkTemplate) {
						vmTemplateMap.put(managedEntity, managedEntity.getName());
					}
					if (vmTemplateConfig.isTemplate() && checkTemplate) {
						vmTemplateMap.put(managedEntity, managedEntity.getName());
					}
				}
				// Names are compared without regard to case, so "Web" and "web" both match "WEB"
				// and trigger the multiple-name error.
				List<ManagedEntity> vmTemplateME = vmTemplateMap.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(virtualMachineName)).map(Map.Entry::getKey).collect(Collectors.toList());
				if (!vmTemplateME.isEmpty()) {
					if (vmTemplateME.size() > 1) {
						if (checkTemplate)
							throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Multiple.TemplateName", new String[] { virtualMachineName }));
						throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Multiple.VirtualMachineName", new String[] { virtualMachineName }));
					}
					vmObject = (VirtualMachine) vmTemplateME.get(0);
				}
			}
			if (vmObject == null) {
				if (checkTemplate)
					throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.NotExist.TemplateName", new String[] { virtualMachineName }));
				throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.NotExist.VirtualMachineName", new String[] { virtualMachineName }));
			}
			return vmObject;
		} catch (Exception e) {
			if (serviceInstanceObject != null)
				serviceInstanceObject.getServerConnection().logout();
			throw new ProcessStudioException(e.getLocalizedMessage());
		}
	}

	/**
	 * Flattens the snapshot tree and finds one snapshot either by its create time rendered with
	 * DATE_TIME_FORMAT or by its exact, case-sensitive name. snapshotInfo must not be null. The
	 * returned VirtualMachineSnapshot is bound to vmObject's server connection, so that connection
	 * has to stay logged in while the snapshot is used.
	 */
	public static VirtualMachineSnapshot getVMSnapshotMOR(VirtualMachine vmObject, VirtualMachineSnapshotInfo snapshotInfo, String snapCreatedDateOrName, String virtualMachineName, boolean isSnapCreatedDate)
			throws ProcessStudioException {
		VirtualMachineSnapshotTree[] snapshotTree = snapshotInfo.getRootSnapshotList();
		Map<VirtualMachineSnapshotTree, String> snapshotTreeObject = new HashMap<>();
		for (int i = 0; i < snapshotTree.length; i++) {
			fetchChildSnapshots(snapshotTree, i, snapshotTreeObject);
		}
		ManagedObjectReference moReference = null;
		if (isSnapCreatedDate) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
			// SimpleDateFormat built from a pattern alone uses the JVM default locale, so weekday
			// and month names must be typed in that language. findAny returns one of several
			// snapshots whose times render to the same second, with no check for duplicates.
			moReference = snapshotTreeObject.entrySet().stream().filter(e -> dateFormat.format(e.getKey().getCreateTime().getTime()).equals(snapCreatedDateOrName)).map(e -> e.getKey().getSnapshot()).findAny()
					.orElse(null);

		} else {
			List<VirtualMachineSnapshotTree> snapshotCreatedDatesOrNames = snapshotTreeObject.entrySet().stream().filter(e -> e.getValue().equals(snapCreatedDateOrName)).map(Map.Entry::getKey)
					.collect(Collectors.toList());
			if (!snapshotCreatedDatesOrNames.isEmpty()) {
				// Two snapshots with the same name anywhere in the tree are rejected, even under
				// different parents, because the tree has already been flattened.
				if (snapshotCreatedDatesOrNames.size() > 1)
					throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Multiple.SnapshotName", new String[] { snapCreatedDateOrName }));
				moReference = snapshotCreatedDatesOrNames.get(0).getSnapshot();
			}
		}
		if (moReference == null) {
			if (isSnapCreatedDate)
				throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.NotExist.SnapshotCreatedDate", new String[] { snapCreatedDateOrName, virtualMachineName }));
			throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.NotExist.SnapshotName", new String[] { snapCreatedDateOrName, virtualMachineName }));
		}
		return new VirtualMachineSnapshot(vmObject.getServerConnection(), moReference);
	}

	/**
	 * Dialog helper that resolves the connection and VM name, then offers the VM's snapshot dates
	 * (isSnapDate) or names for selection. vmName is passed in empty and read afterwards as the
	 * name to look up. It returns the chosen entry, or null after any error, which is shown in an
	 * ErrorDialog instead of being thrown.
	 */
	public static String getSnapshotCreatedDateOrName(VMwareConnection vmwareConnection, String virtualMachineName, WorkflowMeta workflowMeta, Shell shell, String stepName, boolean isSnapDate, String titleLabel,
			String selectLabel) {
		VirtualMachine vmObject = null;
		try {
			StringBuilder vmName = new StringBuilder("");
			VMwareConnectionDetails vmwareConnectionValues = CheckValidations.getVMwareConnectionDetails(vmwareConnection.getvCenterServer(), vmwareConnection.getvCenterPort(),
					vmwareConnection.getvCenterUsername(), vmwareConnection.getvCenterPassword(), workflowMeta, stepName, virtualMachineName, true, vmName);
			// A null connection result or a blank resolved name skips everything and returns null
			// without any dialog.
			if (vmwareConnectionValues != null && StringUtils.isNotBlank(vmName.toString())) {
				vmObject = CommonMethods.getVMOrTemplateObject(vmwareConnectionValues, vmName.toString(), false);
				VirtualMachineSnapshotInfo snapshotInfo = vmObject.getSnapshot();
				if (snapshotInfo != null) {
					VirtualMachineSnapshotTree[] snapshotTree = snapshotInfo.getRootSnapshotList();
					Map<VirtualMachineSnapshotTree, String> snapshotTreeObject = new HashMap<>();
					List<String> snapshotCreatedDatesOrNames = new ArrayList<>();
					SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
					for (int i = 0; i < snapshotTree.length; i++) {
						fetchChildSnapshots(snapshotTree, i, snapshotTreeObject);
					}
					if (isSnapDate) {
						// The list is built from every tree node, so repeated names or identical
						// rendered times show up more than once.
						snapshotCreatedDatesOrNames = snapshotTreeObject.entrySet().stream().map(e -> dateFormat.format(e.getKey().getCreateTime().getTime())).collect(Collectors.toList());
					} else {
						snapshotCreatedDatesOrNames = snapshotTreeObject.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
					}
					// This is a plain text sort, so dates are ordered alphabetically by weekday
					// name rather than in time order.
					Collections.sort(snapshotCreatedDatesOrNames, String.CASE_INSENSITIVE_ORDER);
					return getSelectedObjectName(snapshotCreatedDatesOrNames.toArray(new String[snapshotCreatedDatesOrNames.size()]), shell,
							BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Snapshot"), titleLabel, selectLabel);
				}
				// Reached only when the VM has no snapshots at all. The message is shown by the
				// catch below.
				throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Snapshot"));
			}
		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		} finally {
			// Logs out the session opened inside getVMOrTemplateObject. Because it sits in
			// finally, it also runs after the return above.
			if (vmObject != null)
				vmObject.getServerConnection().logout();
		}
		return null;
	}

	// Adds the snapshot at index i and its whole subtree to snapshotTreeObject
	private static void fetchChildSnapshots(VirtualMachineSnapshotTree[] snapashotTree, int i, Map<VirtualMachineSnapshotTree, String> snapshotTreeObject) {
		// Names are stored per node, so equal names under different parents remain separate
		// entries.
		VirtualMachineSnapshotTree node = snapashotTree[i];
		snapshotTreeObject.put(node, node.getName());
		VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
		if (childTree != null) {
			for (int j = 0; j < childTree.length; j++)
				fetchChildSnapshots(childTree, j, snapshotTreeObject);
		}
	}

	/**
	 * Powers on, stops or suspends the VM whose id was stored by fetchVirtualMachineDetails, so
	 * that call must come first for the same VM. It returns true on HTTP 200. Every other outcome
	 * throws, because throwHTTPResponseError always throws, so false is never actually returned.
	 * For example, STOP gives server:port + "/rest/vcenter/vm/" + id + "/power/stop".
	 */
	public static boolean isVMPowerOperationCompleted(VMwareConnectionDetails vmwareConnectionValues, String vmOperation) throws ProcessStudioException {
		boolean isVMPowerOperationDone = false;
		String vmPowerOperationURL = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		String vmwareApiSessionId = null;
		try {
			vmwareApiSessionId = getVMwareApiSessionId(vmwareConnectionValues);
			Object vmObject = VirtualMachineDetails.getVmObject();
			// A null vmOperation fails in the switch, and an unmatched value leaves the URL null
			// so getVMwareURI throws. Both surface as ProcessStudioException.
			switch (vmOperation) {
			case START:
				vmPowerOperationURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_VCENTER_VM + vmObject + POWER_START;
				break;
			case STOP:
				vmPowerOperationURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_VCENTER_VM + vmObject + POWER_STOP;
				break;
			case SUSPEND:
				vmPowerOperationURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_VCENTER_VM + vmObject + POWER_SUSPEND;
				break;
			}
			URI uri = getVMwareURI(vmPowerOperationURL);
			HttpPost postRequest = new HttpPost(uri);
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			setHeaders(postRequest, vmwareApiSessionId);
			httpResponse = httpClient.execute(postRequest);
			if (200 == httpResponse.getStatusLine().getStatusCode()) {
				isVMPowerOperationDone = true;
			} else {
				throwHTTPResponseError(httpResponse);
			}
		} catch (Exception e) {
			throw new ProcessStudioException(e.getLocalizedMessage());
		} finally {
			try {
				if (httpClient != null)
					httpClient.close();
				if (httpResponse != null)
					httpResponse.close();
			} catch (IOException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
			// The session is ended after the client is closed. deleteVMwareApiSession opens its
			// own client, so the order does not matter to it.
			deleteVMwareApiSession(vmwareConnectionValues, vmwareApiSessionId);
		}
		return isVMPowerOperationDone;
	}

	/**
	 * Resolves a VM name or UUID to its id and stores it in VirtualMachineDetails instead of
	 * returning it. A UUID is looked up through the SDK. A name is matched against the REST VM
	 * list without regard to case. No match gives the not-exist error and more than one gives the
	 * multiple-name error.
	 */
	public static void fetchVirtualMachineDetails(VMwareConnectionDetails vmwareConnectionValues, String virtualMachineName) throws ProcessStudioException {
		Object vmObject = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		String vmwareApiSessionId = null;
		try {
			if (virtualMachineName.matches(UUID_REGEX_PATTERN) && virtualMachineName.length() == 36) {
				// This path opens no REST session, so vmwareApiSessionId stays null and the delete
				// in finally returns at once.
				ServiceInstance serviceInstanceObject = getServiceInstanceObject(vmwareConnectionValues);
				try {
					ManagedEntity vmManagedEntity = serviceInstanceObject.getSearchIndex().findByUuid(null, virtualMachineName, true);
					if (vmManagedEntity != null) {
						// In the UUID path the id is the SDK managed object reference value. The
						// ServiceInstance opened for this lookup is logged out once it is done.
						vmObject = vmManagedEntity.getMOR().getVal();
					}
				} finally {
					// The SDK instance is logged out even when findByUuid throws.
					serviceInstanceObject.getServerConnection().logout();
				}
			} else {
				vmwareApiSessionId = getVMwareApiSessionId(vmwareConnectionValues);
				String fetchVMDetailsURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_VCENTER_VM;
				URI uri = getVMwareURI(fetchVMDetailsURL);
				HttpGet getRequest = new HttpGet(uri);
				httpClient = AEHttpClient.getHttpClient(uri.toString());
				setHeaders(getRequest, vmwareApiSessionId);
				httpResponse = httpClient.execute(getRequest);
				Header contentType = httpResponse.getEntity().getContentType();
				if (200 == httpResponse.getStatusLine().getStatusCode() && contentType.getValue().contains(CONTENT_TYPE_APPJSON)) {
					JSONObject jsonObject = fetchJSONObjectResponse(httpResponse);
					JSONArray vmList = (JSONArray) jsonObject.get(VALUE);
					// Keyed by VM id, so VMs that share a name are kept apart. Two VMs named "App"
					// and "app" both match "APP" and trigger the multiple-name error.
					Map<Object, String> vmMap = new HashMap<Object, String>();
					for (int i = 0; i < vmList.size(); i++) {
						JSONObject oneVM = (JSONObject) vmList.get(i);
						vmMap.put(oneVM.get(VM), oneVM.get(NAME).toString());
					}
					List<Object> vmObjects = vmMap.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(virtualMachineName)).map(Map.Entry::getKey).collect(Collectors.toList());
					if (!vmObjects.isEmpty()) {
						if (vmObjects.size() > 1) {
							throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.Multiple.VirtualMachineName", new String[] { virtualMachineName }));
						}
						vmObject = vmObjects.get(0);
					}
				} else {
					throwHTTPResponseError(httpResponse);
				}
			}
			if (vmObject == null)
				throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.NotExist.VirtualMachineName", new String[] { virtualMachineName }));
			// Reached only on success. On any earlier failure the holder keeps whatever value was
			// stored before.
			VirtualMachineDetails.setVmObject(vmObject);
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
			deleteVMwareApiSession(vmwareConnectionValues, vmwareApiSessionId);
		}
	}

	/**
	 * Picks devices whose runtime class name contains "VirtualDisk". A null device array is an
	 * error, while an empty array simply gives an empty list.
	 */
	public static List<VirtualDevice> getHardDiskListBySDK(VirtualMachine vmObject) throws ProcessStudioException {
		VirtualMachineConfigInfo vmConfigInfo = vmObject.getConfig();
		VirtualDevice[] vDevice = vmConfigInfo.getHardware().getDevice();
		String VIRTUAL_DISK = "VirtualDisk";
		if (vDevice == null)
			throw new ProcessStudioException(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.HardDiskList"));
		List<VirtualDevice> diskList = new ArrayList<VirtualDevice>();
		for (int i = 0; i < vDevice.length; i++) {
			if (vDevice[i].getClass().getName().contains(VIRTUAL_DISK))
				diskList.add(vDevice[i]);
		}
		return diskList;
	}

	/**
	 * Dialog helper that lists a VM's disk labels, sorted without regard to case, and returns the
	 * selected label. It returns null after showing an ErrorDialog on failure. The VM's SDK
	 * session is logged out in finally.
	 */
	public static String getHardDiskName(VMwareConnection vmwareConnection, String virtualMachineName, WorkflowMeta workflowMeta, Shell shell, String stepName) {
		VirtualMachine vmObject = null;
		try {
			StringBuilder vmName = new StringBuilder("");
			VMwareConnectionDetails vmwareConnectionValues = CheckValidations.getVMwareConnectionDetails(vmwareConnection.getvCenterServer(), vmwareConnection.getvCenterPort(),
					vmwareConnection.getvCenterUsername(), vmwareConnection.getvCenterPassword(), workflowMeta, stepName, virtualMachineName, true, vmName);
			if (vmwareConnectionValues != null) {
				vmObject = getVMOrTemplateObject(vmwareConnectionValues, vmName.toString(), false);
				List<VirtualDevice> diskList = getHardDiskListBySDK(vmObject);
				List<String> harddiskNames = diskList.stream().map(diskObj -> diskObj.getDeviceInfo().getLabel()).collect(Collectors.toList());
				Collections.sort(harddiskNames, String.CASE_INSENSITIVE_ORDER);
				String[] hardDiskNames = harddiskNames.toArray(new String[harddiskNames.size()]);
				return getSelectedObjectName(hardDiskNames, shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.HardDiskList"),
						BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Explorer.HardDisk"), BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Explorer.HardDiskSelect"));
			}
		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		} finally {
			if (vmObject != null)
				vmObject.getServerConnection().logout();
		}
		return null;
	}

	/**
	 * Logs in with connection-only validation (no VM name, no name builder) and returns the root
	 * folder. The instance is not logged out here; the folder stays bound to that connection.
	 */
	static Folder getRootFolder(VMwareConnection vmwareConnection, WorkflowMeta workflowMeta, String stepName) throws ProcessStudioException {
		try {
			VMwareConnectionDetails vmwareConnectionValues = CheckValidations.getVMwareConnectionDetails(vmwareConnection.getvCenterServer(), vmwareConnection.getvCenterPort(),
					vmwareConnection.getvCenterUsername(), vmwareConnection.getvCenterPassword(), workflowMeta, stepName, null, false, null);
			ServiceInstance serviceInstanceObject = getServiceInstanceObject(vmwareConnectionValues);
			return serviceInstanceObject.getRootFolder();
		} catch (Exception e) {
			throw new ProcessStudioException(e.getLocalizedMessage());
		}
	}

	/**
	 * An empty list shows objectNotAvailableError and returns null without opening the selector.
	 * Otherwise it returns whatever the selection dialog's open() yields.
	 */
	static String getSelectedObjectName(String[] arrayElements, Shell shell, String objectNotAvailableError, String explorerTitle, String explorerSelect) throws ProcessStudioException {
		try {
			if (arrayElements.length == 0) {
				new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"), objectNotAvailableError);
				return null;
			}
			EnterSelectionDialog esd = new EnterSelectionDialog(shell, arrayElements, explorerTitle, explorerSelect);
			return esd.open();
		} catch (Exception e) {
			throw new ProcessStudioException(e.getLocalizedMessage());
		}
	}

	/**
	 * Dialog helper that fetches the REST VM list, maps the JSON with Jackson into
	 * VirtualMachineList, and offers the names sorted without regard to case. Errors, including
	 * non-200 replies, are shown in an ErrorDialog and null is returned. The session and HTTP
	 * resources are released in finally.
	 */
	public static String getVirtualMachineNameByREST(VMwareConnection vmwareConnection, WorkflowMeta workflowMeta, Shell shell, String stepName) {
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpClient = null;
		VMwareConnectionDetails vmwareConnectionValues = null;
		String vmwareApiSessionId = null;
		try {
			vmwareConnectionValues = CheckValidations.getVMwareConnectionDetails(vmwareConnection.getvCenterServer(), vmwareConnection.getvCenterPort(),
					vmwareConnection.getvCenterUsername(), vmwareConnection.getvCenterPassword(), workflowMeta, stepName, null, false, null);
			vmwareApiSessionId = getVMwareApiSessionId(vmwareConnectionValues);
			String fetchVMListURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_VCENTER_VM;
			URI uri = getVMwareURI(fetchVMListURL);
			HttpGet httpGet = new HttpGet(uri);
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			setHeaders(httpGet, vmwareApiSessionId);
			httpResponse = httpClient.execute(httpGet);
			Header contentType = httpResponse.getEntity().getContentType();
			if (200 == httpResponse.getStatusLine().getStatusCode() && contentType.getValue().contains(CONTENT_TYPE_APPJSON)) {
				ObjectMapper objectMapper = new ObjectMapper();
				VirtualMachineList vmList = objectMapper.readValue(httpResponse.getEntity().getContent(), VirtualMachineList.class);
				if (vmList != null) {
					String[] vmArray = new String[vmList.getValue().size()];
					for (int i = 0; i < vmList.getValue().size(); i++) {

						vmArray[i] = vmList.getValue().get(i).getName();
					}
					Arrays.sort(vmArray, String.CASE_INSENSITIVE_ORDER);
					return getSelectedObjectName(vmArray, shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.VMList"), BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Explorer.VM"),
							BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Explorer.VMSelect"));
				}
			} else {
				throwHTTPResponseError(httpResponse);
			}

		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		} finally {
			try {
				if (httpClient != null)
					httpClient.close();
				if (httpResponse != null)
					httpResponse.close();
			} catch (IOException e) {
				LOGGER.error(e.getLocalizedMessage());
			}
			// If validation threw, both the connection details and the session id are still null.
			// The null-id check in deleteVMwareApiSession then returns before the details are
			// used.
			deleteVMwareApiSession(vmwareConnectionValues, vmwareApiSessionId);
		}
		return null;

	}

	/**
	 * Lists either templates or regular VMs through the SDK, depending on isTemplateList, and
	 * offers their names sorted without regard to case. A null entity array returns null with no
	 * dialog; an empty result shows vmOrTemplateNotAvailableError.
	 */
	public static String getVmOrTemplateNameBySDK(VMwareConnection vmwareConnection, WorkflowMeta workflowMeta, Shell shell, String stepname, boolean isTemplateList, String vmOrTemplateNotAvailableError,
			String explorerTitle, String explorerSelect) {
		String[] virtualMachineNames = null;
		try {
			Folder rootFolder = getRootFolder(vmwareConnection, workflowMeta, stepname);
			ManagedEntity[] vmManagedEntity = new InventoryNavigator(rootFolder).searchManagedEntities(VIRTUALMACHINE);
			if (vmManagedEntity == null)
				return null;
			List<String> values = new ArrayList<>();
			for (int i = 0; i < vmManagedEntity.length; i++) {
				VirtualMachine vmOne = (VirtualMachine) vmManagedEntity[i];
				VirtualMachineConfigInfo templateConfig = vmOne.getConfig();
				if (!templateConfig.isTemplate() && !isTemplateList) {
					values.add(vmOne.getName());
				}
				if (templateConfig.isTemplate() && isTemplateList) {
					values.add(vmOne.getName());
				}
			}
			Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
			virtualMachineNames = values.toArray(new String[values.size()]);
			return getSelectedObjectName(virtualMachineNames, shell, vmOrTemplateNotAvailableError, explorerTitle, explorerSelect);
		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Uses addHeader rather than setHeader, so calling it twice on one request sends the session
	 * header twice.
	 */
	public static void setHeaders(HttpRequestBase httpRequest, String vmwareApiSessionId) {
		httpRequest.addHeader(VMWARE_API_SESSION_ID, vmwareApiSessionId);
	}

	/**
	 * Parses the text as a URL, then rebuilds it with the multi-argument URI constructor, which
	 * quotes characters not legal in a URI, for example a space in the path becomes %20. The
	 * fragment is dropped, and a missing port stays -1, so no port is written.
	 */
	public static URI getVMwareURI(String baseURL) throws MalformedURLException, URISyntaxException {
		URL url = new URL(baseURL);
		return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
	}

	/**
	 * Reads the whole entity as UTF-8 and parses it with json-simple. The entity is consumed, so
	 * this can run only once per response. Read or parse failures are rethrown as
	 * ProcessStudioException.
	 */
	public static JSONObject fetchJSONObjectResponse(HttpResponse response) throws ProcessStudioException {
		Object obj = null;
		try {
			String responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			JSONParser parser = new JSONParser();
			obj = parser.parse(responseString);
		} catch (Exception e) {
			throw new ProcessStudioException(e.getLocalizedMessage());
		}
		return (JSONObject) obj;
	}

	/**
	 * Always throws. HTML or XML replies give the page title and then "Error: " plus the body
	 * text. When both are blank, the ConnectionLost message wraps the raw text instead. JSON
	 * replies contribute each value.messages[].default_message. Anything else contributes the
	 * status line. For example, title "Forbidden" and body "Denied" build
	 * "Forbidden<NEW_LINE>Error: Denied<NEW_LINE>", which is formatted to "Forbidden", CR, "Error:
	 * Denied".
	 */
	public static void throwHTTPResponseError(CloseableHttpResponse httpResponse) throws IOException, ProcessStudioException {
		Header contentType = httpResponse.getEntity().getContentType();
		StringBuilder errorMessages = new StringBuilder("");
		if (contentType != null && (contentType.getValue().contains(CONTENT_TYPE_TEXT_HTML) || contentType.getValue().contains(CONTENT_TYPE_TEXT_XML))) {
			String responseString = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
			// Jsoup parses XML replies as HTML too, so their title and text are pulled out the
			// same way.
			String title = Jsoup.parse(responseString).title();
			String body = Jsoup.parse(responseString).body().text();
			if (StringUtils.isBlank(title) && StringUtils.isBlank(body))
				errorMessages.append(BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Exception.ConnectionLost", new String[] { responseString }));
			else if (StringUtils.isNotBlank(title))
				errorMessages.append(title).append(ERROR_MESSAGES_DELIMITER);
			if (StringUtils.isNotBlank(body))
				errorMessages.append(ERROR).append(body).append(ERROR_MESSAGES_DELIMITER);
		} else if (contentType != null && contentType.getValue().contains(CONTENT_TYPE_APPJSON)) {
			JSONObject jsonObject = fetchJSONObjectResponse(httpResponse);
			JSONObject jsonObjectValue = (JSONObject) jsonObject.get(VALUE);
			JSONArray msgArray = (JSONArray) jsonObjectValue.get(MESSAGES);
			for (int i = 0; i < msgArray.size(); i++) {
				JSONObject msgObject = (JSONObject) msgArray.get(i);
				errorMessages.append(msgObject.get(DEFAULT_MESSAGE)).append(ERROR_MESSAGES_DELIMITER);
			}
		} else {
			errorMessages.append(httpResponse.getStatusLine().toString());
		}
		throw new ProcessStudioException(CommonMethods.getFormattedErrorMessages(errorMessages.toString()));
	}

	/**
	 * Copies the connection fields into the step meta every time. The flags decide which input
	 * fields are also copied, and setSnapshotDate copies both the snapshot date and the snapshot
	 * name.
	 */
	public static void setFieldValuesOnOkButton(VMwareBaseMeta baseMeta, VMwareConnection vmwareConnection, boolean setVmName, boolean setTemplateName, boolean setSnapshotDate,
			VMwareInputGroupField vmwareInputField) {
		baseMeta.setvCenterServer(vmwareConnection.getvCenterServer());
		baseMeta.setvCenterPort(vmwareConnection.getvCenterPort());
		baseMeta.setvCenterUsername(vmwareConnection.getvCenterUsername());
		baseMeta.setIsAcceptValueAsTextVar(vmwareConnection.isAcceptValueAsTextVar());
		baseMeta.setvCenterPassword(vmwareConnection.getvCenterPassword());
		if (setVmName)
			baseMeta.setVirtualMachineName(vmwareInputField.getVirtualMachineName());
		if (setTemplateName)
			baseMeta.setTemplateName(vmwareInputField.getTemplateName());
		if (setSnapshotDate) {
			baseMeta.setSnapshotCreatedDate(vmwareInputField.getSnapshotCreatedDate());
			baseMeta.setSnapshotName(vmwareInputField.getSnapshotName());
		}
	}

	/**
	 * GETs one VM by id and returns the object in its "value" member, or null if that member is
	 * absent. Non-200 or non-JSON replies throw through throwHTTPResponseError, so the trailing
	 * return is reached only in that null case.
	 */
	public static JSONObject getVirtualMachineProperties(VMwareConnectionDetails vmwareConnectionValues, Object vmObject) throws ProcessStudioException {
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		String vmwareApiSessionId = null;
		try {
			vmwareApiSessionId = getVMwareApiSessionId(vmwareConnectionValues);
			String fetchVMDetailsURL = vmwareConnectionValues.vcenterServer + COLON + vmwareConnectionValues.vcenterPort + REST_VCENTER_VM + vmObject;
			URI uri = getVMwareURI(fetchVMDetailsURL);
			HttpGet getRequest = new HttpGet(uri);
			httpClient = AEHttpClient.getHttpClient(uri.toString());
			setHeaders(getRequest, vmwareApiSessionId);
			httpResponse = httpClient.execute(getRequest);
			Header contentType = httpResponse.getEntity().getContentType();
			if (200 == httpResponse.getStatusLine().getStatusCode() && contentType.getValue().contains(CONTENT_TYPE_APPJSON)) {
				JSONObject jsonObject = fetchJSONObjectResponse(httpResponse);
				return (JSONObject) jsonObject.get(VALUE);
			}
			throwHTTPResponseError(httpResponse);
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
			deleteVMwareApiSession(vmwareConnectionValues, vmwareApiSessionId);
		}
		return null;
	}

	/**
	 * Chains the other helpers in the order they require. It validates the input, stores the VM id
	 * through fetchVirtualMachineDetails, reads the id back from VirtualMachineDetails, fetches
	 * the VM's properties, and offers their top-level keys for selection.
	 */
	public static String getVirtualMachinePropertyName(VMwareConnection vmwareConnection, WorkflowMeta workflowMeta, Shell shell, String stepName, String virtualMachineName) {
		try {
			StringBuilder vmName = new StringBuilder("");
			VMwareConnectionDetails vmwareConnectionValues = CheckValidations.getVMwareConnectionDetails(vmwareConnection.getvCenterServer(), vmwareConnection.getvCenterPort(),
					vmwareConnection.getvCenterUsername(), vmwareConnection.getvCenterPassword(), workflowMeta, stepName, virtualMachineName, true, vmName);
			CommonMethods.fetchVirtualMachineDetails(vmwareConnectionValues, vmName.toString());
			Object vmObject = VirtualMachineDetails.getVmObject();
			JSONObject fieldList = CommonMethods.getVirtualMachineProperties(vmwareConnectionValues, vmObject);
			if (fieldList == null) {
				new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"),
						BaseMessages.getString(PKG_BASE, "VMware.GetVmProperties.Exception.VMFields"));
				return null;
			}
			List<String> keys = new ArrayList<>(fieldList.keySet());
			String[] propertyNames = keys.toArray(new String[keys.size()]);
			// Natural string order here, unlike the other lists, so upper-case keys sort before
			// lower-case ones.
			Arrays.sort(propertyNames);
			EnterSelectionDialog esd = new EnterSelectionDialog(shell, propertyNames, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Explorer.Field"),
					BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.Explorer.FieldSelect"));
			return esd.open();
		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(PKG_BASE, "VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		}
		return null;
	}
}
