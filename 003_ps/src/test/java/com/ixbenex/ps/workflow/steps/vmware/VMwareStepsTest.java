/*
 * Runs each vCenter step type through Runner against the vcenter test server and checks the result
 * twice: by the runner's rows and errors, and by the server's state afterwards. It reads
 * configuration and snapshots through a vim25 ServiceInstance, and power state through a REST
 * session and the REST VM list. Each run writes a step XML that names the input field vm as the
 * VM, plus a CSV with one row per VM name. Runs within a test share server state, so each step
 * starts from what the previous one left.
 */
package com.ixbenex.ps.workflow.steps.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenex.ps.workflow.steps.vmware.utils.CommonMethods;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.host.RunResult;
import stubs.host.Runner;
import stubs.vcenter.Server;

/** Each step job through the host's runner against the vCenter stand-in, checked on the stand-in's state. */
class VMwareStepsTest extends VcenterTest {

	/** Runs the step on one row per line of vms (field "vm"), with the connection settings and the given ones. */
	RunResult run(String type, String port, String settings, String vms) throws Exception {
		// The virtual machine name setting is the input field name vm, not a VM; the CSV rows
		// supply the actual names.
		Path xml = stepXml(type, port, Server.PASSWORD, "<virtualMachineName>vm</virtualMachineName>" + settings);
		Path csv = dir.resolve("in.csv");
		// A vm header line followed by the given lines, so "db01\nnope" yields two rows.
		Files.writeString(csv, "vm\n" + vms + "\n");
		return Runner.run(xml, csv);
	}

	RunResult run(String type, String settings, String vms) throws Exception {
		return run(type, String.valueOf(vcenter.port()), settings, vms);
	}

	/** Asserts the rows went through, or else prints the error messages. */
	static void passed(RunResult result, int rows) {
		// The supplier builds the error list only when the count differs, which shows why rows
		// were dropped.
		assertEquals(rows, result.rows().size(), () -> result.errors().toString());
	}

