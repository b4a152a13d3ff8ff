/*
 * Carries no data; the stop-siren command only passes it back on success.
 */
package com.rallaria.easycamsdk;

public class ECStopPlaySirenParam
{	
	
}
