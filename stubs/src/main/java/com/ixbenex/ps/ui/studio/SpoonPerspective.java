// Stand-in for the host's studio perspective (com.ixbenex.ps.ui.studio.SpoonPerspective); the one plug-in
// returns none.
package com.ixbenex.ps.ui.studio;

public interface SpoonPerspective {
}
