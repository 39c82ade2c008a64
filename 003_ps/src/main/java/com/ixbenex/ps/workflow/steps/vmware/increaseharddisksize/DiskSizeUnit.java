/*
 * Units accepted for the new disk size, matched by name ignoring case.
 */
package com.ixbenex.ps.workflow.steps.vmware.increaseharddisksize;

enum DiskSizeUnit {

	MB, GB, TB
}
