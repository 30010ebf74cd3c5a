/*
 * Maps a numeric grade to one of seven labels.
 */
package com.eltera.util;

public class HuntUtil {
	/**
	 * Inclusive upper bounds are 50, 100, 200, 400, 800 and 1000. So 150 gives the third label,
	 * negatives give the first, and anything above 1000 gives the last.
	 */
	public static String huntGrade(int grade){
		String jwGrade = "";
		if (grade <= 50) {
			jwGrade = "菜鸟";
		} else if (grade > 50 && grade <= 100) {
			jwGrade = "屌丝";
		} else if (grade > 100 && grade <= 200) {
			jwGrade = "骚年";
		} else if (grade > 200 && grade <= 400) {
			jwGrade = "逗比";
		} else if (grade > 400 && grade <= 800) {
			jwGrade = "土豪";
		} else if (grade > 800 && grade <= 1000) {
			jwGrade = "入道";
		} else if (grade > 1000) {
			jwGrade = "超神";
		}
		return jwGrade;
	}
}
