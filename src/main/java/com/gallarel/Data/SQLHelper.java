/*
 * Prepares raw SQL text to be run: it strips comments, finds colon-prefixed parameter names,
 * writes their values into the text as literals, and converts text between a client character set
 * and a one-char-per-byte form. getBindingSQL drives the main path, calling removeSQLComments,
 * then getQueryParameters, then bindQueryparam once per parameter with values read from a Packet
 * and, for names ending in '$', the HTTP session. It then expands the vs_func and vn_func date
 * parameters through getBalancedStr and calculateDateText. IsProcedure also classifies a statement
 * after removeSQLComments. Every method is static, and the only shared state is the QUOTED_LIST
 * pattern.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.core.DatabaseInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.servlet.http.HttpSession;

public class SQLHelper {
	
	/** A list of quoted string literals with their quotes doubled, such as 'a','O''Neil'. */
	private static final String QUOTED_LIST = "'([^']|'')*'(\\s*,\\s*'([^']|'')*')*";
	
	public SQLHelper(){}
	
	/**
	 * Copies sql one character at a time and drops comment text, tracking quote state so that
	 * comment markers inside single-quoted literals are kept. A null input gives an empty string,
	 * and any exception returns the input unchanged.
	 */
	public static String removeSQLComments(String sql) {
		StringBuffer buffer=null;
		try	{
			if(sql == null) return "";
			
			// A "--" starts a line comment only when the text holds a CR or LF, because on one
			// line the comment would have no end.
			boolean uselineComment=false;
			if(sql.contains("\r")||sql.contains("\n"))
			{
				uselineComment=true;
			}
			
			char[] arrChars=sql.toCharArray();
			
			buffer = new StringBuffer(arrChars.length);
			
			boolean startLineComment=false;
			boolean startMultiLineComment=false;
			boolean startSingleQuot = false;
			boolean startDoubleQuot = false;
			int len=arrChars.length;
			
			for(int i=0;i < len;i++)
			{
				char current=arrChars[i];
				char next = (((i + 1) < len) ? arrChars[i + 1] : 'X');
				
				switch(current)
				{
				case '\"':
					if(!startLineComment && !startMultiLineComment){
						if(!startSingleQuot){
							startDoubleQuot = !startDoubleQuot;
						}
						buffer.append(current);
					}
					break;

				case '\'':
					if(!startLineComment && !startMultiLineComment){
						if(!startDoubleQuot){
							startSingleQuot = !startSingleQuot;
						}
						buffer.append(current);
					}
					break;
					
				case '-':
					if(!startLineComment && !startMultiLineComment) {
						if(!startSingleQuot){
							if(next == current)
							{
								if(uselineComment)
								{
									startLineComment=true;
								}
								else
								{
									buffer.append(current);
								}
								i++;
							}
							else
							{
								buffer.append(current);
							}
						}
						else{
							buffer.append(current);
						}
					}
					break;
				case '/':
					if(!startLineComment && !startMultiLineComment){
						if(!startSingleQuot){
							if(next=='*')
							{
								startMultiLineComment=true;
								
								next = (((i + 2) < len) ? arrChars[i + 2] : 'X');
								
								if(next=='+')
								{
									startMultiLineComment=false;
								}
								
								if(startMultiLineComment){
									i++;
								}
							}
						}
						
						if(!startMultiLineComment){
							buffer.append(current);
						}
					}
					break;
				case '*':

					if(startLineComment)
					{
						break;
					}
					else if(startMultiLineComment)
					{
						if(next=='/')
						{
							startMultiLineComment=false;
							i++;
						}
						
						break;
					}
					buffer.append(current);
					break;
				case '\r':
				case '\n':
					if(startMultiLineComment){
						break;
					}
					else if(startLineComment)
					{
						startLineComment=false;
						// Ending a line comment keeps the newline. If the next character is also
						// CR or LF, as in a CRLF pair, it is skipped.
						if((next=='\r')||(next=='\n'))
						{
							i++;
						}
					}

					buffer.append(current);
					break;

				default:
					if(!startLineComment && !startMultiLineComment)
						buffer.append(current);
					break;
				}
			}
			arrChars=null;
			return buffer.toString();
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("SQLHelper.removeSQLComments()", ex);
			return sql;
		}
	}
	
	/**
	 * Looks up the connection's settings and converts only when the charset flag is "1" and the
	 * database charset is US7ASCII. In every other case, including a failed lookup, the SQL is
	 * returned as given.
	 */
	public static String getDataBaseSQLByChartSet(String connectionCode, String sql)
	{
		try
		{
			DatabaseInfo dbmsList = new DatabaseInfo();
			
			if(!dbmsList.getDatabaseInfoMap(connectionCode))
			{
				return sql;
			}
			
			if(!"1".equals(dbmsList.getCharsetFlag()) || !"US7ASCII".equals(dbmsList.getCharset()))
			{
				return sql;
			}
			
			String charSet=dbmsList.getClientCharset();
			if(Utility.IsNullOrEmpty(charSet)){charSet="EUC_KR";}
			// Encodes with the client charset, defaulting to EUC_KR, and reads the bytes back as
			// ISO-8859-1, so each byte becomes one char. A character encoded as two bytes
			// therefore becomes two chars.
			String temp=new String(sql.getBytes(charSet),"8859_1");
			
			if(Utility.IsNullOrEmpty(temp)){return sql;}
			
			return temp;
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("getDataBaseSQLByChartSet", ex);
			return sql;
		}
	}
	
	/**
	 * Does the same conversion as the overload above but without the flag and charset checks, so
	 * the caller decides when it applies.
	 */
	public static String getDataBaseSQLByChartSet(DatabaseInfo info, String sql)
	{
		try{
			String charSet=info.getClientCharset();
    		if(Utility.IsNullOrEmpty(charSet)){charSet="EUC_KR";}
    		String temp=new String(sql.getBytes(charSet),"8859_1");
    		
    		if(Utility.IsNullOrEmpty(temp)){return sql;}
    		
    		return temp;
		}
   		catch(Exception ex)
		{
			LogManager.WriteLog("getDataBaseSQLByChartSet", ex);
			return sql;
		}
	}
	
	public static String getDataBaseStringByChartSet(DatabaseInfo info, String data)
	{
		try{
			String charSet=info.getClientCharset();
    		if(Utility.IsNullOrEmpty(charSet)){charSet="EUC_KR";}
    		
    		// Reverses the conversion above: each char is taken back as one byte and the bytes are
    		// decoded with the client charset. On failure the data comes back unchanged.
    		return new String(data.getBytes("ISO8859_1"), charSet);
		}
   		catch(Exception ex)
		{
			LogManager.WriteLog("getDataBaseStringByChartSet", ex);
			return data;
		}
	}
	
	/**
	 * Scans sql for names that begin with a colon outside quotes and collects them as QueryParam
	 * items. Names starting with ":VN_", in any case, are Numeric and all others are String. For
	 * "id = :vn_id AND n = :name" it yields ":vn_id" as Numeric and ":name" as String. Any
	 * exception stops the scan and returns what was found so far.
	 */
	public static KeyValueCollection getQueryParameters(String sql)
	{
		KeyValueCollection result=new KeyValueCollection();
		try
		{
			if(Utility.IsNullOrEmpty(sql)){return result;}
			
			// A doubled colon becomes two spaces, so it never starts a name and the string length
			// stays the same.
			String text=sql.replace("::", "  ");
			char[] arrChars = text.toCharArray();
			
			boolean bStartSingleQuot=false;
			boolean bStartDoubleQuot=false;
			boolean bStartFlag=false;
			
			text="";
			int len = arrChars.length;
			for(int i = 0; i < len; i++)
			{
				char c = arrChars[i];
				switch(c){
				case '"':
					bStartDoubleQuot = !bStartDoubleQuot;
					break;
				case '\'':
					bStartSingleQuot = !bStartSingleQuot;
					break;
				case ':':
					if(!bStartSingleQuot && !bStartDoubleQuot){
						// A colon that directly follows a name being read ends that name and
						// starts a new one.
						if(bStartFlag && (text.length() > 0)){
							if(text.toUpperCase().startsWith(":VN_"))
								result.Add(new QueryParam(text, enums.enQueryParamType.Numeric));
							else
								result.Add(new QueryParam(text, enums.enQueryParamType.String));
						}
						text = ":";
						bStartFlag=true; 
					}
					break;
				default:
					if(bStartFlag)
					{
						// A name goes on while characters pass isVariableChar. The first other
						// character ends it, and it is stored only if at least one character
						// follows the colon.
						if(isVariableChar(c))
							text += c;
						else{
							//queryParam 명이 한 자리인 경우에도 등록한다.
							if(text.length() > 1){
								if(text.toUpperCase().startsWith(":VN_"))
									result.Add(new QueryParam(text, enums.enQueryParamType.Numeric));
								else
									result.Add(new QueryParam(text, enums.enQueryParamType.String));
							}
							
							text = "";
							bStartFlag = false;
						}
					}
					break;
				}
			}
			
			// A name that runs to the end of the text has no terminating character, so it is
			// stored here.
			if(!Utility.IsNullOrEmpty(text) && text.startsWith(":") && text.length() >= 2){
				if(text.toUpperCase().startsWith(":VN_"))
					result.Add(new QueryParam(text, enums.enQueryParamType.Numeric));
				else
					result.Add(new QueryParam(text, enums.enQueryParamType.String));
			}
    			
		}
		catch(Exception e){
		}
		
		return result;
	}
	
	/**
	 * Besides letters and digits, '.', '_' and '$' may appear in a name, so a trailing '$' stays
	 * part of the name that getBindingSQL reads as the session marker.
	 */
	private static boolean isVariableChar(char ch)
	{
		if(ch =='.'){return true;}
		if(ch =='_'){return true;}
		if(ch =='$'){return true;}
		return Character.isLetterOrDigit(ch);
	}
	
	/**
	 * Decides by leading keywords, tested in order after comments are removed and the text is
	 * upper-cased and trimmed. "exec p" gives true because EXEC is at index 0, while "SELECT ...
	 * EXEC" falls past that test because its first EXEC is beyond index 4, and then returns false
	 * at the SELECT test. Any exception gives false.
	 */
	public static boolean IsProcedure(String sql)
	{
		try
		{			
			if(sql == null) return false;
			
			String cmd=removeSQLComments(sql);
			
			cmd = cmd.toUpperCase().trim();
			
			//EXEC start with : "exec X"
			if(cmd.indexOf("EXEC") < 5 && (cmd.indexOf("EXEC") >= 0))
			{
				return true;
			}
			else if(cmd.indexOf("{CALL") < 5 && (cmd.indexOf("{CALL") >= 0))
			{
				return true;
			}
			else if(cmd.indexOf("{@#110@}") > -1)
			{
				return true;
			}
			//call if CALL start is "CALL X"
			else if(cmd.indexOf("CALL") < 4 && (cmd.indexOf("CALL") >= 0))
			{
				return true;
			}
			//if sql is wrapped in BEGIN...END
			else if(cmd.startsWith("BEGIN") && cmd.endsWith("END"))
			{
				return true;
			}
			//if sql was start SELECT
			else if(cmd.startsWith("SELECT"))
			{
				return false;
			}
			//if sql was start WITH
			else if(cmd.startsWith("WITH"))
			{
				return false;
			}
			else if(cmd.startsWith("{") && cmd.endsWith("}"))
			{
				return true;
			}
			
			return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Returns true only when the first occurrence of the name is the sole item inside parentheses.
	 * Whitespace, '@' and ':' are skipped on both sides, so "IN ( :ids )" gives true and "IN (:a,
	 * :b)" gives false for ":a".
	 */
	private static boolean IsInSQL(String sql, String paramName){
		int idx = -1;
		if(!paramName.startsWith(":")){
			paramName = ":" + paramName;
		}
		idx = sql.indexOf(paramName);
		if(idx >= 0){
			char[] charList = sql.toCharArray();
			boolean findBrace = false;
			boolean stop = false;
			int i = -1;
			// do search left
			for(i = (idx - 1) ; i >= 0; i--){
				switch(charList[i]){
					case ' ':
					case '\t':
					case '\r':
					case '\n':
						break;
					case '@':
					case ':':
						break;
					default:
						if(charList[i] == '(' ){
							findBrace = true;
						}
						//공백 외의 문자를 만나면 탐색을 멈춘다.
						stop = true;
						break;
				}
				
				if(stop){break;}
			}
		
			// There is no need to look right when no '(' comes before the name.
			if(!findBrace){
				return false;
			}
			
			//do search right
			stop = false;
			findBrace = false;
			i = (idx + paramName.length());
			for(int len = charList.length; i < len; i++){
				switch(charList[i]){
					case ' ':
					case '\t':
					case '\r':
					case '\n':
						break;
					case '@':
					case ':':
						break;
					default:
						if(charList[i] == ')' ){
							findBrace = true;
						}
						//공백 외의 문자를 만나면 탐색을 멈춘다.
						stop = true;
						break;
				}
				
				if(stop){break;}
			}

			return findBrace;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Builds executable SQL by inlining each parameter's value. It throws DataException for a
	 * failure and wraps any other exception in one after logging it. A blank statement gives an
	 * empty string, and a statement with no parameters comes back only stripped of comments.
	 */
	public static String getBindingSQL(String sql, Packet pkt) throws DataException
	{
		String result = "";
		try
		{
			result = removeSQLComments(sql);
			
			if(Utility.IsNullOrEmpty(result, true)){return "";}
			
			KeyValueCollection queryFuncParams = new KeyValueCollection();
			KeyValueCollection queryParams = getQueryParameters(result);
			QueryParam item = null;
			String paramKey = "";
			String value = "";
			boolean useSessionKey = false;
			boolean parseParam = false;
			StringBuffer sbTemp = new StringBuffer();
			
			if(queryParams == null || queryParams.Count()==0){return result;}
			
			// The order set here matters because bindQueryparam replaces every indexOf match, so a
			// name such as ":a" also matches inside ":ab".
			queryParams.Descending();
			
			HttpSession session = pkt.getSession();			
			Iterator<KeyValueItem> items = queryParams.getIterator();
			while(items.hasNext()){
				item = (QueryParam) items.next();
				paramKey = item.Key;
				
				if(item.Key.startsWith(":")){
					paramKey = item.Key.substring(1);
					String temp = paramKey.toLowerCase();
					// Date-function parameters are deferred until all other values are bound, and
					// are expanded in the second loop below.
					if(temp.equals("vs_func") || temp.equals("vn_func")){
						queryFuncParams.Add(item);
						continue;
					}
				}
				
				if(paramKey.endsWith("$")){
					useSessionKey = true;
					paramKey = paramKey.substring(0, paramKey.length() - 1);
				}
				else{
					useSessionKey = false;
				}
				
				// A null value is bound as an empty one, and bindQueryparam treats an empty value
				// as a cue to blank or delete the line.
				value = pkt.getParam(paramKey, ":" + paramKey);
				if(value == null){value = "";}
				
				parseParam = true;
				
				//문자열 파라메터가 괄호 안에 있고 full string이 아닐 때만 값을 나누어 바인딩한다.
				if( (value.contains(","))  && (IsInSQL(result, paramKey))  && item.ParamType == enums.enQueryParamType.String){
					value = value.trim();
					
					// A value wrapped in parentheses is quoted whole as one literal, and a value
					// that is already a quoted list is kept as it is.
					if(value.startsWith("(") && value.endsWith(")")){
						parseParam = false;
						value = "'" + value.replace("'", "''") + "'";
					}
					else if(value.matches(QUOTED_LIST)){
						parseParam = false;
					}
					
						
					// Otherwise each comma-separated item is quoted on its own, so the value "a,b"
					// in "IN (:ids)" becomes 'a','b', while an item that is already quoted is
					// copied unchanged.
					if(parseParam){
						String [] values = value.split(",");
						sbTemp.delete(0, sbTemp.length());
						for(int i = 0; i < values.length; i++){
							String temp = values[i].trim();
							if(i > 0){
								sbTemp.append(",");
							}
							if(temp.matches(QUOTED_LIST)){
								sbTemp.append( values[i] );
							}
							else{
								sbTemp.append("\'" + values[i].replace("'", "''") + "\'");
							}
						}
						value = sbTemp.toString();
					}
				}
				else{
					// A String value is quoted here with its quotes doubled. A Numeric value is
					// left raw, and bindQueryparam checks it.
					if(item.ParamType == enums.enQueryParamType.String){
						value = "'" + value.replace("'", "''") + "'";
					}
				}
				
				if(session != null && useSessionKey ){
					String sessionValue = "";
					String temp = paramKey;
					if(session.getAttribute(temp) != null){
						sessionValue = "" + session.getAttribute(temp);
					}
					else{
						// When the full name has no session attribute, a three-character vs_ or
						// vn_ prefix is dropped and the lookup is tried again. "vs_userId$"
						// therefore tries "vs_userId" and then "userId".
						if(temp.toLowerCase().startsWith("vs_") || temp.toLowerCase().startsWith("vn_")){
							temp = temp.substring(3);
						}
						
						if(session.getAttribute(temp) != null){
							sessionValue = "" + session.getAttribute(temp);
						}
					}
					
					// The session value is used only at occurrences that bindQueryparam finds
					// followed by '$'. Other occurrences of the same name get the request value.
					result = bindQueryparam(result, ":" + paramKey, value, item.ParamType, sessionValue);
				}
				else{
					result = bindQueryparam(result, ":" + paramKey, value, item.ParamType, "");
				}
			}
			 
			if( queryFuncParams.Count() > 0){
				Iterator<KeyValueItem> items1 = queryFuncParams.getIterator();
				while(items1.hasNext()){
					item = (QueryParam) items1.next();
					paramKey = item.Key;
					
					int sPos = 0;
					int ePos = 0;
					int idx = 0;
					
					while(sPos < result.length()){
						sPos = result.indexOf(paramKey, ePos);
						if(sPos < 0){break;}
						
						// getBalancedStr takes the span from the name through its closing
						// parenthesis, such as ":vs_func(0,0,Last)", and that whole span is
						// replaced.
						String temp = getBalancedStr(result, sPos);
						ePos = sPos + temp.length();
						
						idx = sPos + paramKey.length();
						// This is the argument list alone, starting at its '(', which is what
						// calculateDateText parses.
						temp = getBalancedStr(result, idx);
						value = calculateDateText( temp );
						
						// vs_func results are quoted and vn_func results are inserted bare. A
						// failed calculation yields "" and therefore, in the quoted case, ''.
						if(item.ParamType != enums.enQueryParamType.Numeric){
							value = "'" + value + "'";
						}
						
						result = result.substring(0, sPos) + value + result.substring(ePos);
						// The search resumes after the inserted value, so the result text is never
						// scanned again.
						ePos = sPos + value.length();
					}
				}
			}
			
			return result;
		}
		catch(DataException ex)
		{
			LogManager.WriteLog("SQLHelper.getBindingSQL()", ex);
			throw ex;
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("SQLHelper.getBindingSQL()", ex);
			throw new DataException(ex.toString(), ex);
		}
	}
	
	/**
	 * Parses "(year, month, day[, format[, base]])", where each of the first three is an integer
	 * offset, First or Last. The format defaults to yyyy-MM-dd, and the base date, parsed with
	 * that format, defaults to now. On any error, including fewer than three arguments, it logs
	 * the error and returns "".
	 */
	private static String calculateDateText( String func ){
		String ret = "";
		String format="";
		int y = 0;
		int m = 0;
		int d = 0;
		
		String calY = "";
		String calM = "";
		String calD = "";
		Date date = null;
		
		try{
			String tmp = func;
			// The arguments are read from the text between the first '(' and the last ')', so
			// nested parentheses remain part of the arguments.
			tmp = tmp.substring(tmp.indexOf("(") + 1);
			tmp = tmp.substring( 0, tmp.lastIndexOf(")") );
			String [] arr = tmp.split(",");
			if(arr.length < 3){throw new Exception("parsing error : " + func);}
			
			calY = arr[0].trim();
			calM = arr[1].trim();
			calD = arr[2].trim();
			
			format = "yyyy-MM-dd";
			String baseData = "";
			if(arr.length >= 4){format = arr[3].replaceAll("\"", "").replaceAll("'", "").trim();}
			if(arr.length >= 5){baseData = arr[4].replaceAll("\"", "").replaceAll("'", "").trim();}
			
			
	    	SimpleDateFormat sdf = new SimpleDateFormat(format);
	    	if(baseData.length() > 0){
	    		date = sdf.parse(baseData);
	    	}
	    	else{
	    		date = new Date();
	    	}
	    	
	    	Calendar cal = new GregorianCalendar ( Locale.KOREA );
	    	cal.setTime(date);
	    	
	    	// The day is resolved first, and a day offset moves the calendar. A month offset is
	    	// then applied to that shifted date: a +1 day from the last day of a month makes a
	    	// month offset of 0 land in the following month.
	    	if("First".equals(calD)){
	    		d = cal.getMinimum(Calendar.DAY_OF_MONTH);
	    	}
	    	else if("Last".equals(calD)){
	    		d = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    	}
	    	else{
	    		cal.add(Calendar.DATE, Integer.parseInt(calD));
	    		d = cal.get(Calendar.DAY_OF_MONTH);
	    	}
	    	
	    	if("First".equals(calM)){
	    		m = Calendar.JANUARY;
	    	}
	    	else if("Last".equals(calM)){
	    		m = Calendar.DECEMBER;
	    	}
	    	else{
	    		cal.add(Calendar.MONTH, Integer.parseInt(calM));
	    		m = cal.get(Calendar.MONTH);
	    	}
	    	
	    	// First and Last for the year are fixed at 1900 and 2999 and are not offsets.
	    	if("First".equals(calY)){
	    		y = 1900;
	    	}
	    	else if("Last".equals(calY)){
	    		y = 2999;
	    	}
	    	else{
	    		cal.add(Calendar.YEAR, Integer.parseInt(calY));
	    		y = cal.get(Calendar.YEAR);
	    	}
	    	
	    	// the day is kept within the target month: a month back from 31 March is 29 February
	    	cal.set(y,m,1);
	    	if("Last".equals(calD) || d > cal.getActualMaximum(Calendar.DAY_OF_MONTH)){
	    		d = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    	}
	    	// For example, "(0,0,Last)" keeps the base year and month and sets the day to that
	    	// month's last day, formatted as yyyy-MM-dd.
	    	cal.set(y,m,d);
	    	Date retDate = cal.getTime();
	    	ret = sdf.format(retDate);
		}
		catch(Exception ex){
			LogManager.WriteLog("SQLHelper.calculateDateText() Exception", ex);
		}
		return ret;
	}
	
	/**
	 * Copies characters from pos until the first '(' has been matched by its ')'. It stops early,
	 * before a ')' that has no opening partner, and copies to the end of the string if no '('
	 * appears.
	 */
	private static String getBalancedStr(String query, int pos){
		String retStr = "";
		boolean pushStart = false;
		char L_PAREN = '(';
		char R_PAREN = ')';
		
		char c;
		Stack<Character> stack = new Stack<Character>();
		for ( int i = pos; i < query.length(); i++ ) {
		    c = query.charAt( i );
		    if ( c == L_PAREN){
		    	stack.push(L_PAREN);
		    	pushStart = true;
		    }
		    else if ( c == R_PAREN ){
		      if ( stack.isEmpty() || stack.pop() != L_PAREN ){
		        return retStr; // not balanced
		      }
		    }
		    retStr +=c;
		    if(pushStart && stack.isEmpty()){
		    	break;
		    }
		}
		
		return retStr;
	}
	
	/**
	 * Replaces every occurrence of key with the value, taking account of markers around it. A '%'
	 * before or after adds a LIKE wildcard, an '@' before lets an empty value delete the whole
	 * line, and a '$' after switches to sessionValue.
	 */
	private static String bindQueryparam(String Query, String key, String pvalue, int type, String sessionValue)  throws DataException
	{
		if(key.equals(pvalue)) return Query;
		
		String resultSQL = Query;
		String beforeText = "";
		String afterText = "";
		int idx = -1;
		int iPos = 0;
		
		String processBeforeText = resultSQL;
		
		String value=pvalue;
		
		//key와 value가 같은 경우 바인딩하지 않는다.
		if(key.equals(pvalue) || ("'" + key + "'").equals(pvalue)){
			throw new DataException("Invalid variable value. \n" + "You cannot use the same value as a variable.\n" + key + " = " + pvalue + "");
		}

		while(iPos < resultSQL.length())
		{
			value=pvalue;  
			
			iPos = resultSQL.indexOf(key, iPos);
			
			if(iPos < 0){break;}
			
			processBeforeText = resultSQL;
			
			int preShiftIdx = 0;
			int nxtShiftIdx = 0;
			boolean bIsLineDelete = false;
			boolean bNextIsPercent = false;
			boolean bPreIsPercent = false;
			boolean bUseSessionVariable = false;
			
			try{
				if(iPos > 0){
					//% 체크
					bPreIsPercent = "%".equals(resultSQL.substring(iPos-1,iPos));
					if(!bPreIsPercent && iPos > 1){
						// The '%' may sit one or two characters before the key, which allows both
						// "%:key" and "%@:key" or "@%:key".
						bPreIsPercent = "%".equals(resultSQL.substring(iPos-2,iPos-1));
					}
					
					if(bPreIsPercent){
						if(iPos > 1){
							//@str% 같은 구문 체크
							bIsLineDelete =  "@".equals(resultSQL.substring(iPos-2, iPos-1)) || "@".equals(resultSQL.substring(iPos-1, iPos));
						}
					}
					else{
						bIsLineDelete =  "@".equals(resultSQL.substring(iPos-1, iPos));
					}
					
				}
				else{
					bIsLineDelete = false;
				}
				
				if(resultSQL.length() > iPos+key.length()){
					if("$".equals(resultSQL.substring(iPos+key.length(),iPos+key.length()+1))){
						bUseSessionVariable = true;
						if(resultSQL.length() > iPos+key.length()+1){
							if("%".equals(resultSQL.substring(iPos+key.length()+1,iPos+key.length()+2))){
								bNextIsPercent = true;
							}
						}
					}
					else if("%".equals(resultSQL.substring(iPos+key.length(),iPos+key.length()+1))){
						bNextIsPercent = true;
					}
				}
			}
			catch(Exception e){}
			
			// These counts widen the replaced span so that the marker characters themselves are
			// removed with the key. For "@%:name", two characters are removed before it.
			if(bPreIsPercent){preShiftIdx++;}
			if(bIsLineDelete){preShiftIdx++;}
			if(bNextIsPercent){nxtShiftIdx++;}
			if(bUseSessionVariable){
				nxtShiftIdx++;
				// a session text is quoted with its quotes doubled, as a request value is
				value = (type == enums.enQueryParamType.Numeric) ? sessionValue : "'" + sessionValue.replace("'", "''") + "'";
			}
			
			beforeText = 	resultSQL.substring(0, iPos - preShiftIdx);
			afterText = 	resultSQL.substring(iPos + key.length() + nxtShiftIdx);
			
			if(Utility.IsNullOrEmpty(value) || value.equals("''"))
			{
				// With an empty value and an '@' marker, the text from the previous newline up to
				// the next newline is dropped, which keeps one line break. "1=1\nAND n =
				// @:name\nORDER BY x" becomes "1=1\nORDER BY x".
				if(bIsLineDelete){
					idx = Math.max(beforeText.lastIndexOf("\n"), beforeText.lastIndexOf("\r"));
					if(idx >= 0){
						beforeText = beforeText.substring(0, idx);
						iPos= idx;
					}
					else{
						beforeText = "";
					}

					idx = -1;
					int nIDX = afterText.indexOf("\n", 0);
					int rIDX = afterText.indexOf("\r", 0);
					
					if(nIDX >= 0){idx = nIDX;}
					if(rIDX >= 0){
						if(idx >= 0){
							idx = Math.min(idx, rIDX);
						}
						else {
							idx = rIDX;
						}
					}
					
					if(idx >= 0){
						afterText = afterText.substring(idx);
					}
					else{
						afterText = "";
					}
					
					
					resultSQL = beforeText + afterText;
				}
				else if(value.equals("''")){
					value = "'";
					if(bPreIsPercent){
						value += "%";
					}
					if(bNextIsPercent){
						value += "%";
					}
					value += "'";
					resultSQL =   beforeText + value + afterText;
				}
				else{
					if(type==enums.enQueryParamType.Numeric){resultSQL =   beforeText + value + afterText;}
					else{
						if(value.startsWith("'") && value.endsWith("'")){
							value = value.substring(1, value.length() - 1);
							if(bPreIsPercent){
								value = "%" + value;
							}
							if(bNextIsPercent){
								value = value + "%";
							}
						}
						else{
							if(bPreIsPercent){
								value = "%" + value;
							}
							if(bNextIsPercent){
								value = value + "%";
							}
						}
						resultSQL =  beforeText + "'" + value + "'" + afterText;
					}
				}
			}
			else
			{
				if(type == enums.enQueryParamType.Numeric){
					// A Numeric value must be one number or a comma-separated list of numbers.
					// Anything else, such as "12abc", is quoted with its quotes doubled, so it
					// cannot end the literal early.
					if(!value.matches("\\s*[-+]?(\\d+(\\.\\d*)?|\\.\\d+)\\s*(,\\s*[-+]?(\\d+(\\.\\d*)?|\\.\\d+)\\s*)*")){
						value = "'" + value.replace("'", "''") + "'";
					}
					resultSQL = 	beforeText + value + afterText;
				}
				else{
					// The outer quotes added by getBindingSQL are removed so that wildcards go
					// inside them. The value ab with "%:name%" becomes '%ab%'.
					if(value.startsWith("'") && value.endsWith("'")){
						value = value.substring(1, value.length() - 1);
						if(bPreIsPercent){
							value = "%" + value;
						}
						if(bNextIsPercent){
							value = value + "%";
						}
					}
					else{
						if(bPreIsPercent){
							value = "%" + value;
						}
						if(bNextIsPercent){
							value = value + "%";
						}
					}
					resultSQL =  beforeText + "'" + value + "'" + afterText;
				}
			}
			
			//치환 결과가 그대로이면 더 이상 진행하지 않는다.
			if(processBeforeText.equals(resultSQL)){
				break;
			}
			
			// The search start moves forward by the length of the bound value so that the next
			// indexOf begins beyond this occurrence.
			iPos+=value.length();
		}
		
		return resultSQL;
	}
}
