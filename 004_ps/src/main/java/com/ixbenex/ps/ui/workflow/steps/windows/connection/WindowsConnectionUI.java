/*
 * Builds the connection section of a Windows step dialog: a group with host name, user name and
 * password inputs, plus optional service-name and force-stop inputs, placed on the caller's first
 * tab composite. In input-step mode the inputs are plain variable text fields. Otherwise they are
 * combo boxes, and when any of them first gains focus, getFields fills their item lists with the
 * previous step's field names. The constructor fills each input from the WindowsBaseMeta it is
 * given and attaches the caller's modify listener to every input. The getters read values back
 * from whichever set of widgets the mode created, and getBottomUIControl exposes the group so
 * callers can lay out controls beneath it.
 */
package com.ixbenex.ps.ui.workflow.steps.windows.connection;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.ui.core.widget.TextVar;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.windows.WindowsBaseMeta;
import com.ixbenex.ps.workflow.steps.windows.restartservice.RestartServiceMeta;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The composite itself gets no child widgets; every row goes into wInputFieldGroup on
 * wFirstTabComposite, so most of the instance state records which widgets exist.
 */
public class WindowsConnectionUI extends Composite {
    
	/**
	 * Message bundle anchor for labels shared by the Windows steps; PKG is used only for the
	 * force-restart label.
	 */
	private static Class<?> PKG_BASE  = WindowsBaseMeta.class;

	private static Class<?> PKG = RestartServiceMeta.class;

	/**
	 * Set after the first getFields attempt, whether it succeeded or not, so the previous-step
	 * field lookup runs at most once per instance.
	 */
	private boolean gotPreviousFields = false;
	/**
	 * These text fields are created only in input-step mode, where the host, user and password
	 * combos stay null.
	 */
	private TextVar wtHostName;
	private TextVar wtUserName;
	private TextVar wtPassword;
    /**
     * These combos are used outside input-step mode; wServiceName exists only when a service name
     * is requested, while wIsForceStop is created whenever force-stop is requested, in either
     * mode.
     */
    private ComboVar wHostName;
	private ComboVar wUserName;
	private ComboVar wServiceName;
	private ComboVar wIsForceStop;
	private Label wlHostName;
	private Label wlUserName;
    private SecuredComboVar securedPassword;
    private Label wlServiceName;
    /**
     * These hold the constructor flags so getFields knows whether the service-name and force-stop
     * combos exist and need item lists.
     */
    private boolean isServiceNameAvailable = false;
    private boolean isForceStopService = false;
	private Group wInputFieldGroup;
    private WorkflowMeta workflowMeta;
    private String stepname;
    private Shell shell;
    private WindowsBaseMeta baseMeta;
    /**
     * True in input-step mode; the getters and getFields branch on it to choose the text fields
     * over the combos.
     */
    private boolean isInput = false;
    
