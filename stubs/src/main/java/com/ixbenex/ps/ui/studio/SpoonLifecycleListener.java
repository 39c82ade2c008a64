// Stand-in for the host's studio life-cycle hook (com.ixbenex.ps.ui.studio.SpoonLifecycleListener); the
// one plug-in returns none.
package com.ixbenex.ps.ui.studio;

public interface SpoonLifecycleListener {
}
