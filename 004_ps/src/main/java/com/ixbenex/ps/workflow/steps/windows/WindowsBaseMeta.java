/*
 * Carries the connection settings shared by the Windows steps (host, user, password, service name
 * and a restart setting), reads and writes them as step XML, and checks that host, user and
 * password are filled in. loadXML and getXML use the same tag names, so a saved step reloads into
 * the same fields. Subclasses call both through super before they handle their own sections. The
 * step and step data factories here return null, so a concrete subclass such as the disk
 * utilization meta must supply them.
 */
package com.ixbenex.ps.workflow.steps.windows;

import com.ixbenex.ps.core.CheckResult;
import com.ixbenex.ps.core.CheckResultInterface;
import com.ixbenex.ps.core.database.DatabaseMeta;
import com.ixbenex.ps.core.encryption.Encr;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioXMLException;
import com.ixbenex.ps.core.row.RowMetaInterface;
import com.ixbenex.ps.core.util.StringUtil;
import com.ixbenex.ps.core.variables.VariableSpace;
import com.ixbenex.ps.core.xml.XMLHandler;
import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.repository.Repository;
import com.ixbenex.ps.utils.CommonUtil;
import com.ixbenex.ps.workflow.Workflow;
import com.ixbenex.ps.workflow.WorkflowMeta;
import com.ixbenex.ps.workflow.step.BaseStepMeta;
import com.ixbenex.ps.workflow.step.StepDataInterface;
import com.ixbenex.ps.workflow.step.StepInterface;
import com.ixbenex.ps.workflow.step.StepMeta;
import com.ixbenex.ps.workflow.step.StepMetaInterface;
import com.ixbenex.ps.workflow.step.StepMetaProperty;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WindowsBaseMeta extends BaseStepMeta implements StepMetaInterface {
    protected String hostName;

    protected String username;

    // When true, loadXML decrypts a stored password unless it is a variable expression, and getXML
    // passes the negation of this flag to the password encoding helper.
    protected boolean acceptValueAsTextVar;

    protected String password;

    protected String serviceName;

    protected String forceRestart;

    // Despite the accessor names, these two methods read and write the forceRestart field, which
    // is stored under the forceRestart tag.
    public String getForcStop() {
        return forceRestart;
    }

    public void setForcStop(String forcStop) {
        this.forceRestart = forcStop;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String serverIP) {
        this.hostName = serverIP;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAcceptValueAsTextVar() {
        return acceptValueAsTextVar;
    }

    public void setAcceptValueAsTextVar(boolean acceptValueAsTextVar) {
        this.acceptValueAsTextVar = acceptValueAsTextVar;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    private static Class<?> PKG_BASE = WindowsBaseMeta.class;

    @Override
    public void setDefault() {

    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, WorkflowMeta workflowMeta, Workflow workflow) {
        return null;
    }

    @Override
    public StepDataInterface getStepData() {
        return null;
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws ProcessStudioXMLException {
        hostName = XMLHandler.getTagValue(stepnode, "hostName");

        username = XMLHandler.getTagValue(stepnode, "username");

        // Only a "Y" in any letter case sets the flag; a missing tag yields null, which compares
        // false.
        acceptValueAsTextVar = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "acceptValueAsTextVar"));

        password = XMLHandler.getTagValue(stepnode, "password");
        // Decryption runs only when the flag is on, the value is non-empty and it is not a
        // variable reference, so a variable stays as text for the step to substitute at run time.
        if (acceptValueAsTextVar && StringUtils.isNotEmpty(password)) {
            if (!StringUtil.isVariable(password)) {
                password = Encr.decryptPasswordOptionallyEncrypted(password);
            }
        }

        serviceName = XMLHandler.getTagValue(stepnode, "serviceName");

        forceRestart = XMLHandler.getTagValue(stepnode, "forceRestart");
    }

    @Override
    public String getXML() throws ProcessStudioException {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());
        retval.append("      ").append(XMLHandler.addTagValue("hostName", hostName));
        retval.append("      ").append(XMLHandler.addTagValue("username", username));
        retval.append("      ").append(XMLHandler.addTagValue("acceptValueAsTextVar", acceptValueAsTextVar));
        String passwordValue = null;
        // The encoding helper receives the inverse of acceptValueAsTextVar together with the
        // password; its return value, not the raw field, is what the password tag holds.
        passwordValue = CommonUtil.optionallyEncrSecureComboVal(!acceptValueAsTextVar, password);
        retval.append("      ").append(XMLHandler.addTagValue("password", passwordValue));
        retval.append("      ").append(XMLHandler.addTagValue("serviceName", serviceName));
        retval.append("      ").append(XMLHandler.addTagValue("forceRestart", forceRestart));
        return retval.toString();
    }

    @Override
    public void check(List<CheckResultInterface> remarks, WorkflowMeta workflowMeta, StepMeta stepMeta, RowMetaInterface prev, String[] input, String[] output, RowMetaInterface info, VariableSpace space, Repository repository, IMetaStore metaStore) {
        // Adds one error remark for each of host name, user name and password that is null, empty
        // or whitespace only; nothing is added when all three are set.
        CheckResult checkResult;
        if (StringUtils.isBlank(hostName)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.HostName"), stepMeta);
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(username)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Username"), stepMeta);
            remarks.add(checkResult);
        }
        if (StringUtils.isBlank(password)) {
            checkResult = new CheckResult(CheckResult.TYPE_RESULT_ERROR, BaseMessages.getString(PKG_BASE, "WindowsBaseMessages.Empty.Password"), stepMeta);
            remarks.add(checkResult);
        }
    }

    @Override
    public boolean isPropertySupported(StepMetaProperty property) {
        switch (property) {
            case SUPPORTS_LOOP:
            case SUPPORTS_ERROR_HANDLING:
                return true;
        }
        return super.isPropertySupported(property);
    }


}
