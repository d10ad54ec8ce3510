/*
 * Names the four sorting modes: path, price, cost and favorite.
 */
package com.obdalia.gasvisor.view;

public enum SortingMode
{
	PATH,
	PRICE,
	COST,
	FAVORITE
}