    /**
     * Builds the rows top to bottom, each attached below the previous row's input, so creation
     * order fixes the vertical order: host, user, password, then service name and force-stop.
     * Labels span from 0 to middle percent minus margin, and inputs from middle to 100 percent.
     * With middle 35 and margin 4, a label ends 4 pixels left of the 35% line where its input
     * begins. controlOnTop positions both the first row and the group.
     */
    public WindowsConnectionUI(Composite parent, WindowsBaseMeta input, ModifyListener lsMod,
            Control controlOnTop, WorkflowMeta workflowMeta, PropsUI props, String stepname, Shell shell,Composite wFirstTabComposite, boolean isServiceName, boolean isInputStep,boolean isForceStop) {
        super(parent, SWT.NONE);
        
        baseMeta = input;
        this.workflowMeta = workflowMeta;
        this.stepname = stepname;
        this.shell = shell;
        props.setLook(this);
        int middle = props.getMiddlePct();
        int margin = 4;
        isServiceNameAvailable = isServiceName;
        isForceStopService = isForceStop;
        // Input fields group
        wInputFieldGroup = new Group(wFirstTabComposite, SWT.SHADOW_NONE);
        props.setLook(wInputFieldGroup);
        wInputFieldGroup.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Group.Input.Multiple"));
        FormLayout dwGetInputsLayout = new FormLayout();
        dwGetInputsLayout.marginWidth = 10;
        dwGetInputsLayout.marginHeight = 10;
        wInputFieldGroup.setLayout(dwGetInputsLayout);
        
        
        if(!isInputStep) {
	        // HostName Line field
	        wlHostName = new Label(wInputFieldGroup, SWT.RIGHT);
	        wlHostName.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.HostName"));
	        props.setLook(wlHostName);
	        FormData fdlHostName = new FormData();
	        fdlHostName.left = new FormAttachment(0, 0);
	        fdlHostName.right = new FormAttachment(middle, -margin);
	        fdlHostName.top = new FormAttachment(controlOnTop, margin);
	        wlHostName.setLayoutData(fdlHostName);
	        wHostName = new ComboVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
	        props.setLook(wHostName);
	        wHostName.addModifyListener(lsMod);
	        // isNotBlank skips null, empty and whitespace-only stored host names, which leaves the
	        // combo empty.
	        if (StringUtils.isNotBlank(baseMeta.getHostName())) {
	        	wHostName.setText(baseMeta.getHostName());
	        }
	        // Item lists are filled lazily on first focus, with a wait cursor shown while the
	        // previous-step fields are looked up.
	        wHostName.addFocusListener(new FocusListener() {
	          public void focusLost(org.eclipse.swt.events.FocusEvent e) {

	          }

	          public void focusGained(org.eclipse.swt.events.FocusEvent e) {
	            Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
	            shell.setCursor(busy);
	            getFields();
	            // The cursor is an operating-system resource, so it is disposed once the shell's
	            // cursor has been reset to the default with null.
	            shell.setCursor(null);
	            busy.dispose();
	          }
	    });
      } else {
    		// Records input-step mode for the getters and for getFields, which returns at once in
    		// this mode.
    		isInput = true;
    	    // HostName Line field
            wlHostName = new Label(wInputFieldGroup, SWT.RIGHT);
            wlHostName.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.HostName"));
            props.setLook(wlHostName);
            FormData fdlHostName = new FormData();
            fdlHostName.left = new FormAttachment(0, 0);
            fdlHostName.right = new FormAttachment(middle, -margin);
            fdlHostName.top = new FormAttachment(controlOnTop, margin);
            wlHostName.setLayoutData(fdlHostName);
            wtHostName = new TextVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
            props.setLook(wtHostName);
            wtHostName.addModifyListener(lsMod);
            if (StringUtils.isNotBlank(baseMeta.getHostName())) {
            	wtHostName.setText(baseMeta.getHostName());
            } 
      }
        // One FormData serves whichever host widget this mode created; the user-name row then
        // attaches below that widget.
        FormData fdHostName = new FormData();
        fdHostName.left = new FormAttachment(middle, 0);
        fdHostName.top = new FormAttachment(controlOnTop, margin);
        fdHostName.right = new FormAttachment(100, 0);
        if(!isInputStep) {
        	wHostName.setLayoutData(fdHostName);
        } else {
        	wtHostName.setLayoutData(fdHostName);
        }
      
        // UserName Line field
        if(!isInputStep) {
        wlUserName = new Label(wInputFieldGroup, SWT.RIGHT);
        wlUserName.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.Username"));
        props.setLook(wlUserName);
        FormData fdlUserName = new FormData();
        fdlUserName.left = new FormAttachment(0, 0);
        fdlUserName.right = new FormAttachment(middle, -margin);
        fdlUserName.top = new FormAttachment(wHostName, margin);
        wlUserName.setLayoutData(fdlUserName);
        wUserName = new ComboVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wUserName);
        wUserName.addModifyListener(lsMod);
        // Unlike the host name, an empty stored user name is still written to the combo; only null
        // is skipped.
        if (baseMeta.getUsername() != null) {
        	wUserName.setText(baseMeta.getUsername());
        }
        wUserName.addFocusListener(new FocusListener() {
            public void focusLost(org.eclipse.swt.events.FocusEvent e) {
              
            }

            public void focusGained(org.eclipse.swt.events.FocusEvent e) {
              Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
              shell.setCursor(busy);
              getFields();
              shell.setCursor(null);
              busy.dispose();
            }
      });
        }else {
        	 wlUserName = new Label(wInputFieldGroup, SWT.RIGHT);
             wlUserName.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.Username"));
             props.setLook(wlUserName);
             FormData fdlwlUserName = new FormData();
             fdlwlUserName.left = new FormAttachment(0, 0);
             fdlwlUserName.right = new FormAttachment(middle, -margin);
             fdlwlUserName.top = new FormAttachment(wtHostName, margin);
             wlUserName.setLayoutData(fdlwlUserName);
             wtUserName = new TextVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
             props.setLook(wtUserName);
             wtUserName.addModifyListener(lsMod);
             if (StringUtils.isNotBlank(baseMeta.getUsername())) {
            	 wtUserName.setText(baseMeta.getUsername());
             }
             
        }
        FormData fdUserName = new FormData();
        fdUserName.left = new FormAttachment(middle, 0);
        fdUserName.right = new FormAttachment(100, 0);
        if(!isInputStep) {
        	fdUserName.top = new FormAttachment(wHostName, margin);
        	wUserName.setLayoutData(fdUserName);
        }else {
        	fdUserName.top = new FormAttachment(wtHostName, margin);
        	wtUserName.setLayoutData(fdUserName);
        }
        if(!isInputStep) {
        // SecuredComboVar receives the password label text itself, so no separate Label is created
        // here and its layout data spans the whole row from the left edge.
        securedPassword = new SecuredComboVar(workflowMeta,
                wInputFieldGroup, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.Password"));
            
         FormData fdSecuredComboVar = new FormData();
         fdSecuredComboVar.left = new FormAttachment(0, 0);
         fdSecuredComboVar.top = new FormAttachment(wUserName, -margin);
         fdSecuredComboVar.right = new FormAttachment(100, 0);
         securedPassword.setLayoutData(fdSecuredComboVar);   
        
         securedPassword.addModifyListenerToSecuredComboVar(lsMod);
         
         securedPassword.addFocusListenerToCombo(new FocusListener() {
             public void focusLost(org.eclipse.swt.events.FocusEvent e) {
               
             }

             public void focusGained(org.eclipse.swt.events.FocusEvent e) {
               Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
               shell.setCursor(busy);
               getFields();
               shell.setCursor(null);
               busy.dispose();
             }
       });
      } else {
    	  // Input-step mode uses a masked SWT.PASSWORD text field with its own label, filled from
    	  // the stored password when that is not blank.
    	  Label wlPassword = new Label(wInputFieldGroup, SWT.RIGHT);
    	  wlPassword.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.Password"));
          props.setLook(wlPassword);
          FormData fdlPassword = new FormData();
          fdlPassword.left = new FormAttachment(0, 0);
          fdlPassword.right = new FormAttachment(middle, -margin);
          fdlPassword.top = new FormAttachment(wtUserName, margin);
          wlPassword.setLayoutData(fdlPassword);
    	  wtPassword = new TextVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER | SWT.PASSWORD);
          props.setLook(wtPassword);
          wtPassword.addModifyListener(lsMod);
          if (StringUtils.isNotBlank(baseMeta.getPassword())) {
        	  wtPassword.setText(baseMeta.getPassword());
          }
          FormData fdPassword = new FormData();
          fdPassword.left = new FormAttachment(middle, 0);
          fdPassword.top = new FormAttachment(wtUserName, margin);
          fdPassword.right = new FormAttachment(100, 0);
		  wtPassword.setLayoutData(fdPassword);
      }
         
