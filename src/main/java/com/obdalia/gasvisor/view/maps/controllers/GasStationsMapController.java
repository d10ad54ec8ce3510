/*
 * Empty interface: it declares no methods, so implementing it adds no obligations.
 */
package com.obdalia.gasvisor.view.maps.controllers;

public interface GasStationsMapController {
}
