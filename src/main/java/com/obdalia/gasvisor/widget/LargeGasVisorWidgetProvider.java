/*
 * Large widget variant: tells the base provider to show six stations and identifies itself with
 * the large-widget category string.
 */
package com.obdalia.gasvisor.widget;

public final class LargeGasVisorWidgetProvider extends BaseGasVisorWidgetProvider {

	static final int LARGE_LIST_SIZE = 6; 	
	public static final String CATEGORY_LARGE_WIDGET = "com.obdalia.gasvisor.widget.CATEGORY_LARGE_WIDGET";
	
	@Override
	protected int getListSize() {
		return LARGE_LIST_SIZE;
	}

	@Override
	protected String getCategory() {
		return CATEGORY_LARGE_WIDGET;
	}
}
