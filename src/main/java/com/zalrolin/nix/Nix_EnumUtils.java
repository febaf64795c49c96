/*
 * Linear lookups over an enum values array: by toString text, returning null when absent, or by
 * identity, returning -1.
 */
package com.zalrolin.nix;

public class Nix_EnumUtils {
	public static Object findStringEnum(Object[] enumArray, String value) {
		for (Object o : enumArray)
			if (o.toString().equals(value))
				return o;
		return null;
	}
	
	public static int indexOfSelected(Object[] enumArray, Object enumItem) {
		for (int i = 0; i < enumArray.length; i++) {
			if (enumArray[i] == enumItem) return i;
		}
		return -1;
	}
}
