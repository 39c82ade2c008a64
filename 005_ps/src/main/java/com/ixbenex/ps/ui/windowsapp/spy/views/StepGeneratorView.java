/*
 * Shows the attributes of a detected UI element in a three-column table and hosts a StepForm that
 * builds a step from it. updateAttributeTable is the entry point: it refills the table with each
 * non-blank attribute, passes the element to the form and resizes the shell. Value and index cells
 * can be edited in place, and the form is notified through the table's focus events. A context
 * menu copies the selected value to a Clipboard that, like the window icon, is disposed with the
 * shell. Closing in restricted mode brings the step dialog back to the front.
 */
package com.ixbenex.ps.ui.windowsapp.spy.views;

import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.windowsapp.spy.WindowsSpyController;
import com.ixbenex.ps.windows.ElementData;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class StepGeneratorView extends Shell {

    private WindowsSpyController controller;
    /**
     * Anchor class for BaseMessages lookups, so captions are resolved in WindowsSpyController's
     * package.
     */
    private static Class<?> PKG = WindowsSpyController.class;

    private Clipboard clipboard;

    private Table attributeTable;
    private StepForm stepFormComposite;
    /**
     * Null until the first updateAttributeTable call assigns it.
     */
    private ElementData detectedElement;

    public StepGeneratorView(Shell parentShell, WindowsSpyController controller) {
        super(parentShell, SWT.SHELL_TRIM);
        this.controller = controller;
        createContents();
        // Created after createContents. It is only read by the Copy menu action, which cannot fire
        // before the constructor returns.
        clipboard = new Clipboard(parentShell.getDisplay());
        // Frees the clipboard's native resources when the shell goes away.
        addListener(SWT.Dispose, event -> clipboard.dispose());
    }

    private void createContents() {
        setSize(450, 540);
        GridLayout gl_shell = new GridLayout(1, true);
        setLayout(gl_shell);
        Image shellIcon;
        // try-with-resources closes the icon stream. An IOException from reading or closing is
        // rethrown unchecked, so construction fails.
        try (InputStream iconStream = this.getClass().getClassLoader().getResourceAsStream("spy.png")) {
            shellIcon = new Image(getDisplay(), iconStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setImage(shellIcon);
        // SWT images hold native handles and are not garbage collected, so the icon is freed when
        // the shell is disposed.
        addListener(SWT.Dispose, event -> shellIcon.dispose());
        addEventListener();
        StyledText attributesLabel = new StyledText(this, SWT.NONE);
        attributesLabel.setText("Attributes");
        attributesLabel.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        // Must follow setText, because getBoldStyle takes the bold range length from the current
        // text.
        getBoldStyle(attributesLabel);

        Label separator1 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        attributeTable = getAttributeTable();
        StyledText stepFormLabel = new StyledText(this, SWT.NONE);
        stepFormLabel.setText("Step Generation");
        getBoldStyle(stepFormLabel);

        Label separator2 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        // detectedElement is still null at this point. The form gets the element later through
        // updateStepForm and also receives the attribute table.
        stepFormComposite = new StepForm(this, detectedElement, attributeTable);
        stepFormComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
    }

    private Table getAttributeTable() {
        Table table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        GridData gd_table = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Fixes the table's preferred width at 424 pixels inside the 450-pixel-wide shell.
        gd_table.widthHint = 424;
        table.setLayoutData(gd_table);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableColumn attributeColumn = new TableColumn(table, SWT.NONE);
        attributeColumn.setWidth(100);
        attributeColumn.setText("Attribute");
        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        valueColumn.setWidth(100);
        valueColumn.setText("Value");
        TableColumn elementIndex = new TableColumn(table, SWT.NONE);
        elementIndex.setWidth(100);
        elementIndex.setText("Element Index");
        addCopyListener(table);

        // Double-clicking a value or index cell opens an inline text editor
        final TableEditor editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        table.addListener(SWT.MouseDoubleClick, event-> {
            Rectangle clientArea = table.getClientArea();
            Point pt = new Point(event.x, event.y);
            // The hit test starts at the first visible row and walks down. Columns start at 1, so
            // the Attribute column is never editable.
            int index = table.getTopIndex();
            while (index < table.getItemCount()) {
                boolean visible = false;
                final TableItem item = table.getItem(index);
                for (int i = 1; i < table.getColumnCount(); i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        final int column = i;
                        final Text text = new Text(table, SWT.NONE);
                        // Losing focus saves the text. Return saves and then falls into the Escape
                        // case, which only disposes, so Escape throws the edit away. Setting doit
                        // to false keeps either key from also moving focus.
                        Listener textListener =  e-> {
                                switch (e.type) {
                                case SWT.FocusOut:
                                    item.setText(column, text.getText());
                                    text.dispose();
                                    break;
                                case SWT.Traverse:
                                    switch (e.detail) {
                                    case SWT.TRAVERSE_RETURN:
                                        item.setText(column, text.getText());
                                        // FALL THROUGH
                                    case SWT.TRAVERSE_ESCAPE:
                                        text.dispose();
                                        e.doit = false;
                                    }
                                    break;
                                }
                        };
                        text.addListener(SWT.FocusOut, textListener);
                        text.addListener(SWT.Traverse, textListener);
                        // The editor places the Text over cell i, and grabHorizontal stretches it
                        // to the cell's width.
                        editor.setEditor(text, item, i);
                        text.setText(item.getText(i));
                        text.selectAll();
                        text.setFocus();
                        // Stops after the first cell that holds the click point, so one
                        // double-click opens at most one editor.
                        return;
                    }
                    if (!visible && rect.intersects(clientArea)) {
                        visible = true;
                    }
                }
                // A row with no cell inside the client area lies below the visible part, so the
                // scan ends there without opening an editor.
                if (!visible)
                    return;
                index++;
            }
        });
        // The step form hears of property changes whenever the table gains or loses focus. Opening
        // an inline editor moves focus from the table to its Text, which fires focusLost here.
        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent focusEvent) {
                stepFormComposite.modifiedElementProperties();
            }

            public void focusLost(FocusEvent focusEvent) {
                stepFormComposite.modifiedElementProperties();
            }
        });
        return table;
    }

    /**
     * A null element leaves the table, the form and the title unchanged.
     */
    public void updateAttributeTable(ElementData modal) {
        if (modal == null)
            return;
        detectedElement = modal;
        // Old rows are removed first, so attributes from a previously inspected element never
        // linger.
        clearAttributes();
        // Rows are added in a fixed order and only for non-blank values. The index column is ""
        // for the window path and "0" for both XPaths. The four identifying attributes carry their
        // element index when it is non-empty. For example, Name "OK" with index "2" and
        // ControlType "Button" with no index give two rows: (Name, OK, 2) and (ControlType,
        // Button, "").
        if (StringUtils.isNotBlank(modal.getWindowPath())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.WindowPath");
            setTableItem(caption, modal.getWindowPath(), "");
        }
        if (StringUtils.isNotBlank(modal.getAbsolutePath())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.AbsoluteXPath");
            setTableItem(caption, modal.getAbsolutePath(), "0");
        }
        if (StringUtils.isNotBlank(modal.getXPath())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.XPath");
            setTableItem(caption, modal.getXPath(), "0");
        }
        if (StringUtils.isNotBlank(modal.getAutomationId())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.AutomationId");
            setTableItem(caption, modal.getAutomationId(),
                    StringUtils.isNotEmpty(modal.getIndexForAutomationId()) ? modal.getIndexForAutomationId() : "");
        }
        if (StringUtils.isNotBlank(modal.getName())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.Name");
            setTableItem(caption, modal.getName(), StringUtils.isNotEmpty(modal.getIndexForName()) ? modal.getIndexForName() : "");
        }
        if (StringUtils.isNotBlank(modal.getClassName())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.ClassName");
            setTableItem(caption, modal.getClassName(), StringUtils.isNotEmpty(modal.getIndexForClassName()) ? modal.getIndexForClassName() : "");
        }
        if (StringUtils.isNotBlank(modal.getControlType())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.ControlType");
            setTableItem(caption, modal.getControlType(), StringUtils.isNotEmpty(modal.getIndexForControlType()) ? modal.getIndexForControlType() : "");
        }
        if (StringUtils.isNotBlank(modal.getAccessKey())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.AccessKey");
            setTableItem(caption, modal.getAccessKey(), "");
        }
        if (StringUtils.isNotBlank(modal.getHelpText())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.HelpText");
            setTableItem(caption, modal.getHelpText(), "");
        }
        if (StringUtils.isNotBlank(modal.getSupportedPatterns())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.SupportedPattern");
            setTableItem(caption, modal.getSupportedPatterns(), "");
        }
        if (StringUtils.isNotBlank(modal.getFrameworkId())) {
            String caption = BaseMessages.getString(PKG, "ProcessStudio.WindowsSpy.FrameworkId");
            setTableItem(caption, modal.getFrameworkId(), "");
        }

        // Each column is resized to fit the new text.
        attributeTable.getColumn(0).pack();
        attributeTable.getColumn(1).pack();
        attributeTable.getColumn(2).pack();

        // The form is updated only after the table is filled with the same element.
        stepFormComposite.updateStepForm(modal);
        // Restores the shell if the user had minimized it, so a new inspection is visible.
        stepFormComposite.getShell().setMinimized(false);
        // The title follows the controller's restricted mode.
        if(controller.isSpyRestricted()){
            setText("Edit Step Element");
        }else{
            setText("Generate Step");
        }
        // Resizes the shell to fit the refreshed table and form.
        getShell().pack();
    }

    /**
     * The menu's items are rebuilt each time it opens, so Copy reflects the current selection.
     * With nothing selected, Copy is shown but disabled.
     */
    private void addCopyListener(Table table){
        final Menu contextMenu = new Menu(table);
        table.setMenu(contextMenu);
        contextMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                MenuItem[] items = contextMenu.getItems();
                for (MenuItem item : items) {
                    item.dispose();
                }
                MenuItem newItem = new MenuItem(contextMenu, SWT.NONE);
                newItem.setText("Copy");
                TableItem[] selectedRow = table.getSelection();
                if (selectedRow.length == 0) {
                    newItem.setEnabled(false);
                    return;
                }
                // The Value column of the first selected row is stored on the menu item, and the
                // selection handler reads it back through event.widget.
                newItem.setData(selectedRow[0].getText(1));
                newItem.addListener(SWT.Selection, event-> {
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    clipboard.setContents(new Object[]{event.widget.getData()},
                            new Transfer[]{textTransfer});
                });
            }
        });
    }

    /**
     * All three columns are set, so empty strings appear as blank cells.
     */
    private void setTableItem(String attribute, String value, String elementIndex) {
        TableItem item = new TableItem(attributeTable, SWT.NONE);
        item.setText(0, attribute);
        item.setText(1, value);
        item.setText(2, elementIndex);
    }

    private void clearAttributes() {
        attributeTable.removeAll();
    }

    /**
     * Makes a caption read-only, hides its caret, gives it the widget background and bolds its
     * whole current text.
     */
    private void getBoldStyle(StyledText caption) {
        caption.setEditable(false);
        caption.setCaret(null);
        caption.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        StyleRange style = (new StyleRange());
        style.start = 0;
        style.length = caption.getText().length();
        style.fontStyle = SWT.BOLD;
        caption.setStyleRange(style);
    }

    /**
     * SWT rejects subclasses of Shell unless checkSubclass is overridden, and this empty override
     * allows the class to extend Shell.
     */
    protected void checkSubclass() {
    }

    private void addEventListener() {
        addListener(SWT.Close,
                event -> disposeStepGeneratorView());
    }

    /**
     * In restricted mode the step dialog named by the controller's current step is brought forward
     * before disposal. Disposal fires the listeners that free the clipboard and the icon.
     */
    private void disposeStepGeneratorView(){
        if(controller.isSpyRestricted()){
            controller.bringStepDialogToFront(controller.getCurrentStepName());
        }
        dispose();
    }
}
