/*
 * Turns a formula string into a tree of Token nodes, evaluates that tree, and rewrites cell
 * addresses in formula text when rows or columns move. Parse feeds FunctionTokenizer output
 * through a bracket stack to build the tree under mRoot. Evalute then hands that tree to
 * Token.Evalute together with this parser. getFunction maps bracket tokens to registered
 * functions, and getVariable maps TRUE/FALSE constants to values. Every Parse replaces mRoot, so
 * each Evalute on an instance (the shared one from Instance() included) evaluates whichever
 * formula was parsed last. The two OffsetAddressFormula overloads and CheckAddressValidate
 * re-tokenize the cell's formula directly and never touch the tree.
 */
package com.gallarel.Excel.Formula;

import com.gallarel.Data.LogManager;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Formula.Functions.ABS;
import com.gallarel.Excel.Formula.Functions.ACOS;
import com.gallarel.Excel.Formula.Functions.AND;
import com.gallarel.Excel.Formula.Functions.ASIN;
import com.gallarel.Excel.Formula.Functions.ATAN;
import com.gallarel.Excel.Formula.Functions.AVERAGE;
import com.gallarel.Excel.Formula.Functions.CEILING;
import com.gallarel.Excel.Formula.Functions.COLUMN;
import com.gallarel.Excel.Formula.Functions.COS;
import com.gallarel.Excel.Formula.Functions.COUNT;
import com.gallarel.Excel.Formula.Functions.COUNTA;
import com.gallarel.Excel.Formula.Functions.COUNTIF;
import com.gallarel.Excel.Formula.Functions.DATE;
import com.gallarel.Excel.Formula.Functions.DATEVALUE;
import com.gallarel.Excel.Formula.Functions.DAY;
import com.gallarel.Excel.Formula.Functions.DEGREES;
import com.gallarel.Excel.Formula.Functions.EXP;
import com.gallarel.Excel.Formula.Functions.FACT;
import com.gallarel.Excel.Formula.Functions.FALSE;
import com.gallarel.Excel.Formula.Functions.FIND;
import com.gallarel.Excel.Formula.Functions.FLOOR;
import com.gallarel.Excel.Formula.Functions.HLOOKUP;
import com.gallarel.Excel.Formula.Functions.IF;
import com.gallarel.Excel.Formula.Functions.IFERROR;
import com.gallarel.Excel.Formula.Functions.INT;
import com.gallarel.Excel.Formula.Functions.ISBLANK;
import com.gallarel.Excel.Formula.Functions.ISERR;
import com.gallarel.Excel.Formula.Functions.ISERROR;
import com.gallarel.Excel.Formula.Functions.ISLOGICAL;
import com.gallarel.Excel.Formula.Functions.ISNUMBER;
import com.gallarel.Excel.Formula.Functions.ISTEXT;
import com.gallarel.Excel.Formula.Functions.LEFT;
import com.gallarel.Excel.Formula.Functions.LEN;
import com.gallarel.Excel.Formula.Functions.LOWER;
import com.gallarel.Excel.Formula.Functions.MAX;
import com.gallarel.Excel.Formula.Functions.MID;
import com.gallarel.Excel.Formula.Functions.MIN;
import com.gallarel.Excel.Formula.Functions.MOD;
import com.gallarel.Excel.Formula.Functions.MONTH;
import com.gallarel.Excel.Formula.Functions.NOT;
import com.gallarel.Excel.Formula.Functions.NOW;
import com.gallarel.Excel.Formula.Functions.OFFSET;
import com.gallarel.Excel.Formula.Functions.OR;
import com.gallarel.Excel.Formula.Functions.Operators;
import com.gallarel.Excel.Formula.Functions.PI;
import com.gallarel.Excel.Formula.Functions.POWER;
import com.gallarel.Excel.Formula.Functions.QUOTIENT;
import com.gallarel.Excel.Formula.Functions.RADIANS;
import com.gallarel.Excel.Formula.Functions.RAND;
import com.gallarel.Excel.Formula.Functions.REPLACE;
import com.gallarel.Excel.Formula.Functions.REPT;
import com.gallarel.Excel.Formula.Functions.RIGHT;
import com.gallarel.Excel.Formula.Functions.ROUND;
import com.gallarel.Excel.Formula.Functions.ROW;
import com.gallarel.Excel.Formula.Functions.SEARCH;
import com.gallarel.Excel.Formula.Functions.SIN;
import com.gallarel.Excel.Formula.Functions.SUBSTITUTE;
import com.gallarel.Excel.Formula.Functions.SUM;
import com.gallarel.Excel.Formula.Functions.SUMIF;
import com.gallarel.Excel.Formula.Functions.TAN;
import com.gallarel.Excel.Formula.Functions.TEXT;
import com.gallarel.Excel.Formula.Functions.TODAY;
import com.gallarel.Excel.Formula.Functions.TRIM;
import com.gallarel.Excel.Formula.Functions.TRUE;
import com.gallarel.Excel.Formula.Functions.TRUNC;
import com.gallarel.Excel.Formula.Functions.UPPER;
import com.gallarel.Excel.Formula.Functions.VALUE;
import com.gallarel.Excel.Formula.Functions.VLOOKUP;
import com.gallarel.Excel.Formula.Functions.YEAR;
import com.gallarel.Excel.NameRange;
import com.gallarel.Excel.NameRangeList;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;

