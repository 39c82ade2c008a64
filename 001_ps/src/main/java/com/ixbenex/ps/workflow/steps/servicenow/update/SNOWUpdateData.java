/*
 * Adds nothing to ServiceNowBaseData, whose row layouts the update step fills on its first row.
 */
package com.ixbenex.ps.workflow.steps.servicenow.update;

import com.ixbenex.ps.workflow.steps.servicenow.common.ServiceNowBaseData;

public class SNOWUpdateData extends ServiceNowBaseData {
  
  public SNOWUpdateData()
  {
    super();
  }

}
