package com.zalrolin.nix;

import java.util.Date;

public class Nix_DateUtils {
	public static boolean isDatePassWeek(Date data) {
		return isDateDiffDays(data, 7);
	}
	
	/**
	 * Null counts as true. Otherwise diff is now minus data (how long ago data was), truncated to
	 * whole days, and must reach diffDays.
	 */
	public static boolean isDateDiffDays(Date data, int diffDays) {
		if (data == null)
			return true;
		
		long diff = new Date().getTime() - data.getTime();
		if (((int) (diff / (24 * 60 * 60 * 1000)) < diffDays)) {
			return false;
		}
		
		return true;
	}
}