import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

public class FunctionParsor
{
	/**
	 * Shared instance created on the first Instance() call; the constructor is public, so separate
	 * instances with their own tree can also exist.
	 */
	private static FunctionParsor mInstance = null;
	public static FunctionParsor Instance()
	{
		if (mInstance==null)
		{
			mInstance = new FunctionParsor();
		}
		return mInstance;
	}
	
	/**
	 * Upper-case function name, without the trailing bracket, mapped to its implementation;
	 * getFunction looks names up here.
	 */
	private TreeMap<String, IFunction> mFunctions;	
	/**
	 * Root of the tree built by the latest Parse, whose Nodes hold the top-level tokens; it stays
	 * null until Parse has run once.
	 */
	private Token mRoot;
	/**
	 * One Operators object, returned by getOperator, serves every evaluation made through this
	 * parser.
	 */
	private IOperator mOperator = new Operators();
	
	
	/**
	 * Registers each supported function under its upper-case name; any name not put here makes
	 * getFunction throw NotSupportFunctionException.
	 */
	public FunctionParsor()
	{
		mFunctions = new TreeMap<String, IFunction>();
		mFunctions.put("AVERAGE", new AVERAGE());
		mFunctions.put("SUM", new SUM());
		mFunctions.put("COUNT", new COUNT());
		mFunctions.put("COUNTA", new COUNTA());
		mFunctions.put("COLUMN", new COLUMN());
		mFunctions.put("MAX", new MAX());
		mFunctions.put("MIN", new MIN());
		mFunctions.put("SUMIF", new SUMIF());
		mFunctions.put("COUNTIF", new COUNTIF());
		
		mFunctions.put("IF", new IF());
		mFunctions.put("IFERROR", new IFERROR());
		mFunctions.put("AND", new AND());
		mFunctions.put("OR", new OR());
		mFunctions.put("NOT", new NOT());
		mFunctions.put("TRUE", new TRUE());
		mFunctions.put("FALSE", new FALSE());
		
		mFunctions.put("LEFT", new LEFT());
		mFunctions.put("LOWER", new LOWER());
		mFunctions.put("RAND", new RAND());
		mFunctions.put("FIND", new FIND());
		mFunctions.put("LEN", new LEN());
		mFunctions.put("MID", new MID());
		mFunctions.put("RIGHT", new RIGHT());
		mFunctions.put("REPLACE", new REPLACE());
		mFunctions.put("REPT", new REPT());
		mFunctions.put("ROW", new ROW());
		mFunctions.put("SEARCH", new SEARCH());
		mFunctions.put("SUBSTITUTE", new SUBSTITUTE());
		mFunctions.put("TRIM", new TRIM());
		mFunctions.put("UPPER", new UPPER());
		mFunctions.put("VALUE", new VALUE());
		
		mFunctions.put("ABS", new ABS());
		mFunctions.put("ACOS", new ACOS());
		mFunctions.put("PI", new PI());
		mFunctions.put("ASIN", new ASIN());
		mFunctions.put("ATAN", new ATAN());
		mFunctions.put("DEGREES", new DEGREES());
		mFunctions.put("COS", new COS());
		mFunctions.put("RADIANS", new RADIANS());
		mFunctions.put("EXP", new EXP());
		mFunctions.put("FACT", new FACT());
		mFunctions.put("POWER", new POWER());
		mFunctions.put("QUOTIENT", new QUOTIENT());
		mFunctions.put("SIN", new SIN());
		mFunctions.put("TAN", new TAN());
		mFunctions.put("TRUNC", new TRUNC());
		mFunctions.put("INT", new INT());
		mFunctions.put("ROUND", new ROUND());
		mFunctions.put("MOD", new MOD());
		
		mFunctions.put("OFFSET", new OFFSET());
		mFunctions.put("VLOOKUP", new VLOOKUP());
		mFunctions.put("HLOOKUP", new HLOOKUP());

		mFunctions.put("CEILING", new CEILING());
		mFunctions.put("FLOOR", new FLOOR());
		
		mFunctions.put("ISNUMBER", new ISNUMBER());
		mFunctions.put("ISTEXT", new ISTEXT());
		mFunctions.put("ISBLANK", new ISBLANK());
		mFunctions.put("ISERROR", new ISERROR());
		mFunctions.put("ISERR", new ISERR());
		mFunctions.put("ISLOGICAL", new ISLOGICAL());
		
		
		mFunctions.put("TEXT", new TEXT());
		mFunctions.put("DATE", new DATE());
		mFunctions.put("DATEVALUE", new DATEVALUE());
		mFunctions.put("DAY", new DAY());
		mFunctions.put("YEAR", new YEAR());
		mFunctions.put("MONTH", new MONTH());
		mFunctions.put("TODAY", new TODAY());
		mFunctions.put("NOW", new NOW());
		
		
		// Named constants for getVariable; keys are upper-case because getVariable upper-cases the
		// token text before the lookup.
		mVariables = new TreeMap<String, Object>();
		mVariables.put("TRUE", true);
		mVariables.put("FALSE", false);
	}
	