         // The service-name row is created only outside input-step mode, so in input mode a
         // requested service name gets no widget.
         if(isServiceName && !isInputStep) {
        	// ServiceName Line field
      	      wlServiceName = new Label(wInputFieldGroup, SWT.RIGHT);
      	      wlServiceName.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.ServiceName"));
      	      props.setLook(wlServiceName);
      	      FormData fdlServiceName = new FormData();
      	      fdlServiceName.left = new FormAttachment(0, 0);
      	      fdlServiceName.right = new FormAttachment(middle, -margin);
      	      fdlServiceName.top = new FormAttachment(securedPassword, margin);
      	      wlServiceName.setLayoutData(fdlServiceName);
      	      wServiceName = new ComboVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
      	      props.setLook(wServiceName);
      	      wServiceName.addModifyListener(lsMod);
      	      if (baseMeta.getServiceName() != null) {
      	    	  wServiceName.setText(baseMeta.getServiceName());
      	      }
      	      wServiceName.addFocusListener(new FocusListener() {
      	      public void focusLost(org.eclipse.swt.events.FocusEvent e) {
                    
      	          }

      	          public void focusGained(org.eclipse.swt.events.FocusEvent e) {
      	            Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
      	            shell.setCursor(busy);
      	            getFields();
      	            shell.setCursor(null);
      	            busy.dispose();
      	          }
      	    });
      	      FormData fdServiceName = new FormData();
              fdServiceName.left = new FormAttachment(middle, 0);
              fdServiceName.top = new FormAttachment(securedPassword, margin);
              fdServiceName.right = new FormAttachment(100, 0);
              
              fdServiceName.top = new FormAttachment(securedPassword, margin);
      	      wServiceName.setLayoutData(fdServiceName);
         }
       
