// The stand-in host's runner: does the host's part for one step. It finds the step's Meta by its @Step id on the
// classpath (how a part is registered with the host), loads the settings with loadXML, creates Data and Step through
// the Meta, init, feeds the rows of a CSV file (header = field names), calls processRow until it returns false,
// dispose. Usage: run-step STEP.xml [INPUT.csv]; prints the output rows as CSV on stdout, error rows and the log
// on stderr, and exits 1 when the step reported errors.
package stubs.host;

import com.ixbenex.ps.core.annotations.Step;
import com.ixbenex.ps.core.row.RowMeta;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.row.value.ValueMetaString;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class Runner {
	private static final String PLUGIN_PACKAGE = "com/ixbenex/ps";
	private static Map<String, Class<?>> registry;

	private Runner() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: run-step STEP.xml [INPUT.csv]");
			System.exit(2);
		}
		RunResult result = run(Paths.get(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println(Csv.line(result.fields()));
		result.rows().forEach(row -> System.out.println(Csv.line(row)));
		for (RunResult.ErrorRow error : result.errors()) {
			System.err.println("error row: " + Csv.line(error.values()) + " | message: " + error.message() + " | code: "
					+ error.code());
		}
		System.err.print(result.log());
		System.exit(result.failed() || !result.errors().isEmpty() ? 1 : 0);
	}

	/** Runs the step of stepXml on the rows of inputCsv (none when null). */
	public static RunResult run(Path stepXml, Path inputCsv) throws Exception {
		StepMeta stepMeta = load(stepXml, inputCsv);
		WorkflowMeta workflowMeta = stepMeta.getParentWorkflowMeta();
		StepMetaInterface meta = stepMeta.getStepMetaInterface();
		StepDataInterface data = meta.getStepData();
		StepInterface step = meta.getStep(stepMeta, data, 0, workflowMeta, new Workflow());
		BaseStep base = (BaseStep) step;
		RunResult result = new RunResult();
		List<List<String>> csv = inputCsv == null ? List.of() : Csv.read(inputCsv);
		List<Object[]> rows = csv.stream().skip(1).map(r -> r.stream().map(v -> v.isEmpty() ? null : v).toArray())
				.collect(Collectors.toList());
		base.setInput(workflowMeta.getPrevStepFields(stepMeta), rows, result);
		boolean initialized = step.init(meta, data);
		try {
			while (initialized && !base.isStopped() && step.processRow(meta, data)) {
				// the step reads its next row
			}
		} catch (Exception e) {
			base.logError("Unexpected error: " + e.getMessage(), e);
			base.setErrors(1L);
			base.stopAll();
		} finally {
			step.dispose(meta, data);
		}
		result.finish(initialized, !initialized || base.getErrors() > 0, base.getLog());
		return result;
	}

	/**
	 * Reads a step's settings file, {@code <step><name/><type/>...settings...</step>}, into a step of a new
	 * workflow whose variables are the Java system properties and Internal.Entry.Current.Directory (the settings
	 * file's folder), and whose previous-step fields are the CSV's header fields.
	 */
	public static StepMeta load(Path stepXml, Path inputCsv) throws Exception {
		Element stepnode = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stepXml.toFile())
				.getDocumentElement();
		String id = XMLHandler.getTagValue(stepnode, "type");
		StepMetaInterface meta = (StepMetaInterface) metaClass(id).getConstructor().newInstance();
		meta.loadXML(stepnode, new ArrayList<>(), null);

		String fileName = stepXml.getFileName().toString();
		WorkflowMeta workflowMeta = new WorkflowMeta(fileName.replaceFirst("\\.[^.]*$", ""));
		System.getProperties().forEach((k, v) -> workflowMeta.setVariable(k.toString(), v.toString()));
		workflowMeta.setVariable("Internal.Entry.Current.Directory",
				stepXml.toAbsolutePath().getParent().toString());
		RowMetaInterface fields = new RowMeta();
		if (inputCsv != null) {
			List<List<String>> csv = Csv.read(inputCsv);
			(csv.isEmpty() ? List.<String>of() : csv.get(0)).forEach(f -> fields.addValueMeta(new ValueMetaString(f)));
		}
		workflowMeta.setInputFields(fields);

		StepMeta stepMeta = new StepMeta(id, XMLHandler.getTagValue(stepnode, "name"), meta);
		stepMeta.setParentWorkflowMeta(workflowMeta);
		workflowMeta.addStep(stepMeta);
		return stepMeta;
	}

	/** Writes the step back as {@code <step><name/><type/>} and its Meta's getXML(). */
	public static void save(StepMeta stepMeta, Path stepXml) throws Exception {
		String xml = "<step>" + System.lineSeparator() + "  " + XMLHandler.addTagValue("name", stepMeta.getName()) + "  "
				+ XMLHandler.addTagValue("type", stepMeta.getStepID()) + stepMeta.getStepMetaInterface().getXML()
				+ "</step>" + System.lineSeparator();
		Files.write(stepXml, xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The Meta class registered under a @Step id. */
	public static synchronized Class<?> metaClass(String id) throws IOException {
		if (registry == null) {
			registry = scan();
		}
		Class<?> metaClass = registry.get(id);
		if (metaClass == null) {
			throw new IllegalArgumentException("No step plug-in with id '" + id + "' on the classpath");
		}
		return metaClass;
	}

	private static Map<String, Class<?>> scan() throws IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		List<String> classNames = new ArrayList<>();
		Enumeration<URL> roots = loader.getResources(PLUGIN_PACKAGE);
		for (URL root : Collections.list(roots)) {
			if ("jar".equals(root.getProtocol())) {
				try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
					jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(PLUGIN_PACKAGE)).forEach(classNames::add);
				}
			} else {
				Path dir = Paths.get(URI.create(root.toString()));
				Path base = dir.getParent().getParent().getParent();
				try (Stream<Path> files = Files.walk(dir)) {
					files.map(f -> base.relativize(f).toString().replace(File.separatorChar, '/')).forEach(classNames::add);
				}
			}
		}
		Map<String, Class<?>> found = new HashMap<>();
		for (String name : classNames) {
			if (!name.endsWith(".class") || name.contains("$")) {
				continue;
			}
			try {
				Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
				Step step = c.getAnnotation(Step.class);
				if (step != null) {
					found.put(step.id(), c);
				}
			} catch (Throwable e) {
				// a class that cannot be loaded here registers nothing
			}
		}
		return found;
	}
}