	private TreeMap<String, Object> mVariables;
	
	/**
	 * Builds the tree. Operands and operators attach in order to the current parent, and a bracket
	 * token becomes the new parent. Each comma becomes a child of its bracket and the parent of
	 * the tokens after it, so SUM(A1,B1) gives root → "SUM(" → [A1, "," → [B1]]. The stack keeps,
	 * for each open bracket, the node to return to, and ')' tokens are not stored in the tree.
	 */
	public void Parse(String formula,WorkBook wb) throws ParseException, ReferenceException
	{
		FunctionTokenizer tokens = new  FunctionTokenizer(formula);
		mRoot = new Token(true);
		
		mRoot.Nodes= new Vector<Token>();
		
		Stack<Token> stackBraket = new Stack<Token>();
		
		Token parent = mRoot;
		while (tokens.hasNext())
		{
			Token token = tokens.next();
			// Every token gets an empty child list so later adds and walks such as writeTree never
			// meet a null Nodes.
			token.Nodes = new Vector<Token>();
							
			
			switch (token.getTokenType(wb))
			{
			case Operator:
				{
					parent.Nodes.add(token);
				}
				break;
			case Number:
			{
				parent.Nodes.add(token);
			}
			break;
			case String:
			case Constant:
			{
				parent.Nodes.add(token);
				break;
			}
			case Address:
			case RangeName:
			{
				parent.Nodes.add(token);
				break;
			}
			case EndBracket:
			{
				// A ')' with no open bracket, as in "A1)", is rejected.
				if (stackBraket.isEmpty()) {
					throw new ParseException("parsing error #1");		
				}
				
				// When the current parent is a separator, the stack top is the bracket it was
				// pushed for. The first pop reaches that bracket, and the second returns to the
				// node that holds it.
				if (parent.getTokenType(wb)==enTokenType.Separator) 
				{
					parent = stackBraket.pop();					
					
				}
				parent = stackBraket.pop();
			}
			break;
			case BeginBracket:
			{
				// Remembers where to go back to once this bracket closes.
				stackBraket.push(parent);
			
				parent.Nodes.add(token);
				parent = token;
				break;
			}
			case Separator:
				{
					// Climbs back to the enclosing bracket. For a second comma the parent is the
					// previous separator, and one pop reaches the bracket because the bracket sits
					// on top of the stack.
					while (parent.getTokenType(wb) != enTokenType.BeginBracket) 
					{
						// Checked before popping: an empty stack means the separator is not
						// inside any bracket, e.g. "A1,B1" at top level.
						if (stackBraket.isEmpty()) {
							throw new ParseException("parsing error #2");							
						}
						parent = stackBraket.pop();
					}
					
					
					// The bracket goes back on the stack so the matching ')' or the next ',' can
					// pop it again.
					stackBraket.push(parent);
					
					parent.Nodes.add(token);
					parent = token;
					
				}
				break;
			// Token types not listed above are left out of the tree.
			default:
				break;
			}
		}
		
		
		
		// Runs only after every token is placed, so it sees the complete tree.
		mRoot.MinusProcess();
	}
	
