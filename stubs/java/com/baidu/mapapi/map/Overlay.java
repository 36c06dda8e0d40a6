// Stand-in for the Baidu map SDK: an overlay on a map, as added from its options.
package com.baidu.mapapi.map;

public class Overlay {

	final OverlayOptions options;

	Overlay(OverlayOptions options) {
		this.options = options;
	}
}
