/*
 * Keeps one inventory map that the SOAP and REST handlers both read and change under one lock, so
 * a change made through one interface shows at once through the other; unlike vCenter, every
 * change, tasks included, is finished within the request that asks for it.
 */
package stubs.vcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for VMware vCenter Server as the 003_ps steps and dialogs use it: plain HTTP on loopback, one
 * port answering SOAP at /sdk (the operations the vim25 library sends for them) and the REST paths
 * /rest/com/vmware/cis/session, /rest/vcenter/vm/ and /rest/vcenter/vm/{id}/power/start|stop|suspend,
 * /hardware/cpu|memory. Both act on one in-memory inventory loaded from stubs/vcenter/inventory.txt.
 * Credentials: administrator@vsphere.local / VMware1!
 */
public class Server {

	public static final String USER = "administrator@vsphere.local";
	public static final String PASSWORD = "VMware1!";

	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	/** One inventory object: folder, datacenter, cluster, host, pool, vApp, VM, disk, snapshot or task. */
	static class Obj {
		String type, id, parent, name;
		Map<String, String> props = new LinkedHashMap<>();

		Obj(String type, String id, String parent, String name) {
			this.type = type;
			this.id = id;
			this.parent = parent;
			this.name = name;
		}

		String get(String key) {
			return props.get(key);
		}
	}

	private final HttpServer http;
	private final Map<String, Obj> inventory = new LinkedHashMap<>();
	private final Set<String> restSessions = new HashSet<>();
	private int tasks;

