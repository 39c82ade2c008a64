package com.ixbenex.ps.ui.workflow.steps.servicenow.common;

import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.ui.core.PropsUI;
import com.ixbenex.ps.ui.core.dialog.ErrorDialog;
import com.ixbenex.ps.ui.core.widget.ComboVar;
import com.ixbenex.ps.ui.core.widget.SecuredComboVar;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseMeta;
import com.ixbenex.ps.workflow.steps.servicenow.utils.CommonMethods;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ServiceNowConnection.
 */
public class ServiceNowConnection extends Composite {

    /** The message bundle class. */
    private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

    /** The got previous fields. */
    private boolean gotPreviousFields = false;
    
    /** The wl service now server. */
	private Label wlServiceNowServer;

	/** The w service now server. */
	private ComboVar wServiceNowServer;

	/** The wl service now user. */
	private Label wlServiceNowUser;

	/** The w service now user. */
	private ComboVar wServiceNowUser;

	/** The w service now password. */
	private SecuredComboVar wServiceNowPassword;

	/** The w test connection group. */
	private Group wTestConnectionGroup;
	
	/** The ls test. */
	private Listener lsTest;
	
	/** The w test connection btn. */
	private Button wTestConnectionBtn;
	
	/** The workflow meta. */
	private WorkflowMeta workflowMeta;
	
	/** The base meta. */
	private ServiceNowBaseMeta baseMeta;
	
	/** The stepname. */
	private String stepname;
	