	/** 按插入或删除的行列变更公式地址
	 * @param wb
	 * @param range
	 * @param isInsert
	 * @param isColumn
	 * @param begin
	 * @param end
	 * @throws ParseException
	 * @throws ReferenceException
	 */
	public void OffsetAddressFormula(WorkBook wb,CellRange range,boolean isInsert,boolean isColumn,int begin,int end) throws ParseException, ReferenceException	
	{		
		// Rebuilds the formula text token by token and copies non-address tokens verbatim. The
		// tokenizer drops the leading '=' and any whitespace outside quotes, so the stored result
		// has neither.
		StringBuffer sbText =new StringBuffer();
		
		
		FunctionTokenizer tokens = new  FunctionTokenizer(range.getFormula());
		
		// Number of rows or columns inserted or removed; begin 3 and end 5 give 3.
		int cnt = end - begin +1;
		
		while (tokens.hasNext())
		{
			Token token = tokens.next();
			
			switch (token.getTokenType(wb))			
			{
			case Address:
				{
					// References that name a sheet (they contain '!') are copied unchanged.
					if (token.getText().indexOf('!')>=0) {
						sbText.append(token.getText());
						break;
					}
					
					RangeArea area = new RangeArea(token.getText());
					if (area.IsSingleCell()==true)
					{
						CellRange cell = new CellRange(area.getTop(),area.getLeft());
						
						if (isColumn==true) 
						{
							if (isInsert==false) 
							{
								// A reference inside the deleted span cannot survive: the cell is
								// marked RefError and the method returns before setFormula,
								// leaving the old text.
								if (cell.getColumn()>=begin && cell.getColumn()<=end) 
								{
									range.setCellType(CellRange.enCellType.RefError);
									return;
								}
								
								// References past the span move back by cnt, so deleting 3..5
								// turns column 7 into 4. References before begin keep their text.
								if (end<cell.getColumn())
								{
									cell.setColumn(cell.getColumn()-cnt);
									
									sbText.append(cell.getRangeName());
								}
								else 
								{
									sbText.append(token.getText());
								}
							}
							else 
							{
								// On insert, a reference at or after begin moves forward by cnt,
								// so inserting at the reference's own column pushes it along.
								if (begin<=cell.getColumn()) 
								{
									cell.setColumn(cell.getColumn()+cnt);
									sbText.append(cell.getRangeName());
								}
								else 
								{
									sbText.append(token.getText());
								}
							}
						}
						else 
						{
							// Same rules as the column branch, applied to rows.
							if (isInsert==false) 
							{
								if (cell.getRow()>=begin && cell.getRow()<=end) 
								{
									range.setCellType(CellRange.enCellType.RefError);
									return;
								}
								
								if (end<cell.getRow())
								{
									cell.setRow(cell.getRow()-cnt);
									sbText.append(cell.getRangeName());
								}
								else 
								{
									sbText.append(token.getText());
								}
							}
							else 
							{
								if (begin<=cell.getRow()) 
								{
									cell.setRow(cell.getRow()+cnt);
									sbText.append(cell.getRangeName());
								}
								else 
								{
									sbText.append(token.getText());
								}
							}
						}
					}
					else 
					{
						if (isInsert==false) 
						{
							if (isColumn==true) 
							{
								// A range wholly after the deleted span shifts both corners back,
								// and one wholly before it keeps its text. Otherwise the overlap
								// is counted below.
								if (end<area.getLeft())
								{
									sbText.append(CellRange.getRangeAddress(area.getTop(), area.getLeft()-cnt)+":"+CellRange.getRangeAddress(area.getBottom(),area.getRight()-cnt));
								}
								else if (begin>area.getRight())
								{
									sbText.append(token.getText());
								}
								else 
								{
									
									// cntA counts deleted columns left of the range and cntB those
									// inside it. Example: left 3, right 6, deleting 2..4 gives
									// cntA 1 and cntB 2, so the range becomes 2..3.
									int cntA = 0;
									int cntB =0;
									for (int i=begin;i<=end;i++)
									{
										if (i<area.getLeft()) cntA++;
										else if (i<=area.getRight()) cntB++;
									}
									// If every column of the range is deleted, the cell becomes
									// RefError and the formula is not rewritten.
									if (cntB == area.getWidth()) 
									{
										range.setCellType(CellRange.enCellType.RefError);
										return;
									}
									else 
									{
										sbText.append(CellRange.getRangeAddress(area.getTop(), area.getLeft()-cntA)+":"+CellRange.getRangeAddress(area.getBottom(),area.getRight()-(cntA+cntB)));
									}									
								}
							}
							else 
							{
								// Row form of the same arithmetic, using top, bottom and
								// getHeight.
								if (end<area.getTop())
								{
									sbText.append(CellRange.getRangeAddress(area.getTop()-cnt, area.getLeft())+":"+CellRange.getRangeAddress(area.getBottom()-cnt,area.getRight()));
								}
								else if (begin>area.getBottom())
								{
									sbText.append(token.getText());
								}
								else 
								{
									
									int cntA = 0;
									int cntB =0;
									for (int i=begin;i<=end;i++)
									{
										if (i<area.getTop()) cntA++;
										else if (i<=area.getBottom()) cntB++;
									}
									
									if (cntB == area.getHeight()) 
									{
										range.setCellType(CellRange.enCellType.RefError);
										return;
									}
									else 
									{
										sbText.append(CellRange.getRangeAddress(area.getTop()-cntA, area.getLeft())+":"+CellRange.getRangeAddress(area.getBottom()-(cntA+cntB) ,area.getRight()));
									}
									
								}
							}
						}
						else 
						{
							if (isColumn==true) 
							{
								// On column insert at or before the left edge, the whole range
								// shifts. Strictly inside it, only the right edge grows, so
								// inserting 2 at column 4 into 3..6 gives 3..8. Past the right
								// edge, the range is unchanged.
								if (begin<= area.getLeft()) 
								{
									sbText.append(CellRange.getRangeAddress(area.getTop(), area.getLeft()+cnt)+":"+CellRange.getRangeAddress(area.getBottom(),area.getRight()+cnt));
								}
								else if (begin>area.getRight())
								{
									sbText.append(token.getText());
								}
								else 
								{
									sbText.append(CellRange.getRangeAddress(area.getTop(), area.getLeft())+":"+CellRange.getRangeAddress(area.getBottom(),area.getRight()+cnt));
									
								}
							}
							else 
							{
								// Row form of the insert rules, using top and bottom.
								if (begin<=area.getTop())
								{
									sbText.append(CellRange.getRangeAddress(area.getTop()+cnt, area.getLeft())+":"+CellRange.getRangeAddress(area.getBottom()+cnt,area.getRight()));
								}
								else if (begin>area.getBottom())
								{
									sbText.append(token.getText());
								}
								else 
								{
									sbText.append(CellRange.getRangeAddress(area.getTop(), area.getLeft())+":"+CellRange.getRangeAddress(area.getBottom()+cnt ,area.getRight()));
								}
							}
							
						}
					}						
				}
				break;
			default:
				sbText.append(token.getText());
				break;
			}
		}
		
		
		// Reached only when no reference turned into RefError.
		range.setFormula(sbText.toString());
		
	}
	