	VirtualMachine vm(String name) throws Exception {
		// Opens a new session on the sdk endpoint on every call, then finds the VM by name in the
		// inventory below the root folder.
		ServiceInstance si = new ServiceInstance(new URL("http://127.0.0.1:" + vcenter.port() + "/sdk"), Server.USER, Server.PASSWORD, false);
		return (VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", name);
	}

	/** The power state the REST VM list gives. */
	String power(String name) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		String rest = "http://127.0.0.1:" + vcenter.port() + "/rest/";
		String auth = Base64.getEncoder().encodeToString((Server.USER + ":" + Server.PASSWORD).getBytes(StandardCharsets.UTF_8));
		// The session ID is pulled out of the reply's "value" string by a regex instead of a JSON
		// parser.
		String session = client.send(HttpRequest.newBuilder(URI.create(rest + "com/vmware/cis/session")).header("Authorization", "Basic " + auth)
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body().replaceAll(".*\"value\":\"(\\w+)\".*", "$1");
		String list = client.send(HttpRequest.newBuilder(URI.create(rest + "vcenter/vm/")).header("vmware-api-session-id", session).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// Expects "name" to be directly followed by "power_state", with no spaces, in the list
		// JSON; returns null when the VM is not found in that form.
		Matcher m = Pattern.compile("\"name\":\"" + name + "\",\"power_state\":\"(\\w+)\"").matcher(list);
		return m.find() ? m.group(1) : null;
	}

	@Test
	void powerStepsChangeThePowerStateAndAnUnknownVmIsAnErrorRow() throws Exception {
		// This UUID names db01, since the runs that use it are checked through power("db01").
		String uuid = "4211e5a0-1c2b-4d3e-8f90-a1b2c3d4e5f7";
		// The steps run in order, each from the state the previous one left: on, suspended, off,
		// on again by UUID, then shut down to off. Each step also runs on nope, so one row passes
		// and nope gives the error.
		String[][] steps = { { "PowerOnVm", "POWERED_ON", "db01" }, { "SuspendVm", "SUSPENDED", "db01" }, { "PowerOffVm", "POWERED_OFF", "db01" },
				{ "PowerOnVm", "POWERED_ON", uuid }, { "ShutdownVm", "POWERED_OFF", uuid } };
		for (String[] step : steps) {
			RunResult result = run(step[0], "", step[2] + "\nnope");
			passed(result, 1);
			assertEquals(step[1], power("db01"), step[0]);
			assertEquals("Virtual machine nope does not exist.", result.errors().get(0).message(), step[0]);
		}
	}

	@Test
	void convertsVmToTemplateAndBackIntoEachKindOfTarget() throws Exception {
		// Each target is a compute resource type, a name and the resource pool ID the VM should
		// end up in; Cluster1 and host esx01.lab.local both map to resgroup-8, and the
		// ResourcePool target is given by its ID.
		String[][] targets = { { "Cluster", "Cluster1", "resgroup-8" }, { "Host", "esx01.lab.local", "resgroup-8" }, { "vApp", "vApp1", "resgroup-v12" },
				{ "ResourcePool", "resgroup-11", "resgroup-11" } };
		for (String[] target : targets) {
			// Every round first turns web01 into a template, so the conversion back always starts
			// from a template.
			passed(run("ConvertVmToTemplate", "", "web01"), 1);
			assertTrue(vm("web01").getConfig().isTemplate());
			passed(run("ConvertTemplateToVm", "<templateName>vm</templateName><computeResourceType>" + target[0] + "</computeResourceType><computeResourceName>"
					+ target[1] + "</computeResourceName>", "web01"), 1);
			assertFalse(vm("web01").getConfig().isTemplate(), target[0]);
			assertEquals(target[2], vm("web01").getResourcePool().getMOR().getVal(), target[0]);
		}
		RunResult result = run("ConvertTemplateToVm", "<templateName>vm</templateName><computeResourceType>Host</computeResourceType><computeResourceName>esx99</computeResourceName>",
				"centos-template");
		assertEquals("Host esx99 does not exist.", result.errors().get(0).message());
	}

	@Test
	void modifiesCpuAndMemory() throws Exception {
		passed(run("ModifyCpuCount", "<newCPUCount>4</newCPUCount>", "web01"), 1);
		// "yes" and "NO" are both accepted, so these flag values are read case-insensitively.
		passed(run("ModifyCpuProperties", "<coresPerSocket>2</coresPerSocket><enableCPUHotAdd>yes</enableCPUHotAdd><enableCPUHotRemove>NO</enableCPUHotRemove>", "web01"), 1);
		passed(run("ModifyMemoryProperty", "<enableMemoryHotAdd>YES</enableMemoryHotAdd>", "web01"), 1);
		VirtualMachineConfigInfo config = vm("web01").getConfig();
		assertEquals(4, config.getHardware().getNumCPU());
		assertEquals(2, config.getHardware().getNumCoresPerSocket());
		assertTrue(config.getCpuHotAddEnabled());
		assertFalse(config.getCpuHotRemoveEnabled());
		assertTrue(config.getMemoryHotAddEnabled());
		// Each entry is size, unit and expected MB: 2 GB is 2 × 1024 = 2048 MB, and 512 MB stays
		// 512.
		for (String[] size : new String[][] { { "2", "GB", "2048" }, { "512", "MB", "512" } }) {
			passed(run("ModifyMemorySize", "<newMemorySize>" + size[0] + "</newMemorySize><modifyMemorySizeUnit>" + size[1] + "</modifyMemorySizeUnit>", "web01"), 1);
			assertEquals(Integer.parseInt(size[2]), vm("web01").getConfig().getHardware().getMemoryMB());
		}
	}

	@Test
	void increasesDiskSizeAndRefusesASmallerOne() throws Exception {
		// Sizes must grow from run to run. 2048 MB is 2048 × 1024 = 2097152 KB, 3 GB is 3 × 1024 ×
		// 1024 = 3145728 KB, and 1 TB is 1024³ = 1073741824 KB. The last entry, 2 GB, is smaller
		// than 1 TB, so it is refused and the disk stays at 1073741824 KB.
		for (String[] size : new String[][] { { "2048", "MB", "2097152" }, { "3", "GB", "3145728" }, { "1", "TB", "1073741824" }, { "2", "GB", null } }) {
			// The disk name is given in lower case and still matches the VM's second disk, device
			// index 1.
			RunResult result = run("IncreaseHardDiskSize", "<hardDiskName>hard disk 2</hardDiskName><newHardDiskSize>" + size[0] + "</newHardDiskSize><increaseDiskSizeUnit>"
					+ size[1] + "</increaseDiskSizeUnit>", "web01");
			VirtualDisk disk = (VirtualDisk) vm("web01").getConfig().getHardware().getDevice()[1];
			if (size[2] == null) {
				assertEquals("The new hard disk size must be greater than the current size.", result.errors().get(0).message());
				assertEquals(1073741824, disk.getCapacityInKB());
			} else {
				passed(result, 1);
				assertEquals(Long.parseLong(size[2]), disk.getCapacityInKB());
			}
		}
	}

	@Test
	void renamesRevertsAndDeletesSnapshots() throws Exception {
		passed(run("RenameSnapshot", "<snapshotName>patched</snapshotName><newSnapshotName>patched-2024</newSnapshotName><snapshotDescription>renamed</snapshotDescription>",
				"web01"), 1);
		// patched is the first child of the root snapshot, base.
		VirtualMachineSnapshotTree patched = vm("web01").getSnapshot().getRootSnapshotList()[0].getChildSnapshotList()[0];
		assertEquals("patched-2024 renamed", patched.getName() + " " + patched.getDescription());

		// Reverting to base makes snapshot-201 current and leaves the VM powered off; reverting by
		// app's created date, formatted as the dialog formats it, makes snapshot-203 current and
		// the VM powered on.
		passed(run("RevertVmToSnapshot", "<snapshotName>base</snapshotName>", "web01"), 1);
		assertEquals("snapshot-201", vm("web01").getSnapshot().getCurrentSnapshot().getVal());
		assertEquals("POWERED_OFF", power("web01"));
		String appDate = new SimpleDateFormat(CommonMethods.DATE_TIME_FORMAT).format(Date.from(Instant.parse("2024-03-15T10:45:00Z")));
		passed(run("RevertVmToSnapshot", "<snapshotCreatedDate>" + appDate + "</snapshotCreatedDate>", "web01"), 1);
		assertEquals("snapshot-203", vm("web01").getSnapshot().getCurrentSnapshot().getVal());
		assertEquals("POWERED_ON", power("web01"));
		// The VM goes back to base first, so the latest-snapshot revert is checked to leave
		// snapshot-201 current.
		passed(run("RevertVmToSnapshot", "<snapshotName>base</snapshotName>", "web01"), 1);
		passed(run("RevertVmToSnapshot", "<revertVMToLatestSnapshot>YES</revertVMToLatestSnapshot>", "web01"), 1);
		assertEquals("snapshot-201", vm("web01").getSnapshot().getCurrentSnapshot().getVal());

		// Deleting patched-2024 without its children moves app up under base.
		passed(run("DeleteSnapshot", "<snapshotName>patched-2024</snapshotName><deleteChildSnapshots>NO</deleteChildSnapshots>", "web01"), 1);
		VirtualMachineSnapshotTree base = vm("web01").getSnapshot().getRootSnapshotList()[0];
		assertEquals("base app", base.getName() + " " + base.getChildSnapshotList()[0].getName());
		// Deleting base with its children removes the whole tree, so getSnapshot returns null and
		// a further delete reports that the VM has no snapshot.
		passed(run("DeleteSnapshot", "<snapshotName>base</snapshotName><deleteChildSnapshots>YES</deleteChildSnapshots>", "web01"), 1);
		assertNull(vm("web01").getSnapshot());
		assertEquals("Virtual machine web01 has no snapshot.", run("DeleteSnapshot", "<snapshotName>base</snapshotName>", "web01").errors().get(0).message());
	}

	@Test
	void invalidSettingsAreErrorRowsAndChangeNothing() throws Exception {
		String port = String.valueOf(vcenter.port());
		// Each case gives the step type, port, settings and the expected start of the first error
		// message; when several settings are bad, their messages are joined by the line separator.
		// A port of 70000 gets its own range message, while abc and 0 are invalid. For revert, a
		// name together with YES and no setting at all both break the one-of rule, and NO alone is
		// refused as a value.
		String[][] cases = { { "PowerOnVm", "abc", "", "Invalid vCenter port" }, { "PowerOnVm", "0", "", "Invalid vCenter port" },
				{ "PowerOnVm", "70000", "", "vCenter port 70000 is out of range" },
				{ "ModifyCpuCount", port, "<newCPUCount>00</newCPUCount>", "Invalid new CPU count" },
				{ "ModifyCpuProperties", port, "<coresPerSocket>x</coresPerSocket><enableCPUHotAdd>maybe</enableCPUHotAdd>", "Invalid cores per socket: it must be a number greater than 0."
						+ System.lineSeparator() + "Invalid value for enable CPU hot add" },
				{ "ModifyMemorySize", port, "<newMemorySize>0</newMemorySize><modifyMemorySizeUnit>KB</modifyMemorySizeUnit>", "Invalid new memory size" },
				{ "ModifyMemorySize", port, "<newMemorySize>1</newMemorySize><modifyMemorySizeUnit>KB</modifyMemorySizeUnit>", "Invalid memory size unit" },
				{ "ModifyMemoryProperty", port, "<enableMemoryHotAdd>Y</enableMemoryHotAdd>", "Invalid value for enable memory hot add" },
				{ "IncreaseHardDiskSize", port, "<hardDiskName>Hard disk 1</hardDiskName><newHardDiskSize>-5</newHardDiskSize><increaseDiskSizeUnit>PB</increaseDiskSizeUnit>",
						"Invalid new hard disk size" },
				{ "IncreaseHardDiskSize", port, "<hardDiskName>Hard disk 9</hardDiskName><newHardDiskSize>5</newHardDiskSize><increaseDiskSizeUnit>PB</increaseDiskSizeUnit>",
						"Invalid size unit" },
				{ "DeleteSnapshot", port, "<snapshotName>app</snapshotName><deleteChildSnapshots>maybe</deleteChildSnapshots>", "Invalid value for delete child snapshots" },
				{ "DeleteSnapshot", port, "<snapshotName>app</snapshotName><snapshotCreatedDate>Friday</snapshotCreatedDate>", "Give either the snapshot created date" },
				{ "RenameSnapshot", port, "<newSnapshotName>x</newSnapshotName>", "Give either the snapshot created date" },
				{ "RevertVmToSnapshot", port, "<snapshotName>app</snapshotName><revertVMToLatestSnapshot>YES</revertVMToLatestSnapshot>", "Give exactly one of" },
				{ "RevertVmToSnapshot", port, "", "Give exactly one of" },
				{ "RevertVmToSnapshot", port, "<revertVMToLatestSnapshot>NO</revertVMToLatestSnapshot>", "Invalid value for revert to latest snapshot" } };
		for (String[] c : cases) {
			RunResult result = run(c[0], c[1], c[2], "web01");
			// No rows means each step failed before its row produced any output.
			assertEquals(0, result.rows().size(), c[0] + c[2]);
			assertTrue(result.errors().get(0).message().startsWith(c[3]), c[0] + c[2] + ": " + result.errors().get(0).message());
		}
		VirtualMachineConfigInfo config = vm("web01").getConfig();
		// web01 still has 2 CPUs and 4096 MB, so none of the refused steps changed it.
		assertEquals(List.of(2, 4096), List.of(config.getHardware().getNumCPU(), config.getHardware().getMemoryMB()));
	}
}
