/*
 * Runs an element spy. When started, it registers a global native keyboard hook. A Shift-modified
 * key press or the backquote key then asks WinController to detect an element using the active
 * pattern, and the result is shown in a StepGeneratorView on the SWT thread. Static volatile flags
 * hold state that the hook thread reads; instance fields hold the step dialog the spy is bound to.
 * inspectElement toggles the spy, updateStepDataInSpy binds a step before a step-scoped run, and
 * resetSpyIfRunning, disposeStepSpy and WindowsSpyOnDestroy tear it down.
 */
package com.ixbenex.ps.ui.windowsapp.spy;

import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.studio.ProcessStudio;
import com.ixbenex.ps.ui.windowsapp.spy.views.StepGeneratorView;
import com.ixbenex.ps.ui.windowsapp.spy.views.WindowsSpyToolbar;
import com.ixbenex.ps.ui.workflow.step.BaseStepDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.common.UICommonControls;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.elementaction.ElementActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.mouseaction.MouseActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.tableaction.TableActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.textreadaction.TextReadActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.textwriteaction.TextWriteActionDialog;
import com.ixbenex.ps.ui.workflow.steps.windowsapp.windowaction.WindowActionDialog;
import com.ixbenex.ps.windows.ElementData;
import com.ixbenex.ps.windows.WinController;
import com.ixbenex.ps.workflow.steps.windowsapp.engine.Utils;

