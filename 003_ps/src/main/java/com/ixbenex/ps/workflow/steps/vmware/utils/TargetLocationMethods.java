package com.ixbenex.ps.workflow.steps.vmware.utils;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.workflow.steps.vmware.common.VMwareConnection;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Shell;

/**
 * This class provides the utility methods used for target location validations.
 */
public class TargetLocationMethods {

	public static final String DATACENTER = "Datacenter";
	public static final String VMFOLDER = "VM Folder";
	public static final String FOLDER = "Folder";
	public static final String CLUSTER_COMPUTERESOURCE = "ClusterComputeResource";
	public static final String VIRTUAL_APP = "VirtualApp";
	public static final String CLUSTER = "Cluster";
	public static final String HOST = "Host";
	public  static final String VAPP= "vApp";
	/**
	 * Validates the connection and the resource type (Datacenter or VM Folder for target fields,
	 * otherwise Cluster, Host, vApp or ResourcePool)
	 * @param vmwareConnection
	 * @param workflowMeta
	 * @param stepName
	 * @param resourceType
	 * @param isTargetField
	 * @param invalidTypeError
	 * @param missingTypeError
	 * @param fetchValueFromFieldErrorMessage
	 * @param errorMessages
	 * @return resourceType
	 */
	public static String validateTargetResourceField(VMwareConnection vmwareConnection, WorkflowMeta workflowMeta, String stepName, 
			String resourceType, boolean isTargetField, String invalidTypeError, String missingTypeError, 
			String fetchValueFromFieldErrorMessage, StringBuilder errorMessages) {
		try {
			// The result is not used; the call only serves to raise ProcessStudioException when
			// the connection details fail to validate.
			CheckValidations.getVMwareConnectionDetails(vmwareConnection.getvCenterServer(), 
					vmwareConnection.getvCenterPort(), vmwareConnection.getvCenterUsername(), 
					vmwareConnection.getvCenterPassword(), workflowMeta, stepName, null, false, null);
		} catch (ProcessStudioException e) {
			errorMessages.append(e.getLocalizedMessage()).append("<NEW_LINE>");
		} finally {
			// Runs in finally, so the field value is still resolved and checked when the
			// connection check above failed; connection errors and type errors are then collected
			// together in errorMessages.
			resourceType = CheckValidations.getStaticOrVariableFieldValue(workflowMeta, stepName,
					resourceType, missingTypeError, fetchValueFromFieldErrorMessage, errorMessages, false);

			// Skips the type check when the value is blank or could not be read from a field, so
			// only the fetch error is reported for that case.
			if (StringUtils.isNotBlank(resourceType) && !StringUtils.contains(errorMessages,
					fetchValueFromFieldErrorMessage)) {
				// Target fields accept only Datacenter or VM Folder; other fields accept Cluster,
				// Host, vApp or ResourcePool. Both comparisons ignore case, so "datacenter"
				// passes.
				if (isTargetField
						&& !StringUtils.equalsAnyIgnoreCase(resourceType, DATACENTER, VMFOLDER)
						|| (!isTargetField
								&& !StringUtils.equalsAnyIgnoreCase(resourceType, CLUSTER, HOST, VAPP,"ResourcePool"))) {
					// Each invalid-type message ends with the "<NEW_LINE>" marker, the same
					// separator the other appended messages are expected to use.
					errorMessages.append(invalidTypeError).append("<NEW_LINE>");
				}
			}
		}
		return resourceType;
	}
	
	
	/**
	* Fetches the resources of the given type (Datacenter or Cluster_ComputeResource or vApp or Folder or Host or ResourcePool)
	* and maps them to their names
	* @param rootFolder
	* @param resourceType
	* @param resourceName
	* @param resourceNotAvailableError
	* @param duplicateResourceNameError
	* @param invaliResourceError
	* @throws ProcessStudioException
	* @throws RemoteException 
	**/ 
	public static void mapResourceObjects(Folder rootFolder, String resourceType, String resourceName, 
			String resourceNotAvailableError, String duplicateResourceNameError, String invaliResourceError)
			throws ProcessStudioException, RemoteException {
		// A null result from the search is treated as "no resources of this type"; an empty array
		// passes through and builds an empty map.
		ManagedEntity[] resourceManagedEntities = new InventoryNavigator(rootFolder)
				.searchManagedEntities(resourceType);

		if (resourceManagedEntities == null) {
			throw new ProcessStudioException(resourceNotAvailableError);
		}

		Map<ManagedEntity, String> resourceMap = new HashMap<>();
		for (ManagedEntity managedEntity : resourceManagedEntities) {
			// Only VM Folder entries go through the folder filter, so the "vm" folder and folders
			// without VM or vApp children are left out of the map.
			if (resourceType.equalsIgnoreCase(VMFOLDER)) {
				fetchVMFoldersBySDK(managedEntity, resourceMap);
			} else {
				resourceMap.put(managedEntity, managedEntity.getName());
			}
		}

		List<ManagedEntity> resourceME = resourceMap.entrySet().stream()
				.filter(e -> e.getValue().equalsIgnoreCase(resourceName))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		if (resourceME.size() > 1) {
			throw new ProcessStudioException(duplicateResourceNameError);
		}
		if (resourceME.isEmpty() && resourceMap.keySet().stream()
				.noneMatch(e -> e.getMOR().getVal().equalsIgnoreCase(resourceName))) {
			throw new ProcessStudioException(invaliResourceError);
		}
	}

	
	/**
	 * Get the name of selected vCenter resource (Datacenter or Cluster_ComputeResource or vApp or Folder or Host or ResourcePool)
	 * @param vmwareConnection
	 * @param workflowMeta
	 * @param shell
	 * @param stepName
	 * @param resourceType
	 * @param objectNotAvailableError
	 * @param explorerTitle
	 * @param explorerSelect
	 * @return resource name
	 */
	public static String getSelectedResourceNameBySDK(VMwareConnection vmwareConnection,
			WorkflowMeta workflowMeta, Shell shell, String stepName, String resourceType, 
			String objectNotAvailableError, String explorerTitle, String explorerSelect) {
		String[] resourceNames = null;
		try {
			// Fetch the root folder
			Folder rootFolder = CommonMethods.getRootFolder(vmwareConnection, workflowMeta, stepName);

			// Fetch all the objects under the root folder
			ManagedEntity resourceManagedEntities[] = new InventoryNavigator(rootFolder)
					.searchManagedEntities(resourceType);
			if (resourceManagedEntities == null) {
				return null;
			}

			List<String> values = new ArrayList<>();
			// For Folder, only folders holding VMs or vApps (other than "vm") are offered; the map
			// values are their names, so duplicate names stay as separate entries.
			if (resourceType.equalsIgnoreCase(FOLDER)) {
				Map<ManagedEntity, String> resourceMap = new HashMap<>();
				for (ManagedEntity managedEntity : resourceManagedEntities) {
					fetchVMFoldersBySDK(managedEntity, resourceMap);
				}
				values = resourceMap.entrySet().stream()
		        .map(Map.Entry::getValue)
		        .collect(Collectors.toList());
			} else {
				for (ManagedEntity managedEntity : resourceManagedEntities) {
					// For ResourcePool, the pools named "Resources" and entries whose reference
					// type is VirtualApp are dropped, since a vApp is also found by a resource
					// pool search.
					if(resourceType.equalsIgnoreCase("ResourcePool")) {
					if(!StringUtils.equalsAnyIgnoreCase(managedEntity.getName(), "Resources") && !StringUtils.equalsAnyIgnoreCase(managedEntity.getMOR().getType(),"VirtualApp")) {
						values.add(managedEntity.getName());
					}
				}
					else {
						values.add(managedEntity.getName());
					}
			}
			}

			// Names are sorted ignoring case so the selection list is in alphabetical order
			// whatever the letter case.
			Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
			resourceNames = values.toArray(new String[values.size()]);

			return CommonMethods.getSelectedObjectName(resourceNames, shell, objectNotAvailableError, explorerTitle,
					explorerSelect);
		} catch (Exception e) {
			// Any failure, including a failed connection, is shown in an error dialog and the
			// method returns null, the same as when nothing was selected.
			new ErrorDialog(shell, BaseMessages.getString(CommonMethods.PKG_BASE,
					"VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		}
		return null;
	}

	
	/**
	 * Adds the folder to the map (folder to name) if it is not the "vm" folder and holds virtual machines or vApps
	 * @param managedEntity
	 * @param resourceMap
	 * @throws ProcessStudioException
	 */
	private static void fetchVMFoldersBySDK(ManagedEntity managedEntity, Map<ManagedEntity, String> resourceMap)
			throws ProcessStudioException {
		try {
			// The cast assumes only Folder entities are passed in; any other type raises
			// ClassCastException, which is rethrown below as ProcessStudioException.
			Folder vmFolder = (Folder) managedEntity;
			if (!StringUtils.equalsAnyIgnoreCase(vmFolder.getName(), "vm")) {
				String[] vmFolderChildTypes = vmFolder.getChildType();
				boolean isVMFolderType = false;

				// The folder counts if any of its child types is VirtualMachine or VirtualApp; the
				// match is case-sensitive, unlike the name check above.
				for (int j = 0; j < vmFolderChildTypes.length; j++) {
					if (vmFolderChildTypes[j].equals("VirtualMachine") || vmFolderChildTypes[j].equals("VirtualApp")) {
						isVMFolderType = true;
					}
				}

				if (isVMFolderType) {
					resourceMap.put(vmFolder, vmFolder.getName());
				}
			}
		} catch (Exception e) {
			// Only the localized message is kept, so the original exception type and stack trace
			// are lost.
			throw new ProcessStudioException(e.getLocalizedMessage());
		}
	}

	
	/**
	 * Get the datastore selected from the datastores of all datacenters in vCenter
	 * @param vmwareConnection
	 * @param workflowMeta
	 * @param shell
	 * @param stepname
	 * @return datastore name
	 */
	public static String getDatastoreBySDK(VMwareConnection vmwareConnection, WorkflowMeta workflowMeta,
			Shell shell, String stepname) {
		String[] datastoreNames = null;
		try {
			Folder rootFolder = CommonMethods.getRootFolder(vmwareConnection, workflowMeta, stepname);

			ManagedEntity datacenterManagedEntity[] = new InventoryNavigator(rootFolder).searchManagedEntities("Datacenter");
			if (datacenterManagedEntity == null) {
				return null;
			}

			List<String> values = new ArrayList<>();
			for (int i = 0; i < datacenterManagedEntity.length; i++) {
				Datacenter datacenter = (Datacenter) datacenterManagedEntity[i];
				Datastore[] datastoreObject = datacenter.getDatastores();
				// Datastores reachable from more than one datacenter are listed once per
				// datacenter, so the same name can appear more than once.
				for (Datastore datastore : datastoreObject) {
					values.add(datastore.getName());
				}
			}
			Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
			datastoreNames = values.toArray(new String[values.size()]);
			return CommonMethods.getSelectedObjectName(datastoreNames, shell,
					BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Exception.Datastore"),
					BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.Datastore"),
					BaseMessages.getString(CommonMethods.PKG_BASE, "VMwareBaseMessages.Explorer.DatastoreSelect"));
		} catch (Exception e) {
			new ErrorDialog(shell, BaseMessages.getString(CommonMethods.PKG_BASE,
					"VMwareBaseMessages.MessageBox.Title.Failure"), e.getLocalizedMessage());
		}
		return null;
	}

	
	
	/**
	* Gets the resource like (Datacenter or Cluster_ComputeResource or vApp or Folder or Host or ResourcePool) and give exception if duplication exist
	* @param rootFolder
	* @param resourceType
	* @param resourceName
	* @param resourceNotAvailableError
	* @param duplicateResourceNameError
	* @param invaliResourceError
	* @return managed entity
	* @throws ProcessStudioException
	* @throws RemoteException 
	**/ 
	public static ManagedEntity getResourceObject(Folder rootFolder, String resourceType, String resourceName,
			String resourceNotAvailableError, String duplicateResourceNameError, String invaliResourceError)
			throws ProcessStudioException, RemoteException {

		ManagedEntity resourceManagedEntity = null;
		
			// get the managed resources from vcenter
			ManagedEntity[] resourceManagedEntities = new InventoryNavigator(rootFolder)
					.searchManagedEntities(resourceType);
			if (resourceManagedEntities == null) {
				throw new ProcessStudioException(resourceNotAvailableError);
			}

			// store all resources in map
			Map<ManagedEntity, String> resourceMap = new HashMap<>();
			for (ManagedEntity managedEntity : resourceManagedEntities) {
					// Here the folder filter applies to the Folder type, while mapResourceObjects
					// applies it to VM Folder.
					if (resourceType.equalsIgnoreCase(FOLDER)) {
						fetchVMFoldersBySDK(managedEntity, resourceMap);
					} else {
						resourceMap.put(managedEntity, managedEntity.getName());
					}
			}
			
			// It will fetch the key of the object (ManagedEntity class) based on resource name
			List<ManagedEntity> resourceME = resourceMap.entrySet().stream()
					.filter(e->e.getValue().equalsIgnoreCase(resourceName))
					.map(Map.Entry::getKey)
					.collect(Collectors.toList());
			
			// When no name matches, the value is tried as a managed object reference id, for
			// example "resgroup-11"; findAny returns one entity even if several share that id.
			if(resourceME.isEmpty()) {
				// It will fetch the key of the object (ManagedEntity class) based on resource managed object reference value (For eg: resgroup-11)
				resourceManagedEntity=  resourceMap.keySet().stream()
				.filter(e-> e.getMOR().getVal().equalsIgnoreCase(resourceName))
				.findAny()
				.orElse(null);
			}
			else if(resourceME.size() > 1) {
				// Two or more entities sharing a name cannot be told apart, so the caller must
				// give the reference id instead.
				throw new ProcessStudioException(duplicateResourceNameError);
			}
			else {
				resourceManagedEntity = resourceME.get(0);
			}
			
			// Reached when neither a name nor a reference id matched, so the value is reported as
			// invalid rather than missing.
			if (resourceManagedEntity==null) {
				throw new ProcessStudioException(invaliResourceError);
			}
			
		return resourceManagedEntity;
	}
}