	/** 按偏移变更公式地址变更的公式偏移
	 * @param wb
	 * @param range
	 * @param rowOffset
	 * @param colOffset
	 * @throws ParseException
	 * @throws ReferenceException
	 */
	public void OffsetAddressFormula(WorkBook wb,CellRange range,int rowOffset,int colOffset) throws ParseException, ReferenceException	
	{		
		// Shifts every reference without a sheet name by the offsets; rowOffset 2 and colOffset 1
		// turn B3 into C5. Both corners of a range move alike, so its size is kept.
		StringBuffer sbText =new StringBuffer();
		
		FunctionTokenizer tokens = new  FunctionTokenizer(range.getFormula());
		
		while (tokens.hasNext())
		{
			Token token = tokens.next();
			
			switch (token.getTokenType(wb))			
			{
			case Address:
				{
					// As in the other overload, sheet-qualified references stay as written.
					if (token.getText().indexOf('!')>=0) {
						sbText.append(token.getText());
						break;
					}
					
					RangeArea area = new RangeArea(token.getText());
					if (area.IsSingleCell()==true)
					{
						CellRange cell = new CellRange(area.getTop(),area.getLeft());
						// A zero offset skips the setter, but the address is still re-rendered
						// through getRangeName.
						if (colOffset!=0) {
							cell.setColumn(cell.getColumn()+colOffset);
						}
						
						if (rowOffset!=0) {
							cell.setRow(cell.getRow()+rowOffset);
						}
						
						sbText.append(cell.getRangeName());
					}
					else 
					{
						// A range is rebuilt as the shifted top-left, ':' and the shifted
						// bottom-right.
						CellRange cell = new CellRange(area.getTop(),area.getLeft());
						if (colOffset!=0) {
							cell.setColumn(cell.getColumn()+colOffset);
						}
						
						if (rowOffset!=0) {
							cell.setRow(cell.getRow()+rowOffset);
						}
						
						sbText.append(cell.getRangeName());
						sbText.append(":");
						
						cell = new CellRange(area.getBottom(),area.getRight());
						if (colOffset!=0) {
							cell.setColumn(cell.getColumn()+colOffset);
						}
						
						if (rowOffset!=0) {
							cell.setRow(cell.getRow()+rowOffset);
						}
						
						sbText.append(cell.getRangeName());
						
						
						
					}
			
				}
				break;
			default:
				sbText.append(token.getText());
				break;
			}
		}
		
		
		range.setFormula(sbText.toString());
		
	}
	
