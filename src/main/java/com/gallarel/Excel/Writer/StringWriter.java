package com.gallarel.Excel.Writer;

/**
 * FileWriter into memory; toString returns the text written, also after Commit and Dispose.
 */
public class StringWriter extends FileWriter
{
	private java.io.StringWriter mText;

	public StringWriter()
	{
		this(new java.io.StringWriter());
	}

	/**
	 * Private so that the FileWriter and mText always write into the same buffer.
	 */
	private StringWriter(java.io.StringWriter text)
	{
		super(text);
		mText = text;
	}

	@Override
	public String toString()
	{
		return mText.toString();
	}
}
