/*
 * Turns numeric values into display text and an Excel number-format string. It accepts Excel-style
 * section formats split on ';' and canvas-style lists split on '|'. getFormatter compiles each
 * distinct format string once and caches it in a shared map. compileFormat splits the format into
 * positive, negative and zero sections, each compiled into a FormatItem holding a DecimalFormat
 * pattern, literal header and tail text, a divisor and a color. getFormatValue picks a section by
 * the sign of the value and lets it render; formats starting with "@[$" instead render the value
 * as an Excel date serial.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class ValueFormatter {

	/*
	 Excel/차트 포멧 정보 
	   0.00|{0:C0}|0.00|None|{0}|{0:#}|{0:#,#}|{0:#,#.0} |{0:N0}|{0:#.0}|@ #,##0.0
	   
	   1) (양수);(음수);(0);(텍스트)
	   	- 0 : 있는 표시자리만큼 표시 
	   	- # : 있는 표시자리만큼 표시 
       - ?      : 덧 붙이는  의미(소수점 맞추기)		
       - "텍스트" :  (양수);(음수);(0);(텍스트)
       - *       
       - _ 
	   - ; 로 없는자리 수 표시는 없음 (양수 표시자리가 3개인데 0만 있으면 나머지는 없음)
	   2) (양수)|{0:C0}|(0)|(Non)|{0}
	   
	 */
	
	private static TreeMap<String, ValueFormatter> mCompiledFormats = null;
	
	/**
	 * Synchronized, so the lazy map creation and the check-then-put run as one step. Every caller
	 * asking for the same exact text shares one instance, so calling compileFormat on it changes
	 * the results for all of them.
	 */
	public static synchronized ValueFormatter getFormatter(String format) {
		if(mCompiledFormats == null)
			mCompiledFormats = new TreeMap<String, ValueFormatter>();

		if(mCompiledFormats.containsKey(format)) {
			return mCompiledFormats.get(format);	
		}

		
		ValueFormatter fmt = new ValueFormatter();
		fmt.compileFormat(format);
		mCompiledFormats.put(format, fmt);
		return fmt;
	}

	/**
	 * Positive, negative and zero sections; after compileFormat each is set, to an empty
	 * FormatItem when the format has fewer sections.
	 */
	private FormatItem mPlusFormat = null;
	private FormatItem mMinusFormat = null;
	private FormatItem mZeroFormat = null;
	/**
	 * Excel form recorded when the format had a leading '@'; when set, getExcelFormat returns it
	 * instead of rebuilding from the sections.
	 */
	private String mExcelFormat;
	
	public void compileFormat(String format) {
				
		// 엑셀 시간 포멧인 경우 처리
		if(format.startsWith("@[$")) {
			// The date form is kept without the '@' and handed to DateTimeFormatter at render
			// time; no sections are compiled, so getExcelFormat returns this text.
			this.mIsDateTimeFormat = true;
			format = format.substring(1);
			this.mExcelFormat = format;
			return;
		}
		
		String[] fmtList;
		boolean isCanvasFmt = false;
		
		// 캔버스 포멧 여부 
		if(format.startsWith("@")) {
			// The Excel form comes from makeExcelFormat, while the sections below are compiled
			// from the same text without the '@'.
			this.mExcelFormat = makeExcelFormat(format.substring(1));
			format = format.substring(1);
		}
		
		// 포멧 목록으로 분해 
		if(format.indexOf('|') >= 0) {
			// A '|' anywhere makes every section a canvas section; '[|]' matches the bar
			// literally, since a bare '|' is regex alternation.
			isCanvasFmt = true;
			fmtList = format.split("[|]");
		} else {
			// 일반 포멧인 경우 데시멀 포멧에 기반하여 처리
			// 3개 가능 (양수,음수,0)
			fmtList = format.split(";");
		}
				
		// Sections past the third are ignored. String.split drops trailing empty parts, so "0.00;"
		// yields one section, while an empty middle part as in "0;;0" yields an empty FormatItem
		// that IsEmpty reports as missing.
		if(fmtList.length > 0) {
			this.mPlusFormat = new FormatItem(fmtList[0], isCanvasFmt); 
		} else {
			this.mPlusFormat = new FormatItem();
		}
		
		if(fmtList.length > 1) {
			this.mMinusFormat = new FormatItem(fmtList[1], isCanvasFmt);
		} else {
			this.mMinusFormat = new FormatItem();
		}

		if(fmtList.length > 2) {
			this.mZeroFormat = new FormatItem(fmtList[2], isCanvasFmt);
		} else {
			this.mZeroFormat = new FormatItem();
		}
		
		LogManager.WriteLog("ValueFormatter.compileFormat("+format+")=>("+this.getExcelFormat()+")");
	}
	
	/**
	 * Zero or negative values fall back to the positive section when their own section is empty:
	 * with only "0.00", -3 goes to the positive section, whose DecimalFormat prints "-3.00".
	 */
	public FormatValue getFormatValue(double no) {
		
		if(this.mIsDateTimeFormat) {
			try {
				Calendar cal = Calendar.getInstance();
				// HSSFDateUtil reads the number as an Excel date serial, whole days plus a
				// fraction of a day.
				cal.setTime(HSSFDateUtil.getJavaDate(no));
				
				return new FormatValue(DateTimeFormatter.getFormatText(cal, this.mExcelFormat));
			} catch (Exception ex) {
				// Any failure while converting or formatting falls back to the plain number text.
				return new FormatValue(Utility.ToString(no, ""));
			}
		} else {
			if(no > 0.0) {
				return mPlusFormat.getFormatValue(no);
			} else if(no == 0.0) {
				if(mZeroFormat.IsEmpty()) {
					return mPlusFormat.getFormatValue(no);
				} else {
					return mZeroFormat.getFormatValue(no);
				}
			} else if(no < 0.0) {
				if(mMinusFormat.IsEmpty()) {
					return mPlusFormat.getFormatValue(no);
				} else {
					return mMinusFormat.getFormatValue(no);
				}
			} else {
				// Reached only by NaN, which fails all three comparisons.
				return mPlusFormat.getFormatValue(no);
			}
		}
	}
	
	/**
	 * Same selection for int values, which widen to double when passed to FormatItem; the date
	 * fallback prints the integer without a decimal part.
	 */
	public FormatValue getFormatValue(int no) {
		if(this.mIsDateTimeFormat) {
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(HSSFDateUtil.getJavaDate(no));

				return new FormatValue(DateTimeFormatter.getFormatText(cal, this.mExcelFormat));
			} catch (Exception ex) {
				return new FormatValue(Integer.toString(no));
			}
		} else {
			if(no > 0.0) {
				return mPlusFormat.getFormatValue(no);
			} else if(no == 0.0) {
				return (mZeroFormat.IsEmpty() ? mPlusFormat : mZeroFormat).getFormatValue(no);
			} else if(no < 0.0) {
				return (mMinusFormat.IsEmpty() ? mPlusFormat : mMinusFormat).getFormatValue(no);
			} else {
				return mPlusFormat.getFormatValue(no);
			}
		}
	}
	
	private boolean mIsDateTimeFormat = false;
	
	/**
	 * Without a recorded '@' form, the sections are joined with ';'. The negative section is
	 * written whenever a zero section exists, so the zero section keeps third place:
	 * "0.00;;[Red]0" rebuilds as "0.00;;[Red]0", the empty negative section adding nothing between
	 * the separators.
	 */
	public String getExcelFormat() {
		
		if(!Utility.IsNullOrEmpty(this.mExcelFormat)) {
			return this.mExcelFormat;
		} else {
			String fmts = "";
			
			if(!mPlusFormat.IsEmpty())
				fmts += mPlusFormat.getExcelFormat();
	
			if(!mMinusFormat.IsEmpty() || !mZeroFormat.IsEmpty())
				fmts += ";" + mMinusFormat.getExcelFormat();
	
			if(!mZeroFormat.IsEmpty())
				fmts += ";" + mZeroFormat.getExcelFormat();
					
			return fmts;
		}
	}
	
	/**
	 * Rewrites a canvas format into Excel syntax one character at a time: '$' is escaped, '₩' is
	 * quoted, and a bracketed color name, Korean or English, becomes its English Excel name. Other
	 * bracketed text is dropped unless it spells one of the eight names, while '$' and '₩' met
	 * inside brackets are copied straight through.
	 */
	private String makeExcelFormat(String format) {
		
		char c = ' ';
		int pos = 0;
		int len = format.length();
		StringBuffer sbFmt = new StringBuffer();
		String color = "";
		boolean beginColor = false;
		
		while(pos < len) {
			c = format.charAt(pos);
			
			switch(c) {
				case '$' :
					if(!beginColor) {
						// A "US" just written is joined with the '$': "US$#,##0" becomes
						// "US$"#,##0 with US$ quoted.
						if(sbFmt.length() >= 2 && "US".equals(sbFmt.substring(sbFmt.length() - 2,sbFmt.length()))) {
							sbFmt.delete(sbFmt.length() - 2,sbFmt.length());
							sbFmt.append("\"US$\"");
						} else {
							sbFmt.append("\\$");
						}
					} else {
						sbFmt.append(c);
					}
					
					break;
				case '₩' :
					if(!beginColor)
						sbFmt.append("\"₩\"");
					else
						sbFmt.append(c);
					break;
				case '[':
					beginColor = true;
					color = "[";
					break;
				case ']' :
					beginColor = false;
					color += "]";
					
					if("[빨강]".equals(color) || "[Red]".equals(color)) {
						sbFmt.append("[Red]");
					} else if("[파랑]".equals(color) || "[Blue]".equals(color)) {
						sbFmt.append("[Blue]");
					} else if("[노랑]".equals(color) || "[Yellow]".equals(color)) {
						sbFmt.append("[Yellow]");
					} else if("[녹색]".equals(color) || "[Green]".equals(color)) {
						sbFmt.append("[Green]");
					} else if("[검정]".equals(color) || "[Black]".equals(color)) {
						sbFmt.append("[Black]");
					} else if("[흰색]".equals(color) || "[White]".equals(color)) {
						sbFmt.append("[White]");
					} else if("[녹청]".equals(color) || "[Cyan]".equals(color)) {
						sbFmt.append("[Cyan]");
					} else if("[자홍]".equals(color) || "[Fuchsia]".equals(color)) {
						sbFmt.append("[Fuchsia]");
					}
					break;
				default :
					if(beginColor) {
						color += c;
					} else {
						sbFmt.append(c);
					}
			}
			pos++;
		}
		
		return sbFmt.toString();
	} 
	
	/**
	 * One compiled format section. The constructor fills it from Excel or canvas syntax,
	 * getFormatValue renders a value with it, and getExcelFormat writes it back in Excel syntax.
	 */
	public class FormatItem {

		private String mHeader = "";
		private String mTail = "";
		/**
		 * DecimalFormat pattern; when empty, values print as Java's plain double text.
		 */
		private String mFormat = "";
		private String mColor = ""; 	// HTML RGB 값
		private String mColorName = "";	// Excel 색상 명칭
		/**
		 * Raw section text, kept so IsEmpty can tell a given section from a missing one.
		 */
		private String mOriginalFormat = "";
		private double mUnitValue = 1.0;
		private boolean mQuoteText = false;	// canvas header and tail are quoted only in the Excel form
		private String mExcelText = "";	// an Excel-syntax section as given, after its color
		
		/**
		 * In the negative section, literal text around the number drops the sign and marks it:
		 * "(#,##0)" renders -1234 as "(1,234)".
		 */
		private boolean isMinusProcess() {
			if(Utility.IsNullOrEmpty(mHeader, true) && Utility.IsNullOrEmpty(mTail,true))
				return false;
			else
				return true;
		}
		
		/**
		 * A '%' in the literal text multiplies the value by 100: in "0%" the '%' lands in the
		 * tail, so 0.25 prints as "25%". Canvas "P" patterns keep the '%' inside the DecimalFormat
		 * pattern, which scales by itself, so they are not scaled twice.
		 */
		private boolean HasPercent() {
			return mHeader.indexOf('%') >= 0 ||	mTail.indexOf('%') >= 0;
		}
		
		public boolean HasColor() {
			return !Utility.IsNullOrEmpty(mColor);
		}
		
		/**
		 * Builds a fresh DecimalFormat on every call. Positive and negative values are divided by
		 * mUnitValue and scaled for percent; zero skips both, since neither changes it.
		 */
		public FormatValue getFormatValue(double number) {
			DecimalFormat formmtter = null;
			String text;
			
			
			if(!Utility.IsNullOrEmpty(mFormat)){
				// The '+' is removed because the pattern handed to DecimalFormat writes its
				// exponent as "E0".
				formmtter = new DecimalFormat(mFormat.replace("E+", "E"));				
				formmtter.setRoundingMode(RoundingMode.HALF_UP);	// halves round away from zero
			} 
				
			if(number < 0) {
				if(mUnitValue > 1.0) number = number / mUnitValue;	
				if(HasPercent()) number *= 100;
				if(isMinusProcess()) {
					// A positive section used for a negative value puts the sign before its text,
					// as "$#,##0" shows -5 as "-$5"; the negative section's own text marks the sign.
					String sign = this == mMinusFormat ? "" : "-";
					// With no pattern the absolute value prints as double text, so in the negative
					// section -5 with header "(" and tail ")" shows as "(5.0)".
					if(formmtter == null) 
						text = sign + mHeader + (number * -1.0) + mTail;
					else {
						if(mFormat.indexOf('E') >= 0)  {
							text = sign + getExponentFormat(formmtter.format(number * -1.0));
						} else {
							text = sign + mHeader + formmtter.format(number * -1.0) + mTail;	
						}
					}
				} else {
					// the negative section's own pattern shows the value without a sign
					if(this == mMinusFormat) number = -number;
					if(formmtter == null) 
						text = mHeader + number + mTail;
					else {
						if(mFormat.indexOf('E') >= 0)  {
							text = getExponentFormat(formmtter.format(number));
						} else {
							text = mHeader + formmtter.format(number) + mTail;	
						}
					}
				}					
			} else if(number == 0) {
				// Zero is never scaled. A section holding only quoted text such as "n/a" has a
				// header but no pattern, and prints just that text.
				if(Utility.StringEquals("-", mFormat)) {					
					text = "-"; 
				} else if(Utility.IsNullOrEmpty(mFormat) && !Utility.IsNullOrEmpty(mHeader)) {
					// 포멧이 없는 경우 문자를 반환함
					text = mHeader + mTail;
				} else {
					if(formmtter == null) 
						text = mHeader + number + mTail;
					else {
						if(mFormat.indexOf('E') >= 0)  {
							text = getExponentFormat(formmtter.format(number));
						} else {
							text = mHeader + formmtter.format(number) + mTail;	
						}
					}
				}
			} else {
					
					if(mUnitValue > 1.0) number = number / mUnitValue;
					if(HasPercent()) number *= 100;
					if(formmtter == null) 
						text = mHeader + number + mTail;
					else {
						if(mFormat.indexOf('E') >= 0)  {
							text = getExponentFormat(formmtter.format(number));
						} else {
							text = mHeader + formmtter.format(number) + mTail;	
						}
					}
			}
			
			return new FormatValue(text, this.mColor);
		}
		
		/**
		 * Rebuilds the exponent with the tail as its own pattern. For section "0.00E+00" the
		 * pattern is "0.00E00" and the tail "+00", so 12345 first formats as "1.23E04" and then
		 * becomes "1.23E+04". Header and tail are not added on this path.
		 */
		private String getExponentFormat(String noText) {
			int idx = noText.indexOf('E');
			if(idx > 0) {
				String before = noText.substring(0,idx);
				String after = noText.substring(idx + 1);
				
				int eValue = Utility.ToInteger(after,0);
				
				DecimalFormat formmtter = new DecimalFormat(mTail);
				// A negative exponent would otherwise get DecimalFormat's implicit prefix, '-'
				// followed by the tail's '+'.
				formmtter.setNegativePrefix("-");
				return before + "E" + formmtter.format(eValue);
			} else {
				return mHeader + noText + mTail;
			}
			
		}
		
		/**
		 * Empty section: IsEmpty is true, so the outer getFormatValue falls back to the positive
		 * section.
		 */
		public FormatItem() {
			this.mHeader = "";
			this.mTail = "";
			this.mFormat = "";
			this.mColor = "";
			this.mColorName = "";
			this.mOriginalFormat = "";
			this.mUnitValue = 1.0;
		}
		
		/**
		 * Digit placeholders, '.', 'E' and a grouping ',' form the pattern; text before it goes to
		 * the header, and everything from the first later non-pattern character goes to the tail.
		 * '?' and '_' become one space, '@' and '*' are dropped, and text in quotes is taken as it
		 * is, without its quotes. The Excel form is the section as given.
		 */
		public FormatItem(String format, boolean isCanvasfmt) {
			int pos = 0, len = 0;
			char c = '\0';
			
			mOriginalFormat = format;
			
			// 캔버스 정합성
			if((format.indexOf('{') >= 0 && format.indexOf('}') >= 0) || isCanvasfmt) {
				// mExcelText stays empty here; getExcelFormat relies on mQuoteText, which is set
				// only when the canvas pattern compiled.
				this.compileCanvasNumberFormat(format);
				return;
			}
			
			// 엑셀 정합성 
			if(format.indexOf('[') >= 0
					&& format.indexOf(']') >= 1) {
				format = parsingColor(format);
			}
			this.mExcelText = format;
			
			StringBuffer	sbBefore = new StringBuffer();
			StringBuffer	sbFmt = new StringBuffer();
			StringBuffer	sbAfter = new StringBuffer();
			
			pos = 0;
			len = format.length();
			boolean bFindFmt = false;
			boolean bInQuote = false;
			int			commaCnt = 0;
			
			for(; pos < len; pos++) {
				c = format.charAt(pos);
				
				// text in quotes is literal, even where it holds pattern characters ("EUR")
				if(c == '"') {
					bInQuote = !bInQuote;
					continue;
				}
				if(bInQuote) {
					(bFindFmt ? sbAfter : sbBefore).append(c);
					continue;
				}
				
				switch(c) {
				case '0':
				case '#':
				case 'E':
				case '.' :
					// Once tail text has begun, pattern characters stay in the tail, so only the
					// first run of placeholders forms the pattern.
					if(sbAfter.length() == 0) {
						sbFmt.append(c);
						bFindFmt = true;
					} else {
						sbAfter.append(c);
					}
					break;
				case '?' : 
					if(!bFindFmt) {
						sbBefore.append(' ');
					} else {
						sbAfter.append(' ');
					}
					break;
				case '@' :	// 텍스트 의미
				case '*' :
					break;
				case '_' : // 한칸 들여쓰기 
					// Excel's '_' pads by the width of the next character; that character is
					// skipped and one space stands in for it.
					pos++;	// 빈문자 처리
					if(!bFindFmt) {
						sbBefore.append(' ');
					} else {
						sbAfter.append(' ');
					}
					break;
				// A comma before a digit placeholder is kept once in the pattern as a grouping mark;
				// each comma after the last placeholder divides the value by 1000.
				case ',' :	// 단위 처리 
					if(sbAfter.length() == 0) {
						if(pos + 1 < len && (format.charAt(pos + 1) == '#' || format.charAt(pos + 1) == '0')) {
							if(sbFmt.indexOf(",") < 0)
								sbFmt.append(c);
						} else {
							commaCnt++;
						}
						bFindFmt = true;
					} else {
						sbAfter.append(c);
					}					
					break;
				default:
					if(!bFindFmt) {
						sbBefore.append(c);
					} else {
						sbAfter.append(c);
					}
					break;
				}
			}
			
			this.mHeader = sbBefore.toString();
			this.mFormat = sbFmt.toString();
			this.mTail = sbAfter.toString();
			
			// Exponent digits such as "00" in "0.00E+00" were collected into the tail; its zeros
			// are appended to the pattern to set the minimum exponent width, while the tail stays
			// for getExponentFormat.
			if(this.mFormat.indexOf('E') >= 0) {
				sbFmt.delete(0, sbFmt.length());
				sbAfter.delete(0, sbAfter.length());
				
				sbFmt.append(this.mFormat);
				
				// 포멧에 E가 있는 경우 자리수만 추출함
				pos = 0;
				len = this.mTail.length();
				for(; pos < len; pos++) {
					c = this.mTail.charAt(pos);
					
					switch(c) {
					case '0' :
						sbFmt.append(c);
						break;
					}
				}
				
				this.mFormat = sbFmt.toString();
			}
			
			// "#,##0,," ends with two dividing commas, so values are divided by 1,000,000 and
			// 3,000,000 prints as "3".
			this.mUnitValue = 1.0;
			for(int index = 0; index < commaCnt; index++)
				mUnitValue *= 1000.0;
		}

		/**
		 * Judged on the raw text, so a section that compiled to no pattern still counts as
		 * present.
		 */
		public boolean IsEmpty() {
			return Utility.IsNullOrEmpty(this.mOriginalFormat);
		}
		
		/**
		 * Canvas sections are rebuilt with header and tail quoted: "{0:N2} 원" gives #,##0.00" 원".
		 * Excel sections return their text as given, after the normalized color name.
		 */
		public String getExcelFormat() {
			if(mQuoteText)
				return this.mColorName + quoteText(this.mHeader) + this.mFormat + quoteText(this.mTail);
			return this.mColorName + this.mExcelText;
		}
		
		private String quoteText(String text) {
			return (text.length() > 0) ? '"' + text + '"' : text;
		}
		
		/**
		 * Canvas forms: "{0:N2}" gives "#,##0.00", "P1" adds "%", "E2" gives "##0.00E+0", and
		 * patterns starting with "#" or "0" pass through. Text around the braces becomes the header
		 * and tail, shown as it is and quoted in the Excel form; a part after ';' names a color.
		 */
		private void compileCanvasNumberFormat(String format) {
			
			try {
				StringBuffer 	buffer = new StringBuffer();
				String	head = "";
				String	tail = "";
				
				// A part after ';' is a color name, bracketed or bare, as in "{0:N0};red".
				String[] formatParts = format.split(";");
				
				format = formatParts[0];
				if(formatParts.length > 1) {
					bindExcelColor(formatParts[1]);
				}

				
				// Only the "{0:" form is unwrapped; "{0}" matches none of the cases below, so it
				// compiles to no pattern and 3 prints as "3.0".
				if(format.indexOf("{0:") >= 0) {
					head = format.substring(0, format.indexOf("{0:"));
					format = format.substring(format.indexOf("{0:") + 3);
					
					if(format.indexOf("}") > 0) {
						tail = format.substring(format.indexOf("}") + 1); // Tail
						format = format.substring(0, format.indexOf("}"));
					}
				}
				
				if(format.startsWith("N")) {
					// 천 단위 의미(N)
					String tmp = format.substring(1);
					// A missing or non-numeric digit count, as in "N" or "Nx", throws here and
					// leaves the buffer empty.
					try {
						int	len = Integer.parseInt(tmp.trim());
						
						buffer.append("#,##0");
						
						if(len > 0)
							buffer.append(".");						
						
						for(int index=0; index < len; index++) {
							buffer.append("0");
						}
					} catch (Exception ex) {
						// Nothing to do
					}						
				} else if(format.startsWith("C")) {
					// 통화 처리
					String tmp = format.substring(1);
					try {
						int	len = Integer.parseInt(tmp.trim());
						
						head += "\"\\\"";
						buffer.append("#,##0");
						
						if(len > 0)
							buffer.append(".");						

						for(int index=0; index < len; index++) {
							buffer.append("0");
						}
					} catch (Exception ex) {
						// Nothing to do
					}										
				} else if(format.startsWith("P")) {
					// 비율 처리 
					String tmp = format.substring(1);
					try {
						int	len = Integer.parseInt(tmp.trim());

						buffer.append("#,##0");

						if(len > 0)
							buffer.append(".");	
						
						for(int index=0; index < len; index++) {
							buffer.append("0");
						}

						buffer.append("%");											
					} catch (Exception ex) {
						// Nothing to do
					}										
				} else if(format.startsWith("E")) {
					// 과학용 표기 
					String tmp = format.substring(1);
					try {
						int	len = Integer.parseInt(tmp.trim());

						buffer.append("##0");

						if(len > 0)
							buffer.append(".");	
						
						for(int index=0; index < len; index++) {
							buffer.append("0");
						}

						buffer.append("E+0");						
					} catch (Exception ex) {
						// Nothing to do
					}										
				} else if(format.startsWith("#")) {
					buffer.append(format);
				} else if(format.startsWith("0")) {
					buffer.append(format);
				}
				
				// Fields change only when a pattern was produced; otherwise the section keeps its
				// empty defaults.
				if(buffer.length() > 0) {
					this.mHeader = head;
					this.mFormat = buffer.toString();
					this.mTail = tail;					
					this.mQuoteText = true;
				} 
				
			} catch (Exception ex) {
				// Nothing to do
			}
		}
		
		private String parsingColor(String format) {
			String color;
			
			// Only a leading bracket group is a color: "[Red]#,##0" yields color "[Red]" and
			// section "#,##0".
			if(format.startsWith("[") && format.indexOf(']') > 0) {
				color = format.substring(format.indexOf('['), format.indexOf(']') + 1);
				format = format.substring(format.indexOf(']') + 1);
				
				bindExcelColor(color);				
			}
			
			return format;
		}
		
		/**
		 * Bracketed Korean or English names and bare English names in any case map to an RGB hex
		 * value and an Excel bracket name. Other text is trimmed, lower-cased and kept as mColor
		 * with no Excel name, so HasColor is true but the Excel form gets no color.
		 */
		private void bindExcelColor(String color) {
			if("[빨강]".equals(color) || "[Red]".equals(color)) {
				mColor = "FF0000"; mColorName = "[Red]"; 
			} else if("[파랑]".equals(color) || "[Blue]".equals(color)) {
				mColor = "0000FF"; mColorName = "[Blue]"; 
			} else if("[노랑]".equals(color) || "[Yellow]".equals(color)) {
				mColor = "FFFF00"; mColorName = "[Yellow]"; 
			} else if("[녹색]".equals(color) || "[Green]".equals(color)) {
				mColor = "00FF00"; mColorName = "[Green]"; 
			} else if("[검정]".equals(color) || "[Black]".equals(color)) {
				mColor = "000000"; mColorName = "[Black]"; 
			} else if("[흰색]".equals(color) || "[White]".equals(color)) {
				mColor = "FFFFFF"; mColorName = "[White]"; 
			} else if("[녹청]".equals(color) || "[Cyan]".equals(color)) {
				mColor = "00FFFF"; mColorName = "[Cyan]"; 
			} else if("[자홍]".equals(color) || "[Fuchsia]".equals(color)) {
				mColor = "FF00FF"; mColorName = "[Fuchsia]"; 
			} else {
				color = color.trim().toLowerCase();
				
				if("red".equals(color)) {
					mColor = "FF0000"; mColorName = "[Red]"; 
				} else if("blue".equals(color)) {
					mColor = "0000FF"; mColorName = "[Blue]"; 
				} else if("yellow".equals(color)) {
					mColor = "FFFF00"; mColorName = "[Yellow]"; 
				} else if("green".equals(color)) {
					mColor = "00FF00"; mColorName = "[Green]"; 
				} else if("black".equals(color)) {
					mColor = "000000"; mColorName = "[Black]"; 
				} else if("white".equals(color)) {
					mColor = "FFFFFF"; mColorName = "[White]"; 
				} else if("cyan".equals(color)) {
					mColor = "00FFFF"; mColorName = "[Cyan]"; 
				} else if("fuchsia".equals(color)) {
					mColor = "FF00FF"; mColorName = "[Fuchsia]"; 
				} else {
					mColor = color; mColorName = "";	// No Format
				}
			}					
		}
	}
}