         //Setting Force-Stop for Stop and Restart Service steps
         if(isForceStop) {
        	 // Force-stop attaches below the last row created: the service-name combo if it
        	 // exists, else the plain password field in input mode, else the secured password
        	 // control.
        	 Control forceStopTop = wServiceName != null ? wServiceName : isInputStep ? wtPassword : securedPassword;
        	 Label wlIsForceStop  = new Label(wInputFieldGroup, SWT.RIGHT);
        	 // The label depends on a case-sensitive match on the step name. "Restart Service 1"
        	 // gets the force-restart text from the restart-service bundle; "restart service" or
        	 // any other name gets the shared force-stop text.
        	 if (stepname.contains("Restart")) {
        		 wlIsForceStop.setText(BaseMessages.getString(PKG, "RestartService.Label.ForceRestart"));
        	 }else {
        		 wlIsForceStop.setText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Label.ForceStop"));
        	 }
             props.setLook(wlIsForceStop);
             FormData fdlIsForceStop = new FormData();
             fdlIsForceStop.left = new FormAttachment(0, 0);
             fdlIsForceStop.right = new FormAttachment(middle, -margin);
             fdlIsForceStop.top = new FormAttachment(forceStopTop, margin);
             wlIsForceStop.setLayoutData(fdlIsForceStop);
             wIsForceStop = new ComboVar(workflowMeta, wInputFieldGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
             props.setLook(wIsForceStop);
             wIsForceStop.addModifyListener(lsMod);
             wIsForceStop.setToolTipText(BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Tooltip.ForceStop"));
             if (baseMeta.getForcStop() != null) {
             	wIsForceStop.setText(baseMeta.getForcStop());
             }
             
             // Same lazy fill as the other combos; the first focus on any combo loads the item
             // lists for all of them.
             wIsForceStop.addFocusListener(new FocusListener() {
             public void focusLost(org.eclipse.swt.events.FocusEvent e) {
                        
                 }

                 public void focusGained(org.eclipse.swt.events.FocusEvent e) {
                   Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                   shell.setCursor(busy);
                   getFields();
                   shell.setCursor(null);
                   busy.dispose();
                 }
           });
           FormData fdForceStop = new FormData();
           fdForceStop.left = new FormAttachment(middle, 0);
           fdForceStop.right = new FormAttachment(100, 0);
           fdForceStop.top = new FormAttachment(forceStopTop, margin);
           wIsForceStop.setLayoutData(fdForceStop);
         }
       
        // Restores the stored password into the secured control after all rows exist. The checkbox
        // is only ever switched on here, from the meta flag. When the checkbox stays off and a
        // password is stored, getFields loads the previous-step field names into the combo before
        // setValue applies the stored value.
        if(!isInputStep) {
        if(baseMeta.isAcceptValueAsTextVar()) {
        	securedPassword.setCheckBoxSelection(baseMeta.isAcceptValueAsTextVar());
        } 
        if (StringUtils.isNotBlank(baseMeta.getPassword())) {
        	if (!securedPassword.getCheckBoxSelection()) {
        		getFields();
        	}
        	securedPassword.setValue(baseMeta.getPassword());
        }
        if (!isInputStep) {
        	if(baseMeta.isAcceptValueAsTextVar()) {
        		securedPassword.setCheckBoxSelection(baseMeta.isAcceptValueAsTextVar());
        	} 
        	if (StringUtils.isNotBlank(baseMeta.getPassword())) {
        		if (!securedPassword.getCheckBoxSelection()) {
        			getFields();
        		}
        		securedPassword.setValue(baseMeta.getPassword());
        	}
        }
        }
		// The group's layout data is set in both modes.
		FormData fdInputFieldGroup = new FormData();
        // The group sits below controlOnTop, inset by margin from both sides of the tab.
        fdInputFieldGroup.left = new FormAttachment(0, margin);
        fdInputFieldGroup.top = new FormAttachment(controlOnTop, margin);
        fdInputFieldGroup.right = new FormAttachment(100, -margin);
        wInputFieldGroup.setLayoutData(fdInputFieldGroup);
    }
    /**
     * Loads the field names of the steps feeding stepname into every combo that exists. It then
     * writes back the non-blank texts it read beforehand, so values that were typed or restored
     * survive the item replacement. It does nothing in input-step mode or after the first call. A
     * null row meta leaves the item lists unchanged, and a ProcessStudioException opens an error
     * dialog and still counts as the one attempt.
     */
    private void getFields() {
        if (!gotPreviousFields && !isInput) {
          try {
        	  // The current texts are captured before setItems runs below.
        	  String serverIP = wHostName.getText();
          	  String username = wUserName.getText();
          	  String servicename = "";
          	  String forcestop = "";
          	  if(isServiceNameAvailable)
          		  servicename = wServiceName.getText();
          	  if(isForceStopService)
          		  forcestop = wIsForceStop.getText();
          	  if(isServiceNameAvailable)
          		  servicename = wServiceName.getText();
          	  RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
              if (r != null) {
                 securedPassword.setComboItems(r.getFieldNames());
                  wHostName.setItems(r.getFieldNames());
                  wUserName.setItems(r.getFieldNames());
                  if(isServiceNameAvailable)
                	  wServiceName.setItems(r.getFieldNames());
                  if(isForceStopService)
                	  wIsForceStop.setItems(r.getFieldNames());
              }
              // Blank values are not written back, so an empty combo stays as setItems left it.
              if (StringUtils.isNotBlank(serverIP)) {
          		  wHostName.setText(serverIP);
          	  }
          	  if (StringUtils.isNotBlank(username)) {
          		  wUserName.setText(username);
          	  }
          	  if (isServiceNameAvailable && StringUtils.isNotBlank(servicename)) {
          		  wServiceName.setText(servicename);
          	  }
          	  if (isForceStopService && StringUtils.isNotBlank(forcestop)) {
          		  wIsForceStop.setText(forcestop);
	          }
            } catch (ProcessStudioException pse) {
              new ErrorDialog(shell,  BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.MessageBox.Title.Error"), "",
                  pse);
            }
            gotPreviousFields = true;
          }
    }
    
    
    /**
     * Reads the host name from the text field in input-step mode and from the combo otherwise.
     */
    public String getServerIP() {
    	if (!isInput )
    		return wHostName.getText();
    	else
    		return wtHostName.getText();
    }
    
    public String getUsername() {
    	if(!isInput)
    		return wUserName.getText();
    	else
    		return wtUserName.getText();
    }
    
    /**
     * Outside input-step mode the value comes from the secured control's getValue rather than from
     * a plain text widget.
     */
    public String getPassword() {
    	if(!isInput)
    		return securedPassword.getValue();
		else 
			return wtPassword.getText();
    }
    /**
     * Always false in input-step mode, which has no checkbox; otherwise it returns the secured
     * control's checkbox state, which the constructor initialised from the meta.
     */
    public boolean acceptValueAsTextVar() {
    	if(!isInput)
    		return securedPassword.getCheckBoxSelection();
		else 
			return false;
    }
    
    /**
     * Null in input-step mode; otherwise it returns the service-name combo text, which needs the
     * service-name row to have been requested.
     */
    public String getServiceName() {
    	if(!isInput)
    	return wServiceName.getText();
    	else 
    		return null;
    }
    /**
     * Keyed on the force-stop flag rather than the mode because the force-stop combo is created in
     * both modes; returns null when force-stop was not requested.
     */
    public String getForceStop() {
    	if(isForceStopService)
    		return wIsForceStop.getText();
    	else 
    		return null;
    }
    
    /**
     * Returns the group rather than this composite because the visible widgets live in the group;
     * callers attach the next control below it.
     */
    public Control getBottomUIControl() {
        return wInputFieldGroup;
    }
    
}