	/** The shell. */
	private Shell shell;
	
	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceNowConnection.class);
	
	/**
	 * Instantiates a new service now connection.
	 *
	 * @param parent the parent
	 * @param baseMeta the base meta
	 * @param lsMod the ls mod
	 * @param controlOnTop the control on top
	 * @param workflowMeta the workflow meta
	 * @param props the props
	 * @param stepname the stepname
	 * @param shell the shell
	 */
	public ServiceNowConnection ( Composite parent, ServiceNowBaseMeta baseMeta,
			ModifyListener lsMod, Control controlOnTop, WorkflowMeta workflowMeta, PropsUI props, String stepname, Shell shell) {
		// props.setLook is applied to each widget so it matches the dialog's look. The fields
		// below are filled from baseMeta.
		super( parent, SWT.NONE );

		//the ServiceNow meta
		this.baseMeta = baseMeta;

		//the workflow meta used to get variables
		this.workflowMeta = workflowMeta;
		
		//the step name for which connection is being created
		this.stepname = stepname;
		
		//the shell
		this.shell = shell;
		
		props.setLook( this );

		//
		// Connection group
		//
		wTestConnectionGroup = new Group( shell, SWT.SHADOW_NONE );
		props.setLook( wTestConnectionGroup );
		wTestConnectionGroup.setText( BaseMessages.getString( PKG_BASE, "ServiceNowBaseMessages.Group.Connection" ) );

		FormLayout flTestConnectionGroupLayout = new FormLayout();
		flTestConnectionGroupLayout.marginWidth = 10;
		flTestConnectionGroupLayout.marginHeight = 10;
		wTestConnectionGroup.setLayout(flTestConnectionGroupLayout);

		// middle is a percentage from PropsUI. Labels end at middle minus margin and inputs start
		// at middle. For example, with middle 35 and margin 4, labels end 4 pixels left of the 35
		// percent line.
		int middle = props.getMiddlePct();
		int margin = 4;

		// ServiceNow server input
		this.wlServiceNowServer = new Label( wTestConnectionGroup, SWT.RIGHT );
		this.wlServiceNowServer.setText( BaseMessages.getString( PKG_BASE, "ServiceNowBaseMessages.Label.ServiceNowBaseURL" ) );
		props.setLook( this.wlServiceNowServer );

		FormData fdlServiceNowServer = new FormData();
		fdlServiceNowServer.left = new FormAttachment( 0, 0 );
		fdlServiceNowServer.right = new FormAttachment( middle, -margin );
		// The label and the server combo both attach to controlOnTop, the same control the group
		// uses, so they share one top edge within the group.
		fdlServiceNowServer.top = new FormAttachment( controlOnTop, margin );
		this.wlServiceNowServer.setLayoutData( fdlServiceNowServer );

		wServiceNowServer = new ComboVar( workflowMeta, wTestConnectionGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER );
		wServiceNowServer.setEditable( true );
		props.setLook( wServiceNowServer );
		wServiceNowServer.addModifyListener( lsMod );
		FormData fdServiceNowServer = new FormData();
		fdServiceNowServer.left = new FormAttachment( middle, 0 );
		fdServiceNowServer.top = new FormAttachment( controlOnTop, margin );
		fdServiceNowServer.right = new FormAttachment( 100, 0 );
		wServiceNowServer.setLayoutData( fdServiceNowServer );

		wServiceNowServer.addFocusListener( new FocusListener() {
			public void focusLost( FocusEvent e ) {
			}

			public void focusGained( FocusEvent e ) {
				// Shows a wait cursor while previous step fields load. The cursor is reset and the
				// Cursor disposed after getFields returns, because SWT cursors hold native
				// resources. getFields handles ProcessStudioException itself, so this reset is
				// reached in that case.
				Cursor busy = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );
				shell.setCursor( busy );
				getFields();
				shell.setCursor( null );
				busy.dispose();
			}
		} );

		//Setting value of serviceNow server from meta
		if (StringUtils.isNotBlank(this.baseMeta.getSnServer())) {
			wServiceNowServer.setText(this.baseMeta.getSnServer());
		}
		
		// ServiceNow user input
		this.wlServiceNowUser = new Label( wTestConnectionGroup, SWT.RIGHT );
		this.wlServiceNowUser.setText( BaseMessages.getString( PKG_BASE, "ServiceNowBaseMessages.Label.Username" ) );
		props.setLook( this.wlServiceNowUser );

		FormData fdlServiceNowUser = new FormData();
		fdlServiceNowUser.left = new FormAttachment( 0, 0 );
		fdlServiceNowUser.right = new FormAttachment( middle, -margin );
		fdlServiceNowUser.top = new FormAttachment( wServiceNowServer, margin );
		this.wlServiceNowUser.setLayoutData( fdlServiceNowUser );

		wServiceNowUser = new ComboVar( workflowMeta, wTestConnectionGroup, SWT.SINGLE | SWT.LEFT | SWT.BORDER );
		wServiceNowUser.setEditable( true );
		props.setLook( wServiceNowUser );
		wServiceNowUser.addModifyListener( lsMod );
		FormData fdServiceNowUser = new FormData();
		fdServiceNowUser.left = new FormAttachment( middle, 0 );
		fdServiceNowUser.top = new FormAttachment( wServiceNowServer, margin );
		fdServiceNowUser.right = new FormAttachment( 100, 0 );
		wServiceNowUser.setLayoutData( fdServiceNowUser );

		wServiceNowUser.addFocusListener( new FocusListener() {
			public void focusLost( FocusEvent e ) {
			}

			public void focusGained( FocusEvent e ) {
				Cursor busy = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );
				shell.setCursor( busy );
				getFields();
				shell.setCursor( null );
				busy.dispose();
			}
		} );
		
		//Setting value of serviceNow user name from meta
		if (StringUtils.isNotBlank(this.baseMeta.getSnUserName())) {
			wServiceNowUser.setText(this.baseMeta.getSnUserName());
		}
		
		wServiceNowPassword = new SecuredComboVar( workflowMeta, wTestConnectionGroup, 
				BaseMessages.getString( PKG_BASE, "ServiceNowBaseMessages.Label.Password" ) );
		props.setLook( wServiceNowPassword );
		FormData fdServiceNowPassword = new FormData();
		fdServiceNowPassword.left = new FormAttachment( 0, 0 );
		// The password row attaches with a negative margin, which pulls it up slightly toward the
		// user combo. The row spans from 0 to 100 percent because SecuredComboVar draws its own
		// label.
		fdServiceNowPassword.top = new FormAttachment( wServiceNowUser, -margin );
		fdServiceNowPassword.right = new FormAttachment( 100, 0 );
		wServiceNowPassword.setLayoutData( fdServiceNowPassword );
		wServiceNowPassword.addModifyListenerToSecuredComboVar( lsMod );
		wServiceNowPassword.addFocusListenerToCombo( new FocusListener() {

			public void focusLost( FocusEvent e ) {
			}

			public void focusGained( FocusEvent e ) {
				Cursor busy = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );
				shell.setCursor( busy );
				getFields();
				shell.setCursor( null );
				busy.dispose();
			}
		} );
		
		// The checkbox is only set when the meta flag is true, which leaves the widget default in
		// place otherwise.
		if (this.baseMeta.isAcceptValueAsTextVar()) {
			wServiceNowPassword.setCheckBoxSelection(this.baseMeta.isAcceptValueAsTextVar());
		}
		
		//Setting value of serviceNow password from meta
		if (StringUtils.isNotEmpty(this.baseMeta.getSnPassword())) {
			if (!wServiceNowPassword.getCheckBoxSelection()) {
				getFields();
			}
			// When the password checkbox is off, the combo is filled with previous step fields
			// before the stored value is set, so that value can match a listed field. getFields
			// runs once here, and later focus events skip it.
			wServiceNowPassword.setValue(this.baseMeta.getSnPassword());
		}
		
		FormData fTestConnectionGroup = new FormData();
		fTestConnectionGroup.left = new FormAttachment( 0, margin );
		fTestConnectionGroup.top = new FormAttachment( controlOnTop, margin );
		fTestConnectionGroup.right = new FormAttachment( 100, -margin );
		wTestConnectionGroup.setLayoutData( fTestConnectionGroup );

		// Test Connection button
		wTestConnectionBtn = new Button( wTestConnectionGroup, SWT.PUSH );
		// The button is attached to the right edge below the password row and has no bottom
		// attachment, so the group's height ends at the button.
		wTestConnectionBtn.setText( BaseMessages.getString( PKG_BASE, "ServiceNowBaseMessages.Button.TestConnection" ) );
		props.setLook( wTestConnectionBtn );
		FormData fdTestConnectionBtn = new FormData();
		fdTestConnectionBtn.top = new FormAttachment( wServiceNowPassword, margin );
		fdTestConnectionBtn.right = new FormAttachment( 100, 0 );
		wTestConnectionBtn.setLayoutData( fdTestConnectionBtn );

		lsTest = new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// The test uses the current widget values, not the stored meta values, so
					// unsaved edits are tested. A success dialog shows only on true. A false
					// result shows nothing here, and a ProcessStudioException is only logged.
					boolean isConnected = CommonMethods.isConnectionSuccessful(wServiceNowServer.getText(), wServiceNowUser.getText(), 
							wServiceNowPassword.getValue(), workflowMeta, shell, stepname);
					
					if (isConnected) {
						MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
			            mb.setMessage(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.Connection.Established.Message"));
			            mb.setText(BaseMessages.getString(PKG_BASE, "ServiceNowBaseMessages.MessageBox.Title.Success"));
			            mb.open();
					}
				} catch (ProcessStudioException e1) {
					LOGGER.error(e1.getLocalizedMessage());
				}
			}
		};
		wTestConnectionBtn.addListener(SWT.Selection, lsTest );
	}
	
	/**
	 * Loads the previous step fields into the combos once, keeping the entered values.
	 */
	private void getFields() {
		// Runs at most once per instance. The flag is set even when loading fields fails, so a
		// failed lookup does not open the error dialog again on each focus.
		if ( !gotPreviousFields ) {
			try {
				// The typed server and user text is saved first because setItems replaces the
				// combo contents and can clear the entered text. Only non-blank values are written
				// back.
				String server = wServiceNowServer.getText();
				String userName = wServiceNowUser.getText();
				RowMetaInterface r = workflowMeta.getPrevStepFields(stepname);
				// When there are no previous step fields, the combos keep their items and only the
				// saved text is restored.
				if ( r != null ) {
					wServiceNowServer.setItems( r.getFieldNames() );
					wServiceNowUser.setItems( r.getFieldNames() );
					// The password combo gets its items here, but its entered value is not saved
					// and written back like server and user.
					wServiceNowPassword.setComboItems( r.getFieldNames() );
				}
				
				if (StringUtils.isNotBlank(server)) {
					wServiceNowServer.setText(server);
				}
				if (StringUtils.isNotBlank(userName)) {
					wServiceNowUser.setText(userName);
				}
			} catch ( ProcessStudioException pse ) {
				new ErrorDialog( shell, BaseMessages.getString( PKG_BASE, "System.FailedToGetFields.Error" ), BaseMessages.getString( PKG_BASE,
					"System.FailedToGetFields.Error" ), pse );
			}
			gotPreviousFields = true;
		}
	}
	
	/**
	 * Gets the service now URL.
	 *
	 * @return the service now URL
	 */
	public String getServiceNowURL() {
		return wServiceNowServer.getText();
	}
	
	/**
	 * Gets the service now username.
	 *
	 * @return the service now username
	 */
	public String getServiceNowUsername() {
		return wServiceNowUser.getText();
	}
	
	/**
	 * Gets the service now password.
	 *
	 * @return the service now password
	 */
	public String getServiceNowPassword() {
		
		return wServiceNowPassword.getValue();
	}
	
	/**
	 * Tells whether the password is taken as a field or variable.
	 *
	 * @return the password check box selection
	 */
	public boolean isAcceptValueAsTextVar() {
		return wServiceNowPassword.getCheckBoxSelection();
	}
	
	/**
	 * Gets the bottom UI control.
	 *
	 * @return the bottom UI control
	 */
	public Control getBottomUIControl() {
		return this.wTestConnectionGroup;
	}	
}
