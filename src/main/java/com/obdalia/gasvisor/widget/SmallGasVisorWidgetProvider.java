/*
 * Small widget variant: tells the base provider to show three stations and identifies itself with
 * the small-widget category.
 */
package com.obdalia.gasvisor.widget;

public final class SmallGasVisorWidgetProvider extends BaseGasVisorWidgetProvider {

	public static final String CATEGORY_SMALL_WIDGET = "com.obdalia.gasvisor.widget.CATEGORY_SMALL_WIDGET";

	@Override
	protected int getListSize() {
		return 3;
	}

	@Override
	protected String getCategory() {
		return CATEGORY_SMALL_WIDGET;
	}
}
