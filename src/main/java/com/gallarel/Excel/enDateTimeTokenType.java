package com.gallarel.Excel;

/**
 * Kinds of token a date-time format string is split into.
 */
public enum enDateTimeTokenType {
	None, Blank, Year,  // None(정의되지 않음) Blank(공백처리-일반문자기본 처리), Year(년처리)
	Month, Day,			// Month(월처리), Day(일처리) 
	
	Hour, 				// Hour(시간처리)
	Minute,				// Minute(분처리)
	Second, 			// Second(초처리)

	String, 			// 문자열 토큰
	
	AMPM, 				// 오전/오후 처리
	Define 				// 정의 구간
	;	
}
