/*
 * Empty class with no fields or methods.
 */
package com.brareza.pishgammobile;

public class GetBarcode {

}
