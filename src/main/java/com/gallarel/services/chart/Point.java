/*
 * Pairs a point's integer pixel cell with its data values; calculate fills it through the
 * four-argument constructor and Series keeps one per cell.
 */
package com.gallarel.services.chart;

public class Point {
	public int PositionX;
	public int PositionY;
	public String XLabel;
	public double X;
	public double Y;
	public Point() {
	}
	
	public Point(int ptX, int ptY, double x, double y) {
		this.PositionX = ptX;
		this.PositionY = ptY;
		this.X = x;
		this.Y = y;
	}
	
	public Point(int ptX, int ptY, double x, double y, String label) {
		this.PositionX = ptX;
		this.PositionY = ptY;
		this.X = x;
		this.Y = y;
		this.XLabel = label;
	}
	
}
