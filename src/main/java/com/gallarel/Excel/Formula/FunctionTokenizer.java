/*
 * Splits a formula string into Token objects one at a time, dropping a leading '=' and whitespace
 * outside double-quoted text. Runs of ordinary characters form one token. Operators, ',', ')', '='
 * and comparisons form their own tokens, while '(' joins the name before it, so "SUM(" arrives as
 * one token.
 */
package com.gallarel.Excel.Formula;

import java.util.Iterator;

public class FunctionTokenizer implements Iterator<Token>
{
	public FunctionTokenizer()
	{
		
	}
	
	public FunctionTokenizer(String text)
	{
		if (text!=null && text.startsWith("="))
		{
			text = text.substring(1);
		}
		
		source = text;
		pos = 0;
	}
	
	@Override
	public boolean hasNext() 
	{
		return pos<source.length();
	}
	
	@Override
	public Token next() 
	{
		// Returns null once the text is used up, so callers check hasNext first.
		if (pos>=source.length()) {
			return null;
		}
		
		Token token = new Token();
		
		char ch;
		boolean startQuot = false;
		
		while (pos<source.length())
		{
			ch = source.charAt(pos);
			
			switch (ch)
			{
			case '"':
			{
				// Inside a string, a doubled quote adds one quote and skips both, so "a""b" yields
				// "a"b". The closing quote stays in the token, which is returned at once.
				if (startQuot==true) {
					if (nextCharEqual('"')) 
					{
						token.addChar(ch);
						pos++;
					}
					else 
					{
						startQuot = false;
						pos++;
						token.addChar(ch);
						return token;	
					}
				}
				else 
				{	
					// A quote after other characters ends that token without advancing pos, so the
					// quote is read again on the next call.
					if (token.hasChars()) 
					{
						return token;
					}
					token.addChar(ch);
					startQuot = true;
				}
					
			}
			break;
			case ' ':
			case '\n':
			case '\r':
			case '\t':
			{
				// Whitespace outside strings is skipped without ending the token, so "A 1" reads
				// as "A1".
				if (startQuot==true) {
					token.addChar(ch);
				}
			}
			break;
			case '%':
			case '&':
			case '^':
			case '*':			
			case '/':			
			case '+':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					// Pending characters are returned first; the operator stays at pos for the
					// next call.
					if (token.hasChars()) 
					{
						return token;
					}
					
					token.addChar(ch);
					pos++;
					
					return token;	
				}
			}
			break;
			case '-':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					if (token.hasChars()) 
					{
						return token;
					}
					
					token.addChar(ch);
					pos++;
					return token;	
				}
			}
			break;
			case '(':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					// No flush here: the bracket joins the preceding name, as in "SUM(", or stands
					// alone as "(".
					token.addChar(ch);
					pos++;
					
					return token;					
				}
			}
			break;
			case ',':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					if (token.hasChars()) 
					{
						return token;
					}

					pos++;
					token.addChar(ch);
					
					return token;					
				}
			}
			break;
			case ')':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					if (token.hasChars()) 
					{
						return token;
					}
							
					pos++;
					token.addChar(ch);
					
					return token;	
				}
			}
			break;
			case '=':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					if (token.hasChars()) {
						return token;
					}
					
					token.addChar('=');
					pos++;
					
					return token;					
				}
			}
			break;
			case '>':
			case '<':
			{
				if (startQuot==true) {
					token.addChar(ch);
				}
				else 
				{
					if (token.hasChars()) 
					{
						return token;
					}
					
					// A following '=', '>' or '<' makes a two-character token such as "<=", "<>"
					// or ">=".
					if (nextIsCompareChar()) 
					{
						token.addChar(ch);
						token.addChar(nextChar());
						pos++;
						pos++;
						
						return token;
					}
					else 
					{
						token.addChar(ch);
						pos++;
											
						return token;						
					}
				}
			}
			break;
			default:
				token.addChar(ch);
				break;
			}
			
			pos++;
		}
		
		// An unclosed string or the final operand ends here with whatever was gathered.
		return token;
	}
	
	@Override
	public  void remove()
	{
		
	}
	
	private boolean nextCharEqual(char c)
	{
		if (pos+1<source.length()) {
			return ((source.charAt(pos+1)==c));
		}
		else 
		{
			return false;
		}
	}
	
	private boolean nextIsCompareChar()
	{
		if (pos+1<source.length()) {
			return ((source.charAt(pos+1)=='=' || source.charAt(pos+1)=='>' || source.charAt(pos+1)=='<'));
		}
		else 
		{
			return false;
		}
	}

	/**
	 * Valid only after nextIsCompareChar has confirmed that a following character exists.
	 */
	private char nextChar()
	{
		return source.charAt(pos+1);
	}

	private String source;
	private int pos;
	
}