	/** 判断公式地址是否合法
	 * @param range
	 * @param wb
	 * @param ws
	 * @throws ParseException
	 * @throws ReferenceException
	 */
	public boolean CheckAddressValidate(CellRange range,WorkBook wb,WorkSheet ws) throws ParseException, ReferenceException	
	{
		// Sets range.RemoveFormula when a defined name or address in the formula points at a sheet
		// for which wb.IsUpdateFormulaCell is true. Every path returns true, even when tokenizing
		// or resolving throws, so callers learn the result only from RemoveFormula.
		try 
		{			
			FunctionTokenizer tokens = new  FunctionTokenizer(range.getFormula());
			
			NameRangeList nrl = null;
			while (tokens.hasNext())
			{
				Token token = tokens.next();
			
				switch (token.getTokenType(wb))			
				{
				case RangeName:
					{
						// A name counts only if the workbook defines it and it is bound to a
						// worksheet.
						if (wb!=null && wb.Names.ContainsKey(token.getText()) )
						{
							NameRange nrg = wb.Names.get(token.getText());
							if (nrg.getWorkSheet()!=null && wb.IsUpdateFormulaCell(nrg.getWorkSheet().getName()))
							{
								range.RemoveFormula = true;
							}
						}
					}
					break;
				case Address:
					{
						// Only the first area of the resolved reference is checked, and only when
						// its sheet exists in the workbook.
						nrl = new NameRangeList(wb,ws, token.getText());
						RangeArea area = nrl.getFirstRageArea();
						
						if (wb.HasWorkSheet(area.WorkSheetName)==true && wb.IsUpdateFormulaCell(area.WorkSheetName)==true)
						{
							range.RemoveFormula = true;											
						}
					}
					break;
				default:
					break;
				}
			}
		}
		catch(Exception ex )
		{
			// Exceptions are swallowed; RemoveFormula keeps whatever was set before the failure.
			return true;
		}
		
		return true;		
	}
	
	
	
