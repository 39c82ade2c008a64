// Stand-in for the workflow host's Point (the host is not in this repo): a step's place on the canvas.
package com.ixbenex.ps.core.gui;

public class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
