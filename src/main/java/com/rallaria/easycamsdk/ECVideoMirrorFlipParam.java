/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.rallaria.easycamsdk;

public class ECVideoMirrorFlipParam
{
	
}