import java.util.HashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.jnativehook.mouse.NativeMouseEvent;
import org.jnativehook.mouse.NativeMouseListener;
import org.jnativehook.mouse.NativeMouseMotionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsSpyController {

	private static Class<?> PKG = WindowsSpyController.class;

	/**
	 * Holds the single instance that getInstance creates lazily.
	 */
	public static WindowsSpyController wsController;

	private static final Logger logger = LoggerFactory.getLogger(WindowsSpyController.class);
	/**
	 * True while the spy is running. startElementSpy sets it and resetElementInspector clears it.
	 * It is volatile because the native hook listener reads it on the hook's own thread.
	 */
	public static volatile boolean highlightingElement = false;
	public static volatile boolean hoveringElement = false;
	/**
	 * Keeps the listeners from being added again on later starts, because the hook itself is
	 * unregistered and registered again on each run.
	 */
	public static boolean nativeHookRegistered = false;
	/**
	 * The selector passed to startElementDetection; it is null when the bound step has no
	 * supported pattern.
	 */
	public static volatile String activeSpyPattern = null;
	public String[] location;
	private WindowsSpyToolbar windowsSpyToolbar;
	private StepGeneratorView stepGeneratorView;
	/**
	 * True while the spy is bound to one step dialog, set by updateStepDataInSpy.
	 */
	private Boolean isRestrictedSpy = false;
	private String currentStepName;
	private String currentStepAlias;
	private BaseStepDialog baseStepDialog;
	private HashMap<String, String> currentAdditionalInfo;
	private Boolean isDestElement = false;
	/**
	 * The element latched by the last detection. While it is non-null, further key presses do not
	 * detect until a Shift or backquote release clears it.
	 */
	private volatile ElementData detectedED = null;
    private UICommonControls commonControls;

	// to make the constructor private to avoid object creation of this class
	private ProcessStudio processStudio;
	private WindowsSpyController() {
		processStudio = ProcessStudio.getInstance();
		Utils.getInstance();
		commonControls = new UICommonControls();

	}

	/**
	 * Creates the instance on the first call; every later call returns the same object.
	 */
	public static WindowsSpyController getInstance() {
		if (wsController == null) {
			wsController = new WindowsSpyController();
		}
		return wsController;
	}

	public Boolean getDestElement() {
		return isDestElement;
	}

	public void setDestElement(Boolean destElement) {
		isDestElement = destElement;
	}

	public HashMap<String, String> getCurrentAdditionalInfo() {
		return currentAdditionalInfo;
	}

	public void setCurrentAdditionalInfo(HashMap<String, String> additionalInfo) {
		this.currentAdditionalInfo = additionalInfo;
	}

	public String getCurrentStepAlias() {
		return currentStepAlias;
	}

	public void setCurrentStepAlias(String currentStepAlias) {
		this.currentStepAlias = currentStepAlias;
	}

	public void setWindowsSpyToolbar(WindowsSpyToolbar windowsSpyToolbar) {
		this.windowsSpyToolbar = windowsSpyToolbar;
	}

	public String getCurrentStepName() {
		return currentStepName;
	}

	public void setCurrentStepName(String currentStepName) {
		this.currentStepName = currentStepName;
	}

	public BaseStepDialog getBaseStepDialog() {
		return baseStepDialog;
	}

	public void setBaseStepDialog(BaseStepDialog baseStepDialog) {
		this.baseStepDialog = baseStepDialog;
	}

	public Boolean isSpyRestricted() {
		return isRestrictedSpy;
	}

	public void setSpyRestriction(Boolean restrictedSpy) {
		this.isRestrictedSpy = restrictedSpy;
	}

	/**
	 * Reuses the open view unless it is null or disposed. A new view is parented to the toolbar
	 * while that is alive, otherwise to the studio shell. On any exception the view is disposed
	 * and only the message is logged.
	 */
	private void showStepFormDialog(ElementData eleDt) {
		try {

			if (stepGeneratorView == null || stepGeneratorView.isDisposed()) {
				if (windowsSpyToolbar != null && !windowsSpyToolbar.isDisposed()) {
					stepGeneratorView = new StepGeneratorView(windowsSpyToolbar, this);

				} else {
					stepGeneratorView = new StepGeneratorView(ProcessStudio.getInstance().getShell(), this);

				}

			}

			stepGeneratorView.updateAttributeTable(eleDt);
			stepGeneratorView.open();
			stepGeneratorView.setFocus();
			stepGeneratorView.forceActive();

		} catch (Exception e) {
			if (stepGeneratorView != null && !stepGeneratorView.isDisposed()) {
				stepGeneratorView.dispose();
			}
			logger.error(e.getMessage());
		}
	}

	/**
	 * Clears the remembered window paths, stops the hook, then closes the generator view.
	 */
	public void WindowsSpyOnDestroy() {
		clearMemorizedWindowPaths();
		resetElementInspector();
		disposeStepGenerationView();

	}

	public void disposeSpyTool() {
		disposeKeyEvent();
		disposeWSToolbar();

	}

	/**
	 * Acts only when the bound step name matches compareStepName, ignoring case. Step data is
	 * cleared before restriction is turned off, so disposeStepGenerationView skips
	 * bringStepDialogToFront, which would otherwise get a null name.
	 */
	public void disposeStepSpy(String compareStepName) {
		if (StringUtils.isNotBlank(getCurrentStepName()) && getCurrentStepName().equalsIgnoreCase(compareStepName)) {
			resetStepDataInSpy();
			setSpyRestriction(false);
			disposeKeyEvent();
			disposeStepGenerationView();

		}

	}

	/**
	 * While restricted, focus first returns to the bound step dialog, so currentStepName and
	 * baseStepDialog must be set.
	 */
	public void disposeStepGenerationView() {
		if (isSpyRestricted()) {
			bringStepDialogToFront(this.currentStepName);

		}
		if (stepGeneratorView != null && !stepGeneratorView.isDisposed()) {
			stepGeneratorView.getShell().dispose();
		}

	}

	public void disposeWSToolbar() {
		if (windowsSpyToolbar != null && !windowsSpyToolbar.isDisposed()) {
			windowsSpyToolbar.getShell().dispose();
		}

	}

	public void disposeKeyEvent() {
		if (highlightingElement) {
			resetElementInspector();
		}

	}

	/**
	 * Draws the whole source into a width by height image with high interpolation. It disposes the
	 * input image, so the caller must not use that image afterwards and owns the returned one.
	 */
	public Image resize(Image image, int width, int height) {
		Image scaled = new Image(Display.getDefault(), width, height);
		GC gc = new GC(scaled);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
		gc.dispose();
		image.dispose();
		return scaled;
	}

	/**
	 * IsStep selects step-dialog mode. In that mode a restricted running spy stops, and a
	 * restricted idle spy starts, first showing the form if an element is given. An unrestricted
	 * running spy shows an error box, and an unrestricted idle spy does nothing. Otherwise the
	 * step is unbound and the spy toggles. Returns true only when this call started the spy.
	 */
	public boolean inspectElement(ElementData currentElement, Shell shell, boolean IsStep) {
		boolean state=false;
		try {
			WinController.GetInstance(5);

			if (IsStep) {

				if (isSpyRestricted() && highlightingElement) {
					disposeStepGenerationView();
					setSpyRestriction(false);
				} else if (isSpyRestricted() && !highlightingElement) {
					setSpyRestriction(true);
					if (currentElement != null) {
						showStepFormDialog(currentElement);
						stepGeneratorView.forceFocus();
						stepGeneratorView.forceActive();
					}

					else if (null != currentAdditionalInfo) {
						// Empties in place the same map object that updateStepDataInSpy stored.
						currentAdditionalInfo.clear();
					}
					startElementSpy(shell);
					state=true;
				}

				else if (highlightingElement) {
					commonControls.setMessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL,
							BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.Error"),
							BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.SpyAlreadyRunning"));
					
				}

			} else {
				if (currentStepName != null) {
					bringStepDialogToFront(currentStepName);
					resetStepDataInSpy();

				}

				if (highlightingElement) {
					setButtonImage("spyInactive.png");
					resetElementInspector();
					disposeStepGenerationView();

				} else {
					setButtonImage("spy.png");
					startElementSpy(shell);
					state = true;
				}

			}

		} catch (Exception e) {

			// Any failure leaves state false.
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Starts only when idle. If the spy is already running, only the flag is cleared and the hook
	 * stays registered.
	 */
	private void startElementSpy(Shell shell) {
		if (!highlightingElement) {
			highlightingElement = true;

			// The lookup uses the bound step name, which is null when no step is bound; an empty
			// result is treated like null.
			String patterns = Utils.getInstance().getSupportedPatternByStepName(getCurrentStepName());
			String selector = null;
			if (patterns != null && !patterns.isEmpty()) {
				selector = patterns;
			}
			getWindowElement(selector);
			showTrayNotification(shell, BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.SpyStarted"));

		} else {
			highlightingElement = false;

		}

	}

	/**
	 * The pattern is stored before registration, so the listener reads the new value.
	 * jnativehook's JUL logger is silenced, the hook is registered on every start, and the
	 * listeners are added only once.
	 */
	private void getWindowElement(String patterns) {

		try {
			activeSpyPattern = patterns;
			java.util.logging.Logger jnhLogger = java.util.logging.Logger.getLogger(GlobalScreen.class.getPackage().getName());
			jnhLogger.setLevel(Level.OFF);
			GlobalScreen.registerNativeHook();
			if (!nativeHookRegistered) {
				GlobalScreen.addNativeKeyListener(new NativeKeyListener() {

					// Counts qualifying presses since the last release. Holding Shift sends
					// presses 1, 2, 3; only press 1 detects, and releasing resets the count to 0.
					int detectionCount = 0;
					ElementData eleDt;

					@Override
					public void nativeKeyTyped(NativeKeyEvent e) {
					}

					// Triggered whenever a key is released
					// Releasing Shift or the backquote key allows the next detection
					@Override
					public void nativeKeyReleased(NativeKeyEvent e) {
						if (e.getKeyCode() == NativeKeyEvent.VC_SHIFT || e.getKeyCode() == NativeKeyEvent.VC_BACKQUOTE) {
							detectionCount = 0;
							detectedED = null;

						}

					}

					// Triggered whenever a key is pressed
					@Override
					public void nativeKeyPressed(NativeKeyEvent e) {
						// Uses the modifier mask, so any key pressed while Shift is held counts.
						boolean isShiftPressed = (e.getModifiers() & NativeKeyEvent.SHIFT_MASK) > 0;
						boolean isTildePressed = e.getKeyCode() == NativeKeyEvent.VC_BACKQUOTE;
						eleDt = null;
						if (isShiftPressed || isTildePressed) {
							detectionCount++;
							if (detectedED == null && detectionCount == 1) {
								eleDt = WinController.GetInstance(0).startElementDetection(activeSpyPattern);
								// The result is dropped if the spy stopped meanwhile or nothing
								// was found. The count is already 1, so no retry happens until a
								// release.
								if (highlightingElement && eleDt != null) {
									detectedED = eleDt;
									// syncExec blocks the hook thread until the UI thread has
									// shown the form.
									Display.getDefault().syncExec(() -> showStepFormDialog(eleDt));
									WinController.GetInstance(0).stopHighlighterOnHover();
									hoveringElement = true;
								}
							}
						}

					}
				});

				// The mouse listeners are empty; only the keyboard drives detection.
				GlobalScreen.addNativeMouseMotionListener(new NativeMouseMotionListener() {
					@Override
					public void nativeMouseMoved(NativeMouseEvent e) {
					}

					@Override
					public void nativeMouseDragged(NativeMouseEvent nativeEvent) {
					}
				});
				GlobalScreen.addNativeMouseListener(new NativeMouseListener() {
					@Override
					public void nativeMouseReleased(NativeMouseEvent nativeEvent) {

					}

					@Override
					public void nativeMousePressed(NativeMouseEvent nativeEvent) {
					}

					@Override
					public void nativeMouseClicked(NativeMouseEvent nativeEvent) {
					}
				});
				nativeHookRegistered = true;
			}

		} catch (NativeHookException e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * Loads the image from the classpath, rebuilds it with its transparency mask and scales it to
	 * 24 by 24. It then puts it on the toolbar's first child, which must be a Button, and disposes
	 * the old image after the swap.
	 */
	private void setButtonImage(String imageName) {
		if (windowsSpyToolbar != null) {
			Image image = new Image(Display.getCurrent(),
					this.getClass().getClassLoader().getResourceAsStream(imageName));
			ImageData imageData = image.getImageData();
			image.dispose();
			image = new Image(Display.getCurrent(), imageData, imageData.getTransparencyMask());
			Button btn = (Button) windowsSpyToolbar.getChildren()[0];
			Image oldImage = btn.getImage();
			btn.setImage(resize(image, 24, 24));
			if (oldImage != null && !oldImage.isDisposed()) {
				oldImage.dispose();
			}
		}

	}

	/**
	 * The flag is cleared before unregistering so the listener stops acting; a failure to
	 * unregister is ignored.
	 */
	public void resetElementInspector() {
		try {

			highlightingElement = false;
			GlobalScreen.unregisterNativeHook();

		} catch (NativeHookException nativeHookException) {
		}
	}

	/**
	 * Runs the SWT event loop and blocks until the toolbar is disposed. If the studio shell is
	 * gone, disposeSpyTool closes the toolbar, which ends the loop.
	 */
	public void waitForDispose() {
		try {
			windowsSpyToolbar.open();
			while (!windowsSpyToolbar.isDisposed()) {
				if (!windowsSpyToolbar.getDisplay().readAndDispatch()) {
					windowsSpyToolbar.getDisplay().sleep();
				}
				if (processStudio.getShell() == null) {
					disposeSpyTool();

				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * Stops any running spy and unbinds the previous step, bringing its dialog forward, before
	 * binding the new one. Restriction is set last.
	 */
	public void updateStepDataInSpy(String stepName, String stepAlias, BaseStepDialog dialog,
			HashMap<String, String> additionalInfo) {

		resetSpyIfRunning();
		setBaseStepDialog(dialog);
		setCurrentStepAlias(stepAlias);
		setCurrentStepName(stepName);
		setCurrentAdditionalInfo(additionalInfo);
		setSpyRestriction(true);

	}

	public void resetStepDataInSpy() {
		setDestElement(false);
		setBaseStepDialog(null);
		setCurrentStepAlias(null);
		setCurrentStepName(null);
		setCurrentAdditionalInfo(null);

	}

	/**
	 * Shows an info balloon through a temporary tray item that is disposed after 2000 ms. Without
	 * a system tray, the tip is placed at 400, 400 instead.
	 */
	public void showTrayNotification(Shell shell, String msg) {
		ToolTip tip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
		tip.setMessage(msg);
		Tray tray = shell.getDisplay().getSystemTray();
		TrayItem item = null;
		if (tray != null) {
			item = new TrayItem(tray, SWT.NONE);
			item.setToolTip(tip);
		} else {
			tip.setLocation(400, 400);
		}

		tip.setVisible(true);

		if (item != null) {
			final TrayItem trayItem = item;
			shell.getDisplay().timerExec(2000, () -> {
				if (!trayItem.isDisposed()) {
					trayItem.dispose();
				}
			});
		}

	}

	/**
	 * Performs the same teardown as inspectElement's toggle-off path without starting anything.
	 */
	public void resetSpyIfRunning() {
		if (currentStepName != null) {
			bringStepDialogToFront(currentStepName);
			resetStepDataInSpy();

		}

		if (highlightingElement) {
			setButtonImage("spyInactive.png");
			resetElementInspector();
			disposeStepGenerationView();
		}

	}

	/**
	 * Checks substrings in order and the first match wins, so a name containing both "Element" and
	 * "Window" is treated as an element step. The stored dialog must be of the matching type or
	 * the cast fails. No match does nothing, and a null name throws.
	 */
	public void bringStepDialogToFront(String selectedStep) {
		if (selectedStep.contains("Element")) {
			ElementActionDialog elementDialog = (ElementActionDialog) getBaseStepDialog();
			elementDialog.bringDialogInFront();

		} else if (selectedStep.contains("Mouse")) {
			MouseActionDialog mouseDialog = (MouseActionDialog) getBaseStepDialog();
			mouseDialog.bringDialogInFront();

		} else if (selectedStep.contains("Window")) {
			WindowActionDialog windowDialog = (WindowActionDialog) getBaseStepDialog();
			windowDialog.bringDialogInFront();

		} else if (selectedStep.contains("Table")) {
			TableActionDialog tableActionDialog = (TableActionDialog) getBaseStepDialog();
			tableActionDialog.bringDialogInFront();

		} else if (selectedStep.contains("Get Value")) {
			TextReadActionDialog textReadActionDialogDialog = (TextReadActionDialog) getBaseStepDialog();
			textReadActionDialogDialog.bringDialogInFront();

		} else if (selectedStep.contains("Set Value")) {
			TextWriteActionDialog textWriteActionDialog = (TextWriteActionDialog) getBaseStepDialog();
			textWriteActionDialog.bringDialogInFront();

		}

	}

	private void clearMemorizedWindowPaths() {
		WinController.GetInstance(0).clearMemorizedWindowPaths();
	}

}
