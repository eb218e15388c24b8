package com.gallarel.Excel.Formula;

/**
 * Token kinds; None means not yet classified.
 */
public enum enTokenType
{
  None, // None
  Empty, // Space ;
  Operator,// Operator: +, -
  Constant,// Variable
  String,// "String"
  Number,// 12345.6741
  Address,// Ex: A1:B3
  RangeName,// Defined name
  BeginBracket, // (
  EndBracket,// )
  Separator // ,
}
