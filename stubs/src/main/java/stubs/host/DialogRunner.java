// The stand-in host's dialog start: opens a step's settings dialog on its settings file, as the host does when a
// step is edited, and writes the settings back on OK. Usage: run-step --dialog STEP.xml [INPUT.csv] (the CSV's
// header gives the fields of the previous step).
package stubs.host;

import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.StepDialogInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class DialogRunner {
	/** The dialog being shown, for the tests' DialogDriver. */
	static volatile StepDialogInterface dialog;

	private DialogRunner() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: run-step --dialog STEP.xml [INPUT.csv]");
			System.exit(2);
		}
		String stepname = open(Paths.get(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println(stepname == null ? "Cancelled: " + args[0] + " unchanged" : "Saved step " + stepname + " to " + args[0]);
	}

	/** Opens the dialog of the step in stepXml; OK saves it there. Returns the step name, or null on Cancel. */
	public static String open(Path stepXml, Path inputCsv) throws Exception {
		StepMeta stepMeta = Runner.load(stepXml, inputCsv);
		StepMetaInterface meta = stepMeta.getStepMetaInterface();
		String dialogClass = meta.getDialogClassName();
		if (dialogClass == null || dialogClass.isBlank()) {
			dialogClass = meta.getClass().getName().replaceFirst("^com\\.ixbenex\\.ps\\.", "com.ixbenex.ps.ui.")
					.replaceFirst("Meta$", "Dialog");
		}
		Shell parent = new Shell(Display.getDefault());
		try {
			dialog = (StepDialogInterface) Class.forName(dialogClass, true, meta.getClass().getClassLoader())
					.getConstructor(Shell.class, Object.class, WorkflowMeta.class, String.class)
					.newInstance(parent, meta, stepMeta.getParentWorkflowMeta(), stepMeta.getName());
			String stepname = dialog.open();
			if (stepname != null) {
				stepMeta.setName(stepname);
				Runner.save(stepMeta, stepXml);
			}
			return stepname;
		} finally {
			dialog = null;
			parent.dispose();
		}
	}
}