	public static void main(String[] args) throws IOException {
		System.out.println("vcenter stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).port());
	}

	public static Server start(int port) throws IOException {
		return new Server(port);
	}

	private Server(int port) throws IOException {
		try (BufferedReader seed = new BufferedReader(new InputStreamReader(Server.class.getResourceAsStream("inventory.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = seed.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] col = line.split("\\|", -1);
				Obj o = new Obj(col[0], col[1], col[2].isEmpty() ? null : col[2], col[3]);
				for (String kv : col[4].split(";"))
					if (kv.contains("="))
						o.props.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				inventory.put(o.id, o);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		try {
			// SOAP calls need no Login first: no session cookie is issued or checked, while
			// vCenter rejects calls without a logged-in session with a NotAuthenticated fault.
			if (path.equals("/sdk"))
				soap(ex, body);
			else
				rest(ex, path, body);
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---------------------------------------------------------------- REST

	private void rest(HttpExchange ex, String path, String body) throws IOException {
		String method = ex.getRequestMethod();
		if (path.equals("/rest/com/vmware/cis/session") && method.equals("POST")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				restError(ex, 401, "unauthenticated", "Authentication required.");
				return;
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			restSessions.add(session);
			send(ex, 200, "application/json", "{\"value\":\"" + session + "\"}");
			return;
		}
		if (!restSessions.contains(ex.getRequestHeaders().getFirst("vmware-api-session-id"))) {
			restError(ex, 401, "unauthenticated", "Authentication required.");
			return;
		}
		if (path.equals("/rest/com/vmware/cis/session") && method.equals("DELETE")) {
			restSessions.remove(ex.getRequestHeaders().getFirst("vmware-api-session-id"));
			send(ex, 200, "application/json", "");
			return;
		}
		Matcher m = Pattern.compile("/rest/vcenter/vm/(?:([^/]+)(/power/start|/power/stop|/power/suspend|/hardware/cpu|/hardware/memory)?)?").matcher(path);
		Obj vm = m.matches() && m.group(1) != null ? inventory.get(m.group(1)) : null;
		if (!m.matches() || (m.group(1) != null && (vm == null || !"VirtualMachine".equals(vm.type)))) {
			restError(ex, 404, "not_found", "Not found: " + path);
		} else if (m.group(1) == null && method.equals("GET")) {
			// Filter parameters such as filter.names are never read, since the path excludes the
			// query string, so the whole list of non-template VMs comes back.
			StringBuilder list = new StringBuilder();
			for (Obj o : inventory.values())
				if ("VirtualMachine".equals(o.type) && !Boolean.parseBoolean(o.get("template")))
					list.append(list.length() > 0 ? "," : "").append(String.format("{\"memory_size_MiB\":%s,\"vm\":\"%s\",\"name\":\"%s\",\"power_state\":\"%s\",\"cpu_count\":%s}",
							o.get("memoryMB"), o.id, o.name.replace("\"", "\\\""), o.get("powerState").replace("powered", "POWERED_").toUpperCase(), o.get("numCPU")));
			send(ex, 200, "application/json", "{\"value\":[" + list + "]}");
		} else if (m.group(2) != null && m.group(2).startsWith("/power/") && method.equals("POST")) {
			String from = m.group(2).endsWith("start") ? "poweredOff,suspended" : m.group(2).endsWith("stop") ? "poweredOn,suspended" : "poweredOn";
			if (!from.contains(vm.get("powerState"))) {
				restError(ex, 400, "not_allowed_in_current_state", "The operation is not allowed in the current power state " + vm.get("powerState") + ".");
				return;
			}
			vm.props.put("powerState", m.group(2).endsWith("start") ? "poweredOn" : m.group(2).endsWith("stop") ? "poweredOff" : "suspended");
			send(ex, 200, "application/json", "");
		} else if (m.group(2) != null && m.group(2).startsWith("/hardware/") && method.equals("PATCH")) {
			// Any "key": value pair anywhere in the body is taken, with no spec wrapper required
			// and without vCenter's checks on power state or limits; the values are stored as
			// sent.
			Map<String, String> spec = new LinkedHashMap<>();
			Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([\\w.]+)\"?").matcher(body);
			while (kv.find())
				spec.put(kv.group(1), kv.group(2));
			String[][] names = m.group(2).endsWith("cpu")
					? new String[][] { { "count", "numCPU" }, { "cores_per_socket", "numCoresPerSocket" }, { "hot_add_enabled", "cpuHotAdd" }, { "hot_remove_enabled", "cpuHotRemove" } }
					: new String[][] { { "size_MiB", "memoryMB" }, { "hot_add_enabled", "memoryHotAdd" } };
			for (String[] name : names)
				if (spec.containsKey(name[0]))
					vm.props.put(name[1], spec.get(name[0]));
			send(ex, 200, "application/json", "");
		} else {
			restError(ex, 405, "operation_not_found", method + " is not allowed on " + path);
		}
	}

	private static void restError(HttpExchange ex, int status, String type, String message) throws IOException {
		send(ex, status, "application/json",
				"{\"type\":\"com.vmware.vapi.std.errors." + type + "\",\"value\":{\"messages\":[{\"default_message\":\"" + message.replace("\"", "'") + "\"}]}}");
	}
	// ---------------------------------------------------------------- SOAP

	private void soap(HttpExchange ex, String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Element call = children(child(envelope, "Body"), null).get(0);
		String op = call.getLocalName();
		Element self = child(call, "_this");
		Obj target = self == null ? null : inventory.get(self.getTextContent());
		String result;
		switch (op) {
		case "RetrieveServiceContent":
			// The about block is fixed, always reporting version 6.7.0 and API 6.7, where vCenter
			// reports its own.
			result = "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder><propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
					+ "<about><name>VMware vCenter Server</name><fullName>vCenter stand-in</fullName><vendor>VMware, Inc.</vendor><version>6.7.0</version><build>1</build>"
					+ "<osType>linux-x64</osType><productLineId>vpx</productLineId><apiType>VirtualCenter</apiType><apiVersion>6.7</apiVersion></about>"
					+ "<sessionManager type=\"SessionManager\">SessionManager</sessionManager><searchIndex type=\"SearchIndex\">SearchIndex</searchIndex></returnval>";
			break;
		case "Login":
			if (!USER.equals(text(call, "userName")) || !PASSWORD.equals(text(call, "password"))) {
				fault(ex, "InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
				return;
			}
			result = "<returnval><key>" + UUID.randomUUID() + "</key><userName>" + USER + "</userName><fullName>Administrator</fullName><loginTime>" + java.time.Instant.now()
					+ "</loginTime><lastActiveTime>" + java.time.Instant.now() + "</lastActiveTime><locale>en</locale><messageLocale>en</messageLocale></returnval>";
			break;
		case "Logout":
		case "ShutdownGuest":
		case "MarkAsTemplate":
		case "MarkAsVirtualMachine":
		case "RenameSnapshot":
			if (op.equals("ShutdownGuest") && !"poweredOn".equals(target.get("powerState"))) {
				fault(ex, "InvalidPowerState", "The attempted operation cannot be performed in the current state (" + target.get("powerState") + ").");
				return;
			}
			// The guest shutdown completes at once here, with no check for running guest tools;
			// vCenter only starts the shutdown and needs the tools running.
			if (op.equals("ShutdownGuest"))
				target.props.put("powerState", "poweredOff");
			if (op.startsWith("MarkAs")) {
				target.props.put("template", String.valueOf(op.equals("MarkAsTemplate")));
				if (op.equals("MarkAsVirtualMachine"))
					target.props.put("pool", text(call, "pool"));
			}
			if (op.equals("RenameSnapshot")) {
				target.name = text(call, "name") == null ? target.name : text(call, "name");
				if (text(call, "description") != null)
					target.props.put("description", text(call, "description"));
			}
			result = "";
			break;
		case "FindByUuid":
			result = "";
			// Only the uuid argument is read; the datacenter, vmSearch and instanceUuid arguments
			// of vCenter's FindByUuid are ignored, so hosts are never returned and BIOS and
			// instance UUIDs are not told apart.
			for (Obj o : inventory.values())
				if ("VirtualMachine".equals(o.type) && o.get("uuid").equalsIgnoreCase(text(call, "uuid")))
					result = "<returnval type=\"VirtualMachine\">" + o.id + "</returnval>";
			break;
		case "ReconfigVM_Task":
		case "RemoveSnapshot_Task":
		case "RevertToSnapshot_Task":
		case "RevertToCurrentSnapshot_Task":
			result = "<returnval type=\"Task\">" + task(op, target, call) + "</returnval>";
			break;
		case "RetrieveProperties":
			result = retrieveProperties(call);
			break;
		default:
			fault(ex, "NotImplemented", op + " is not implemented by the vCenter stand-in.");
			return;
		}
		send(ex, 200, "text/xml; charset=utf-8", String.format(ENVELOPE, "<" + op + "Response xmlns=\"urn:vim25\">" + result + "</" + op + "Response>"));
	}

	private static void fault(HttpExchange ex, String type, String message) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", String.format(ENVELOPE, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(message)
				+ "</faultstring><detail><" + type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + type + "\"></" + type + "Fault></detail></soapenv:Fault>"));
	}

	/** Runs the task's change at once and keeps a Task object whose info tells success or the error. */
	private String task(String op, Obj target, Element call) {
		String error = null;
		Obj vm = target;
		while (vm != null && !"VirtualMachine".equals(vm.type))
			vm = inventory.get(vm.parent);
		if (op.equals("ReconfigVM_Task")) {
			// Only disk capacity changes in deviceChange are applied; other spec fields such as
			// numCPUs or memoryMB are ignored, which vCenter would apply.
			for (Element change : children(child(call, "spec"), "deviceChange")) {
				Element device = child(change, "device");
				Obj disk = inventory.get(vm.id + ":" + text(device, "key"));
				long size = Long.parseLong(text(device, "capacityInKB"));
				if (disk == null)
					error = "The device '" + text(device, "key") + "' is not found.";
				else if (size < Long.parseLong(disk.get("capacityInKB")))
					error = "The operation is not supported on the object.";
				else
					disk.props.put("capacityInKB", String.valueOf(size));
			}
		} else if (op.equals("RevertToCurrentSnapshot_Task") && vm.get("currentSnapshot") == null) {
			error = "The object or item referred to could not be found.";
		} else if (op.startsWith("Revert")) {
			Obj snapshot = op.equals("RevertToSnapshot_Task") ? target : inventory.get(vm.get("currentSnapshot"));
			vm.props.put("currentSnapshot", snapshot.id);
			vm.props.put("powerState", snapshot.get("state"));
		} else {
			boolean removeChildren = Boolean.parseBoolean(text(call, "removeChildren"));
			for (Obj o : new ArrayList<>(inventory.values()))
				if (target.id.equals(o.parent) && "VirtualMachineSnapshot".equals(o.type)) {
					if (removeChildren)
						remove(o, vm);
					else
						o.parent = target.parent;
				}
			remove(target, vm);
		}
		// The task is created already finished, in success or error, with none of the queued or
		// running states that vCenter's asynchronous tasks pass through.
		String id = "task-" + (++tasks);
		Obj task = new Obj("Task", id, null, op);
		task.props.put("state", error == null ? "success" : "error");
		task.props.put("error", error);
		task.props.put("entity", vm.id);
		inventory.put(id, task);
		return id;
	}

	/** Drops a snapshot and its subtree; the VM's current snapshot moves to the removed one's parent. */
	private void remove(Obj snapshot, Obj vm) {
		for (Obj o : new ArrayList<>(inventory.values()))
			if (snapshot.id.equals(o.parent))
				remove(o, vm);
		inventory.remove(snapshot.id);
		if (snapshot.id.equals(vm.get("currentSnapshot")))
			vm.props.put("currentSnapshot", inventory.containsKey(snapshot.parent) && !snapshot.parent.equals(vm.id) ? snapshot.parent : null);
	}

	/**
	 * Answers each ObjectSpec: the object itself, or with a traversal (selectSet) every object below it,
	 * kept where a PropertySpec names its type (a vApp is also a ResourcePool), with the asked properties that are set.
	 */
	private String retrieveProperties(Element call) {
		StringBuilder out = new StringBuilder();
		for (Element specSet : children(call, "specSet")) {
			for (Element objectSet : children(specSet, "objectSet")) {
				Obj root = inventory.get(text(objectSet, "obj"));
				List<Obj> found = new ArrayList<>();
				if (!"true".equals(text(objectSet, "skip")))
					found.add(root);
				// Any selectSet counts as a full traversal of everything below the root, whatever
				// TraversalSpec paths it names, while vCenter follows only the named paths.
				if (child(objectSet, "selectSet") != null)
					for (Obj o : inventory.values())
						if (!o.type.startsWith("Virtual") || o.type.equals("VirtualMachine") || o.type.equals("VirtualApp"))
							for (Obj up = inventory.get(o.parent); up != null; up = inventory.get(up.parent))
								if (up == root) {
									found.add(o);
									break;
								}
				for (Obj o : found)
					for (Element propSet : children(specSet, "propSet"))
						if (isA(o.type, text(propSet, "type"))) {
							out.append("<returnval><obj type=\"").append(o.type).append("\">").append(o.id).append("</obj>");
							for (Element path : children(propSet, "pathSet")) {
								String val = property(o, path.getTextContent());
								if (val != null)
									out.append("<propSet><name>").append(path.getTextContent()).append("</name>").append(val).append("</propSet>");
							}
							out.append("</returnval>");
						}
			}
		}
		return out.toString();
	}

	private static boolean isA(String type, String wanted) {
		return type.equals(wanted) || type.equals("VirtualApp") && wanted.equals("ResourcePool");
	}

	/** The value of one property path as a typed &lt;val&gt;, or null when it is unset. */
	private String property(Obj o, String path) {
		switch (path) {
		case "name":
			return "<val xsi:type=\"xsd:string\">" + esc(o.name) + "</val>";
		case "parent":
			return o.parent == null ? null : "<val type=\"" + inventory.get(o.parent).type + "\" xsi:type=\"ManagedObjectReference\">" + o.parent + "</val>";
		case "resourcePool":
			for (Obj pool : inventory.values())
				if (pool.type.equals("ResourcePool") && o.id.equals(pool.parent) || pool.id.equals(o.get("pool")))
					return "<val type=\"" + pool.type + "\" xsi:type=\"ManagedObjectReference\">" + pool.id + "</val>";
			return null;
		case "config":
			StringBuilder devices = new StringBuilder();
			for (Obj d : inventory.values())
				if (d.type.equals("VirtualDisk") && o.id.equals(d.parent))
					devices.append(String.format("<device xsi:type=\"VirtualDisk\"><key>%s</key><deviceInfo><label>%s</label><summary>%,d KB</summary></deviceInfo>"
							+ "<backing xsi:type=\"VirtualDiskFlatVer2BackingInfo\"><fileName>%s</fileName><diskMode>persistent</diskMode></backing>"
							+ "<controllerKey>%s</controllerKey><unitNumber>%s</unitNumber><capacityInKB>%s</capacityInKB></device>", d.id.substring(d.id.indexOf(':') + 1), esc(d.name),
							Long.parseLong(d.get("capacityInKB")), esc(d.get("fileName")), d.get("controllerKey"), d.get("unitNumber"), d.get("capacityInKB")));
			return String.format("<val xsi:type=\"VirtualMachineConfigInfo\"><name>%s</name><uuid>%s</uuid><template>%s</template><hardware><numCPU>%s</numCPU>"
					+ "<numCoresPerSocket>%s</numCoresPerSocket><memoryMB>%s</memoryMB>%s</hardware><cpuHotAddEnabled>%s</cpuHotAddEnabled>"
					+ "<cpuHotRemoveEnabled>%s</cpuHotRemoveEnabled><memoryHotAddEnabled>%s</memoryHotAddEnabled></val>", esc(o.name), o.get("uuid"), o.get("template"), o.get("numCPU"),
					o.get("numCoresPerSocket"), o.get("memoryMB"), devices, o.get("cpuHotAdd"), o.get("cpuHotRemove"), o.get("memoryHotAdd"));
		case "snapshot":
			String tree = snapshotTree(o, o, "rootSnapshotList");
			return tree.isEmpty() ? null
					: "<val xsi:type=\"VirtualMachineSnapshotInfo\">" + (o.get("currentSnapshot") == null ? ""
							: "<currentSnapshot type=\"VirtualMachineSnapshot\">" + o.get("currentSnapshot") + "</currentSnapshot>") + tree + "</val>";
		case "info":
			// queueTime is the moment of each property read, not a fixed time of queuing as
			// vCenter reports.
			return String.format("<val xsi:type=\"TaskInfo\"><key>%s</key><task type=\"Task\">%1$s</task><descriptionId>%s</descriptionId><entity type=\"VirtualMachine\">%s</entity>"
					+ "<state>%s</state><cancelled>false</cancelled><cancelable>false</cancelable>%s<queueTime>%s</queueTime></val>", o.id, o.name, o.get("entity"), o.get("state"),
					o.get("error") == null ? "" : "<error><fault xsi:type=\"SystemError\"><reason>" + esc(o.get("error")) + "</reason></fault><localizedMessage>" + esc(o.get("error"))
							+ "</localizedMessage></error>", java.time.Instant.now());
		default:
			return null;
		}
	}

	/** The snapshots whose parent is the given VM or snapshot, each as a tag element holding its own children. */
	private String snapshotTree(Obj parent, Obj vm, String tag) {
		StringBuilder out = new StringBuilder();
		for (Obj s : inventory.values())
			if (s.type.equals("VirtualMachineSnapshot") && parent.id.equals(s.parent))
				out.append(String.format("<%s><snapshot type=\"VirtualMachineSnapshot\">%s</snapshot><vm type=\"VirtualMachine\">%s</vm><name>%s</name>"
						+ "<description>%s</description><id>%s</id><createTime>%s</createTime><state>%s</state><quiesced>false</quiesced>%s</%1$s>", tag, s.id, vm.id, esc(s.name),
						esc(s.get("description")), s.id.replaceAll("\\D", ""), s.get("createTime"), s.get("state"), snapshotTree(s, vm, "childSnapshotList")));
		return out.toString();
	}

	private static Element child(Element parent, String name) {
		List<Element> all = children(parent, name);
		return all.isEmpty() ? null : all.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				out.add((Element) n);
		return out;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
