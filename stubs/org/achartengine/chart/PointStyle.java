// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.chart;

/** The shape that marks each point of a time chart. */
public enum PointStyle {
	DIAMOND
}
