/*
 * Memory size units the step accepts, matched by name ignoring case.
 */
package com.ixbenex.ps.workflow.steps.vmware.modifymemorysize;

enum DiskSizeUnit {
    MB,
    GB
}