	public IOperator getOperator()
	{
		return mOperator;
	}
	
	/**
	 * Evaluates the tree from the most recent Parse, passing this parser along with the context;
	 * mRoot is null if Parse was never called.
	 */
	public Object Evalute(FunctionContext context) throws DividezeroException, InvalidateParameterException, ReferenceException, InvalidateOperatorException, NotAvaliableException, NotSupportFunctionException, NotNumberException, NotValueException, Exception 
	{
		
		return mRoot.Evalute(this,context);
	}
	
	/** 得到函数名称对应的实例
	 * @param token
	 * @return 函数实例，非函数标记时返回null
	 * @throws NotSupportFunctionException 
	 */
	public IFunction getFunction(Token token) throws NotSupportFunctionException
	{
		// Only bracket tokens can name functions: "sum(" becomes "SUM" by dropping the last
		// character and upper-casing. A bare "(" has length 1 and yields null, as does any other
		// token type, while a name missing from mFunctions throws.
		if (token.getTokenType(null) == enTokenType.BeginBracket)
		{
			String text = token.getText();
			if (text.length()>1)
			{
				text=text.substring(0, text.length()-1).toUpperCase();
				
				if (mFunctions.containsKey(text)==true)
				{
					return mFunctions.get(text);
				}
				else
				{
					throw new NotSupportFunctionException("Not suppprt function Name("+text+")");
				}
			}
		}
		
		return null;
	}
	
	public Object getVariable(Token token)
	{
		// Only Constant tokens are looked up, case-insensitively; names other than TRUE and FALSE
		// give null.
		if (token.getTokenType(null) == enTokenType.Constant)
		{
			return mVariables.get(token.getText().toUpperCase());
		}
		
		return null;
	}
	
	
	
	/**
	 * Logs the last parsed tree, starting from the root's children.
	 */
	public void writeTree()
	{
		for (Token t : mRoot.Nodes) {
			recurisiveWrite(t, 0);
		}
	}
	
	/**
	 * Writes one log line per token, indented one tab per depth level and prefixed with '-' when
	 * IsMinus is set, then recurses into its children.
	 */
	private void recurisiveWrite(Token parent,int depth)
	{
		StringBuffer sbLog = new StringBuffer();
		for (int i =0;i<depth;i++)
		{
			sbLog.append("\t");
		}
		
		if (parent.IsMinus()==true)
		{
			sbLog.append("-"+parent.getText()+"\t("+parent.getTokenType(null)+")\n");
		}
		else 
		{
			sbLog.append(parent.getText()+"\t("+parent.getTokenType(null)+")\n");
		}
		LogManager.WriteLog(sbLog.toString());
		
		for (Token t : parent.Nodes) {
			recurisiveWrite(t, depth+1);
		}
	}
	
	

	
}
