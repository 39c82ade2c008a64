// Test helper for the parts' dialog tests: drives a step dialog opened through DialogRunner.open, as a user would.
package stubs.host;

import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.ui.core.widget.StyledTextComp;
import com.ixbenex.ps.ui.core.widget.TableView;
import com.ixbenex.ps.ui.core.widget.TextVar;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Opens a step dialog through {@link DialogRunner#open} on an SWT thread of its own and drives it from the test
 * thread. A widget is named by the dialog's field ("wStepname", or a path such as "connection.wHostName"), by a
 * button's text, or by the text of the label in front of it. Each action returns once the dialog has handled it or
 * has opened a nested dialog (ErrorDialog, EnterSelectionDialog, its own shell, a native MessageBox) to act in next.
 * <pre>
 * DialogDriver d = DialogDriver.open(stepXml, null);        // needs DISPLAY (Xvfb)
 * d.set("connection.wHostName", "srv1");                    // Text, Combo, ComboVar, TextVar, SecuredComboVar...
 * d.clickCell("wOutputFields", 0, 1);                       // TableView cell: row from 0, data column from 1
 * DialogDriver pick = d.shell("Select");                    // nested shell by title
 * pick.select(null, "Drive"); pick.click("OK");
 * d.click("wOK");
 * String msg = d.messageBox(SWT.OK);                        // native MessageBox: its text, answered with SWT.OK
 * assertEquals("step", d.result());                         // what open() returned: the step name, null on Cancel
 * </pre>
 */
public final class DialogDriver {
	private static final long TIMEOUT_MS = 20_000;
	private static Display display;

	private final Shell shell;
	private final Object dialog;
	private final CompletableFuture<String> result;

	private DialogDriver(Shell shell, Object dialog, CompletableFuture<String> result) {
		this.shell = shell;
		this.dialog = dialog;
		this.result = result;
	}

	/** Opens the dialog of the step in stepXml (previous-step fields from the CSV's header) and waits for it. */
	public static DialogDriver open(Path stepXml, Path inputCsv) {
		Display d = display();
		List<Shell> before = Arrays.asList(ui(d::getShells));
		CompletableFuture<String> result = new CompletableFuture<>();
		d.asyncExec(() -> {
			try {
				result.complete(DialogRunner.open(stepXml, inputCsv));
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		Shell shell = waitFor(() -> {
			if (result.isDone()) {
				throw new AssertionError("the dialog closed at once: " + result.join());
			}
			return newest(before, null);
		});
		return new DialogDriver(shell, DialogRunner.dialog, result);
	}

	/** The step name the dialog returned (null on Cancel), once it has closed. */
	public String result() throws Exception {
		return result.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}

	/** Waits for a shell opened over this one whose title contains the text (any title for null). */
	public DialogDriver shell(String title) {
		List<Shell> known = ui(() -> {
			List<Shell> shells = new ArrayList<>();
			for (Shell s = shell; s != null; s = s.getParent() instanceof Shell ? (Shell) s.getParent() : null) {
				shells.add(s);
			}
			return shells;
		});
		return new DialogDriver(waitFor(() -> newest(known, title)), null, result);
	}

	public void set(String key, String value) {
		act(key, c -> {
			if (c instanceof SecuredComboVar) {
				((SecuredComboVar) c).setValue(value);
			} else if (c instanceof Combo && (c.getStyle() & SWT.READ_ONLY) != 0) {
				((Combo) c).select(Arrays.asList(((Combo) c).getItems()).indexOf(value));
				c.notifyListeners(SWT.Selection, new Event());
			} else {
				invoke(c, "setText", value);
			}
		});
	}

	/** The text of a widget; for a SecuredComboVar its value, for a check box or radio "true" or "false". */
	public String get(String key) {
		return ui(() -> {
			Control c = find(key);
			if (c instanceof SecuredComboVar) {
				return ((SecuredComboVar) c).getValue();
			}
			if (c instanceof Button && (c.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				return String.valueOf(((Button) c).getSelection());
			}
			return (String) invoke(c, "getText");
		});
	}

	/** The items a Combo, CCombo, ComboVar or List offers (key null: the first List, as in EnterSelectionDialog). */
	public List<String> items(String key) {
		return ui(() -> Arrays.asList((String[]) invoke(inner(key == null ? first(shell, org.eclipse.swt.widgets.List.class) : find(key)), "getItems")));
	}

	/** Selects an item of a Combo, CCombo, ComboVar or List (key null: the first List) and tells its listeners. */
	public void select(String key, String item) {
		act(key, c -> {
			Control inner = inner(key == null ? first(shell, org.eclipse.swt.widgets.List.class) : c);
			int index = Arrays.asList((String[]) invoke(inner, "getItems")).indexOf(item);
			if (index < 0) {
				throw new AssertionError(item + " is not offered by " + key);
			}
			invoke(inner, "select", index);
			inner.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Clicks a button; a check box or radio (or a SecuredComboVar's check box) changes its selection first. */
	public void click(String key) {
		act(key, c -> {
			Button button = c instanceof Button ? (Button) c : first((Composite) c, Button.class);
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Gives a widget the focus event (what some dialogs fill their drop-downs on). */
	public void focus(String key) {
		act(key, c -> inner(c).notifyListeners(SWT.FocusIn, new Event()));
	}

	/** Clicks a TableView cell, as the mouse does: row from 0 (the row count adds a row), data column from 1. */
	public void clickCell(String key, int row, int column) {
		act(key, c -> {
			Table table = ((TableView) c).table;
			TableItem item = table.getItem(Math.min(row, table.getItemCount() - 1));
			Rectangle cell = item.getBounds(column);
			Event e = new Event();
			e.button = 1;
			e.x = cell.x + Math.max(cell.width, 2) / 2;
			e.y = cell.y + cell.height / 2 + (row < table.getItemCount() ? 0 : table.getItemHeight() * 2);
			table.notifyListeners(SWT.MouseDown, e);
		});
	}

	/** Types a value into a TableView cell through its editor. */
	public void editCell(String key, int row, int column, String value) {
		clickCell(key, row, column);
		act(key, c -> {
			Control editor = first(((TableView) c).table, Control.class);
			invoke(editor, "setText", value);
			editor.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	/** The TableView's rows that hold data, as their data columns' texts. */
	public List<List<String>> cells(String key) {
		return ui(() -> {
			TableView view = (TableView) find(key);
			List<List<String>> rows = new ArrayList<>();
			for (int i = 0; i < view.nrNonEmpty(); i++) {
				List<String> row = new ArrayList<>();
				for (int col = 1; col < view.table.getColumnCount(); col++) {
					row.add(view.getNonEmpty(i).getText(col));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	/** All the text the shell shows in labels and text fields, one per line (e.g. an ErrorDialog's message). */
	public String text() {
		return ui(() -> {
			StringBuilder text = new StringBuilder();
			collectText(shell, text);
			return text.toString();
		});
	}

	/** Runs code on the SWT thread, e.g. to read a value the other methods do not give. */
	public static <T> T ui(Callable<T> code) {
		Object[] out = new Object[1];
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		display().asyncExec(() -> {
			try {
				out[0] = code.call();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			// while a native MessageBox runs its own GTK loop, SWT can miss the wake-up of a posted call:
			// post again until it has run
			while (!done.await(100, TimeUnit.MILLISECONDS)) {
				display().asyncExec(() -> { });
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw failure[0] instanceof AssertionError ? (AssertionError) failure[0] : new AssertionError(failure[0]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) out[0];
		return value;
	}

	/**
	 * Waits for a native SWT MessageBox (a GTK dialog, not an SWT Shell), returns its message and closes it with
	 * the button given (SWT.OK, SWT.CANCEL, SWT.YES, ...; what its open() returns). It is reached through GTK from
	 * the SWT thread, which keeps running the tests' calls while MessageBox.open() waits.
	 */
	public String messageBox(int button) {
		return waitFor(() -> ui(() -> {
			long list = GTK.gtk_window_list_toplevels();
			try {
				for (long l = list; l != 0; l = OS.g_list_next(l)) {
					long window = OS.g_list_data(l);
					if ("GtkMessageDialog".equals(string(OS.g_type_name(OS.G_OBJECT_TYPE(window)), false))
							&& GTK.gtk_widget_get_visible(window)) {
						String message = property(window, "secondary-text");
						message = message == null ? property(window, "text") : message;
						OS.g_signal_emit_by_name(window, "response\0".getBytes(StandardCharsets.UTF_8), (long) button);
						return message;
					}
				}
				return null;
			} finally {
				OS.g_list_free(list);
			}
		}));
	}

	private static String property(long object, String name) {
		long[] value = new long[1];
		OS.g_object_get(object, (name + "\0").getBytes(StandardCharsets.UTF_8), value, 0);
		return string(value[0], true);
	}

	private static String string(long pointer, boolean free) {
		if (pointer == 0) {
			return null;
		}
		byte[] bytes = new byte[C.strlen(pointer)];
		C.memmove(bytes, pointer, bytes.length);
		if (free) {
			OS.g_free(pointer);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private interface Action {
		void run(Control control) throws Exception;
	}

	/** Acts on the SWT thread without waiting for nested dialogs, then waits until the SWT thread is free again. */
	private void act(String key, Action action) {
		Control control = key == null ? null : ui(() -> find(key));
		Throwable[] failure = new Throwable[1];
		display().asyncExec(() -> {
			try {
				action.run(control);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		ui(() -> null);
		if (failure[0] != null) {
			throw new AssertionError("on " + key + ": " + failure[0], failure[0]);
		}
	}

	private Control find(String key) throws Exception {
		Object value = dialog;
		for (String name : key.split("\\.")) {
			value = value == null ? null : field(value, name);
		}
		if (value instanceof Control) {
			return (Control) value;
		}
		Control found = byText(shell, key.replace("&", "").trim());
		if (found == null) {
			throw new AssertionError("no widget " + key + " in " + shell.getText());
		}
		return found;
	}

	private static Object field(Object owner, String name) throws IllegalAccessException {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(owner);
				}
			}
		}
		return null;
	}

	/** The button with that text, or the widget after the label with that text (a ':' after it may be left off). */
	private static Control byText(Composite parent, String text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			Control c = children[i];
			String own = c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : null;
			if (own != null && own.replace("&", "").replaceFirst("\\s*:?\\s*$", "").equals(text.replaceFirst(":$", ""))) {
				if (c instanceof Button) {
					return c;
				}
				if (parent instanceof SecuredComboVar) {
					return parent;
				}
				for (int j = i + 1; j < children.length; j++) {
					if (!(children[j] instanceof Label)) {
						return children[j];
					}
				}
			}
			Control inner = c instanceof Composite ? byText((Composite) c, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static <T> T first(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T inner = c instanceof Composite ? first((Composite) c, type) : null;
			if (inner != null) {
				return inner;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + parent);
	}

	/** The control that holds the value of the host's composite widgets. */
	private static Control inner(Control c) {
		if (c instanceof ComboVar || c instanceof SecuredComboVar) {
			return first((Composite) c, CCombo.class);
		}
		return c instanceof TextVar ? first((Composite) c, Text.class)
				: c instanceof StyledTextComp ? first((Composite) c, StyledText.class) : c;
	}

	private static Object invoke(Object target, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean fits = m.getName().equals(method) && types.length == args.length;
			for (int i = 0; fits && i < types.length; i++) {
				fits = types[i] == int.class ? args[i] instanceof Integer : types[i].isInstance(args[i]);
			}
			if (fits) {
				return m.invoke(target, args);
			}
		}
		throw new AssertionError(target.getClass().getSimpleName() + " has no " + method);
	}

	private static void collectText(Composite parent, StringBuilder text) {
		for (Control c : parent.getChildren()) {
			String own = c instanceof Label ? ((Label) c).getText()
					: c instanceof Text ? ((Text) c).getText() : c instanceof StyledText ? ((StyledText) c).getText() : null;
			if (own != null && !own.isEmpty()) {
				text.append(own).append('\n');
			}
			if (c instanceof Composite) {
				collectText((Composite) c, text);
			}
		}
	}

	private static Shell newest(List<Shell> known, String title) {
		return ui(() -> {
			Shell found = null;
			for (Shell s : display().getShells()) {
				if (!known.contains(s) && s.isVisible() && (title == null || s.getText().contains(title))) {
					found = s;
				}
			}
			return found;
		});
	}

	private static <T> T waitFor(Supplier<T> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			T value = condition.get();
			if (value != null) {
				return value;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for a dialog");
	}

	/** One SWT thread for all the tests of a JVM. */
	private static synchronized Display display() {
		if (display == null) {
			CompletableFuture<Display> ready = new CompletableFuture<>();
			Thread thread = new Thread(() -> {
				Display d = new Display();
				ready.complete(d);
				while (true) {
					try {
						if (!d.readAndDispatch()) {
							d.sleep();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}, "swt");
			thread.setDaemon(true);
			thread.start();
			display = ready.join();
		}
		return display;
	}
}
