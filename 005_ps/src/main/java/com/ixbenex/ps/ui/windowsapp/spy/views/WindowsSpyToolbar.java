/*
 * A small borderless, always-on-top shell with spy, close and move buttons, kept as one static
 * instance. Construction lays out the buttons, wires their listeners and a display-wide Ctrl+Q
 * filter, and places the shell near the bottom-right of its monitor. It then registers with
 * WindowsSpyController, starts an inspection and calls waitForDispose. The spy button starts
 * another inspection, the move button drags the shell through ShellMoveListener, and the close
 * button asks for confirmation before tearing the tool down. Disposal notifies the controller
 * through WindowsSpyOnDestroy.
 */
package com.ixbenex.ps.ui.windowsapp.spy.views;

import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.ui.windowsapp.spy.events.ShellMoveListener;
import com.ixbenex.ps.ui.windowsapp.spy.events.WindowsSpyCloseListener;
import com.ixbenex.ps.ui.windowsapp.spy.events.WindowsSpyEventListener;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class WindowsSpyToolbar extends Shell {

    /**
     * The current toolbar, assigned in the constructor and read by callers, because getInstance
     * returns nothing.
     */
    public static WindowsSpyToolbar wsToolBar;
    private WindowsSpyController controller;
    private static Class<?> PKG = WindowsSpyController.class;
    private Button spyButton;
    private Button moveButton;
    private Button closeButton;

    /**
     * A new toolbar is built only when none exists or the last one was disposed; otherwise the
     * call does nothing.
     */
    public static void getInstance(Shell parent) {
        if (wsToolBar == null || wsToolBar.isDisposed()) {
            new WindowsSpyToolbar(parent.getDisplay());
        }
    }

    private WindowsSpyToolbar(Display display) {
        super(display, SWT.NO_TRIM | SWT.BORDER | SWT.ON_TOP);
        // Assigned before createContents, so wsToolBar already points here while the rest of
        // construction runs.
        wsToolBar = this;
        Image shellIcon = loadImage(display, "spy.png");
        setImage(shellIcon);
        // Frees the window icon's native image when the toolbar is disposed.
        addDisposeListener(e -> shellIcon.dispose());
        controller = WindowsSpyController.getInstance();
        createContents();
    }

    private void createContents() {
        setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        createLayout();
        createTools();
        addEventListeners();
        addShortcutListeners();
        // Runs after createTools, whose pack() gives the shell the size used in the position
        // arithmetic.
        setToolbarLocation();
        // The controller is given the toolbar before the inspection starts.
        controller.setWindowsSpyToolbar(this);
        controller.inspectElement(null, getShell(), false);
        controller.waitForDispose();
    }

    private void setToolbarLocation() {
        Monitor primary = getMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = getBounds();
        // The toolbar sits 20 pixels from the monitor's right edge and 90 pixels above its bottom
        // edge. For a 1920x1080 monitor at 0,0 and a 120x40 toolbar, x = 1920 - 140 = 1780 and y =
        // 1080 - 130 = 950.
        int x = bounds.x + bounds.width - (rect.width + 20);
        int y = bounds.y + bounds.height - (rect.height + 90);
        setLocation(x, y);
    }

    private void createLayout() {
        RowLayout layout = new RowLayout();
        layout.center = true;
        layout.spacing = 8;
        layout.marginRight = 5;
        layout.marginLeft = 5;
        layout.marginBottom = 5;
        layout.marginTop = 5;
        // Lays the buttons out in a row with 8-pixel spacing and 5-pixel margins, wrapping if the
        // width runs short.
        layout.wrap = true;
        setLayout(layout);
    }

    private void createTools() {
        spyButton = getButton("spyInactive.png",
                BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.SpyButtonLabel"));
        closeButton = getButton("close.png",
                BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.CloseButtonLabel"));
        moveButton = getButton("move.png",
                BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.MoveButtonLabel"));
        // The move cursor is disposed together with its button.
        Cursor moveCursor = new Cursor(getDisplay(), SWT.CURSOR_SIZEALL);
        moveButton.setCursor(moveCursor);
        moveButton.addDisposeListener(e -> moveCursor.dispose());
        // Sizes the shell to its buttons, which setToolbarLocation relies on.
        pack();
    }

    private void addEventListeners() {
        WindowsSpyEventListener eventListener = new WindowsSpyEventListener();
        // Each MouseDown on the spy button starts a new inspection through the controller.
        spyButton.addListener(SWT.MouseDown, eventListener.spyListener(this));
        ShellMoveListener listener = new ShellMoveListener(this, getDisplay());
        // The same ShellMoveListener receives down, up and move events, which it needs to drag the
        // shell.
        moveButton.addListener(SWT.MouseDown, listener);
        moveButton.addListener(SWT.MouseUp, listener);
        moveButton.addListener(SWT.MouseMove, listener);
        closeButton.addListener(SWT.Selection, event-> {
            if (!isDisposed()) {
                MessageBox dialog = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                dialog.setText(BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.CloseButtonLabel"));
                dialog.setMessage(
                        BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.CloseWindowsSpyMessage"));
                // Only OK tears the spy tool down; Cancel leaves the toolbar open.
                int choice = dialog.open();
                if (choice == SWT.OK && controller != null) {
                    controller.disposeSpyTool();
                }
            }
        });
        // Keyboard traversal inside the toolbar reaches only the spy button.
        setTabList(new Control[] {spyButton});
        addDisposeListener(eventListener.closeWindowsSpyToolbar());
    }

    private void addShortcutListeners() {
        Display display = getDisplay();
        // A display filter sees key presses from every widget of the display before they are
        // delivered, so Ctrl+Q works even when the toolbar does not have focus.
        display.addFilter(SWT.KeyDown, new WindowsSpyCloseListener(this));
    }

    private Button getButton(String iconName, String toolTipText) {
        Button button = new Button(getShell(), SWT.NONE);
        button.setLayoutData(new RowData(24, 24));
        // Each button gets its own hand cursor, disposed together with the button.
        Cursor handCursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
        button.setCursor(handCursor);
        button.addDisposeListener(e -> handCursor.dispose());
        button.setToolTipText(toolTipText);
        Image icon = loadImage(getDisplay(), iconName);
        // The loaded image's data is copied, the first image is disposed, and a new image is built
        // with the transparency mask, so the icon's transparent pixels are kept.
        ImageData source = icon.getImageData();
        icon.dispose();
        icon = new Image(getDisplay(), source, source.getTransparencyMask());
        // The controller scales the icon to 24x24 to match the button's RowData size.
        button.setImage(controller.resize(icon, 24, 24));
        return button;
    }

    private Image loadImage(Display display, String name) {
        // The stream is closed in the finally block whether or not the image was built. Errors on
        // closing are ignored.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(name);
        try {
            return new Image(display, in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The same empty override as in StepGeneratorView, needed for SWT to allow a subclass of
     * Shell.
     */
    protected void checkSubclass() {
    }
}
