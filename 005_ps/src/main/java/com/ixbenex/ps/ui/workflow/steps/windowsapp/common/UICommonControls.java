/*
 * Helper for building SWT dialogs: it creates labels, text boxes, combos, buttons, tab folders and
 * variable combos with the shared PropsUI look, and attaches FormData to controls as parent
 * percentages or as offsets from neighbouring controls. Callers prepare the shell first, create
 * controls on it, then give each control layout data through one of the setLayout overloads. The
 * creation methods that take a label make both control and label visible and fill in the value
 * only when the given initial value is non-blank. The class keeps no state between calls.
 */
package com.ixbenex.ps.ui.workflow.steps.windowsapp.common;

import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.workflow.WorkflowMeta;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UICommonControls {

	/**
	 * Left and right are percentages of the parent (out of 100) plus pixel offsets. With no bottom
	 * attachment, the height comes from the control's preferred size. For example, (0, 0, 100,
	 * -10) spans the full width minus 10 pixels on the right.
	 */
	public void setLayout(Control c, int leftPercent, int leftPixel, int rightPercent, int rightPixel, int topPercent,
			int topPixel) {
		FormData frmData = new FormData();
		frmData.left = new FormAttachment(leftPercent, leftPixel);
		frmData.right = new FormAttachment(rightPercent, rightPixel);
		frmData.top = new FormAttachment(topPercent, topPixel);
		c.setLayoutData(frmData);
	}

	/**
	 * The top is attached to the neighbouring edge of topControl, so the control sits topPixel
	 * pixels below it.
	 */
	public void setLayout(Control c, int leftPercent, int leftPixel, int rightPercent, int rightPixel,
			Control topControl, int topPixel) {
		FormData frmData = new FormData();
		frmData.left = new FormAttachment(leftPercent, leftPixel);
		frmData.right = new FormAttachment(rightPercent, rightPixel);
		frmData.top = new FormAttachment(topControl, topPixel);
		c.setLayoutData(frmData);
	}

	/**
	 * The left edge follows leftControl, so the control starts leftPixel pixels after that
	 * control.
	 */
	public void setLayout(Control c, Control leftControl, int leftPixel, int rightPercent, int rightPixel,
			Control topControl, int topPixel) {
		FormData frmData = new FormData();
		frmData.left = new FormAttachment(leftControl, leftPixel);
		frmData.right = new FormAttachment(rightPercent, rightPixel);
		frmData.top = new FormAttachment(topControl, topPixel);
		c.setLayoutData(frmData);
	}

	/**
	 * All four edges are attached, so the control stretches in both directions when the parent
	 * resizes.
	 */
	public void setLayout(Control c, int leftPercent, int leftPixel, int rightPercent, int rightPixel, int topPercent,
			int topPixel, int bottomPercent, int bottomPixel) {
		FormData frmData = new FormData();
		frmData.left = new FormAttachment(leftPercent, leftPixel);
		frmData.right = new FormAttachment(rightPercent, rightPixel);
		frmData.top = new FormAttachment(topPercent, topPixel);
		frmData.bottom = new FormAttachment(bottomPercent, bottomPixel);
		c.setLayoutData(frmData);
	}

	public void setLayout(Control c, int leftPercent, int leftPixel, int rightPercent, int rightPixel,
			Control topControl, int topPixel, int bottomPercent, int bottomPixel) {
		FormData frmData = new FormData();
		frmData.left = new FormAttachment(leftPercent, leftPixel);
		frmData.right = new FormAttachment(rightPercent, rightPixel);
		frmData.top = new FormAttachment(topControl, topPixel);
		frmData.bottom = new FormAttachment(bottomPercent, bottomPixel);
		c.setLayoutData(frmData);
	}

	/**
	 * This applies the look and a FormLayout with 10-pixel margins to the shell. It returns the
	 * parent's Display for the caller to use.
	 */
	public Display prepareDialog(Shell parent, Shell shell, PropsUI props, String DialogTitle) {
		
		Display display = parent.getDisplay();
		props.setLook(shell);
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 10;
		formLayout.marginHeight = 10;
		shell.setText(DialogTitle);
		shell.setLayout(formLayout);
		return display;
	}

	public Label createLabel(int lblLengthByStyle, Composite shell, String lblName, PropsUI props) {
		
		Label lbl = new Label(shell, lblLengthByStyle);
		
		lbl.setText(lblName);
		props.setLook(lbl);
		return lbl;
		
	}
	/**
	 * lblofTextBox is only touched when textValue is non-blank, so it may be null when no value is
	 * given.
	 */
	public Text createTextBox(int txtLengthByStyle, Composite shell,String textValue, PropsUI props,Label lblofTextBox ) {
		
		Text txt=new  Text(shell,txtLengthByStyle);
		props.setLook(txt);
		if (StringUtils.isNotBlank(textValue)) {
	
				txt.setVisible(true);
				lblofTextBox.setVisible(true);
				txt.setText(textValue);
			
		}
		return txt;
		
	}
	public Combo createComboBox(int comboLengthByStyle,Composite composite,ArrayList<String> list,String selectedOption,PropsUI props,Label lblofComboBox) {
		Combo cmb = new Combo(composite,comboLengthByStyle );
		
		for (String item : list) {
			cmb.add(item);
		}
		props.setLook(cmb);
		
		// The first item is preselected by default. If the list is empty, SWT ignores the
		// out-of-range index.
		cmb.select(0);
		
		//if user select some option
		if (StringUtils.isNotBlank(selectedOption)) {
		
			cmb.setVisible(true);
			lblofComboBox.setVisible(true);
			// A given option overrides the default first-item selection.
			cmb.setText(selectedOption);
			cmb.select(cmb.getSelectionIndex());
		}
		return cmb;
	}
	public Button createButton(Composite composite,int buttonLengthByStyle,String buttonName) {
		Button btn=new Button(composite,buttonLengthByStyle);
		btn.setText(buttonName);
		return btn;
	}
	
	/**
	 * The style decides the kind of button, for example SWT.CHECK, and select sets its initial
	 * checked state.
	 */
	public Button createCheckBox(Composite composite, int checkBoxLengthByStyle, boolean select,String checkboxValue) {
		Button btn=new Button(composite,checkBoxLengthByStyle);
		btn.setText(checkboxValue);
		btn.setSelection(select);
		return btn;
	}
	
	public CTabFolder createTabFolder(CTabFolder cTF,Shell shell,int tabLengthByStyle,PropsUI props,int Style) {
		// The cTF argument is overwritten here, so callers must use the returned folder rather
		// than their own reference.
		cTF= new CTabFolder(shell,tabLengthByStyle);
		props.setLook(cTF,Style);
		return cTF;
	}
	
	public CTabItem createTabItem(CTabItem cTI,CTabFolder cTF,int tabItemLengthByStyle,String cTIName) {
	
		// As with the tab folder, only the returned item is the new one.
		cTI=new CTabItem(cTF, tabItemLengthByStyle);
		cTI.setText(cTIName);
		return cTI;
	}
	
	public ComboVar createComboVar(Composite composite,WorkflowMeta workflowMeta,String selectedOption,String toolTipText,PropsUI props,Label lblofComboVar)
	{
		// The style is fixed to single-line, left-aligned and bordered. Making it editable lets
		// users type values beyond the listed ones.
		ComboVar cmb=new ComboVar(workflowMeta, composite, SWT.SINGLE|SWT.LEFT|SWT.BORDER);
		cmb.setEditable(true);
		
		cmb.setToolTipText(toolTipText);
		
		props.setLook(cmb);
		
		if (StringUtils.isNotBlank(selectedOption)) {
			
			cmb.setVisible(true);
			lblofComboVar.setVisible(true);
			cmb.setText(selectedOption);
			
		}
		return cmb;
	}
	
	public void setMessageBox(Shell shell,int messageDialogLengthByStyle,String title,String msg)
	{
		// The message is carried inside a new Exception passed to ErrorDialog, which receives an
		// empty string as its third argument.
		new ErrorDialog(shell, title, "", new Exception(msg), false, false);
	}
	
}
