/*
 * Builds the list of font names a workbook uses and writes the start of a fonts XML part for a
 * WordprocessingML package. The constructor fills the list in order: first the workbook's default
 * font, or Times New Roman when none is set, then each font name from the workbook's style table,
 * with duplicates dropped by AddFont. Callers can add more names with AddFont, read the live list
 * with getFonts, and must call Write while the instance is still undisposed. The nested enum maps
 * normalized font names to fixed per-font string tables, and getFontFamily looks them up; Dispose
 * releases the workbook and the list, after which the object is unusable.
 */
package com.gallarel.Excel.Convertor;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Style.FontStyle;
import com.gallarel.Excel.Style.Style;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.Vector;

/**
 * 
 * FontTable 
 *
 */
public class WordFontTable implements IDisposable
{	
    /**
     * Workbook the names are read from; only the constructor reads it, and Dispose drops it.
     */
    private WorkBook mWorkBook;

    /**
     * Resolved default font name, fixed at construction: the workbook's DefaultFontName, or Times
     * New Roman when that is null or empty.
     */
    private String mFontName;

    /**
     * Font names in the order they were first added, with no repeats; the default font always
     * comes first when construction reaches AddFont.
     */
    private Vector<String>     mFontList = null;

    public WordFontTable(WorkBook wb) 
    {
	// A null workbook throws NullPointerException on the next line, outside the try block, so
	// construction fails rather than being logged.
	mWorkBook = wb;
	mFontName = Utility.IsNullOrEmpty(wb.DefaultFontName) ? "Times New Roman"
		: wb.DefaultFontName;
	mFontList = new Vector<String>();

	try
	{
	    // Added before the style fonts so the default keeps the first position even if the style
	    // table lists it again later.
	    this.AddFont(mFontName);

	    Style wbStyle = mWorkBook.getStyle();

	    // The style table's FontStyle entries; several entries can share a name, so AddFont's
	    // duplicate check keeps one copy of each.
	    Vector<FontStyle> fontList = wbStyle.getFonts().getFontList();
	    int len = fontList.size();

	    // Walks the style fonts in index order, so for style fonts Arial, Calibri, Arial after a
	    // default of Times New Roman the list ends up as Times New Roman, Arial, Calibri.
	    for (int i = 0; i < len; i++) {
		AddFont(fontList.get(i).getFontName());
	    }
	} 
	catch (Exception ex) 
	{
	    // Any failure while reading the style table is logged and swallowed, so the table keeps
	    // whatever names were added before the exception, which may be just the default font.
	    LogManager.WriteLog("WordFontTable", ex);
	}
    }

    /**
     * Returns the internal Vector itself, so changes made by the caller change this table; returns
     * null after Dispose.
     */
    public Vector<String> getFonts() { return mFontList; }

    /**
     * Appends a name only if it is absent; the check uses String.equals through Vector.contains,
     * so it is case-sensitive and "Arial" and "arial" are both kept.
     */
    public void AddFont(String name) 
    {

	// Linear scan of the list on every call; a null name can be stored once, since Vector accepts
	// and compares null.
	if (!mFontList.contains(name))
	    mFontList.add(name);
    }
    
    /**
     * Writes to the stream in call order; the XML declaration has to come first, then the w:fonts
     * element with the r and w prefixes bound to the relationships and WordprocessingML
     * namespaces.
     */
    public void Write(ExcelWriter writer) throws IOException
    {	
	writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
	writer.write("<w:fonts xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
	writer.write("</w:fonts>");
    }
    
    /**
     * Lets each enum constant supply its own table through a constant-specific body.
     */
    public static interface IFontFamilyInt
    {
	/**
	 * Returns the fixed string table for one font.
	 */
	String[] getFontInfo();
    }
    
    /**
     * Each constant returns a new twelve-string array on every call, so callers may change the
     * returned array without affecting later calls; getFontFamily selects a constant by comparing
     * its name with a normalized font name.
     */
    public static enum enFontFamily implements IFontFamilyInt 
    {
	/**
	 * Matches the constructor's fallback default: "Times New Roman" lowercased without spaces
	 * equals this name ignoring case.
	 */
	TIMESNEWROMAN
	{
	    public String[] getFontInfo()
	    {
		// The first two strings are font names, followed by hex strings, a word such as roman,
		// modern, swiss, script or auto, and then variable or fixed.
		return new String[] {"Times New Roman","Times New Roman","02020603050405020304","00","roman","variable","E0002AFF","C0007841","00000009","00000000","000001FF","00000000"};
	    }
	},
	맑은고딕
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"맑은 고딕","맑은 고딕","020B0503020000020004","81","modern","variable","900002AF","09D77CFB","00000012","00000000","00080001","00000000"};
	    }
	},
	ARIALUNICODEMS
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"Arial Unicode MS","Arial Unicode MS","020B0604020202020204","81","modern","variable","F7FFAFFF","E9DFFFFF","0000003F","00000000","003F01FF","00000000"};
	    }
	},
	DFKAISB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"DFKai-SB","DFKai-SB","03000509000000000000","88","script","fixed","00000003","080E0000","00000016","00000000","00100001","00000000"};
	    }
	},
	FANGSONG
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"FangSong","FangSong","02010609060101010101","86","script","fixed","800002BF","38CF7CFA","00000016","00000000","00040001","00000000"};
	    }
	},
	HYGTRE
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY견고딕","HY견고딕","02030600000101010101","81","roman","variable","900002A7","29D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	BATANG
	{
	    public String[] getFontInfo()
	    {
		// The first two names differ here; lookup uses the constant name, so input "Batang"
		// resolves to this entry, but the Hangul name does not.
		return new String[] {"바탕","Batang","02030600000101010101","81","roman","variable","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	HYMJRE
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY견명조","HY견명조","02030600000101010101","81","roman","variable","900002A7","29D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYGSRB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY궁서B","HY궁서B","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYPMOKGAKB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY목각파임B","HY목각파임B","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYSINMYEONGJOM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY신명조","HY신명조","02030600000101010101","81","roman","variable","900002A7","29D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYSHORTSAMULMEDIUM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY얕은샘물M","HY얕은샘물M","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYPOSTL
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY엽서L","HY엽서L","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYPOSTM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY엽서M","HY엽서M","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYGOTHICM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY중고딕","HY중고딕","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	HYHEADLINEM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"HY헤드라인M","HY헤드라인M","02030600000101010101","81","roman","variable","900002A7","09D77CF9","00000010","00000000","00080000","00000000"};
	    }
	},
	KAITI
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"KaiTi","KaiTi","02010609060101010101","86","modern","fixed","800002BF","38CF7CFA","00000016","00000000","00040001","00000000"};
	    }
	},
	MEIRYO
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"Meiryo","Meiryo","020B0604030504040204","80","swiss","variable","E10102FF","EAC7FFFF","00010012","00000000","0002009F","00000000"};
	    }
	},
	MEIRYOUI
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"Meiryo UI","Meiryo UI","020B0604030504040204","80","swiss","variable","E10102FF","EAC7FFFF","00010012","00000000","0002009F","00000000"};
	    }
	},
	MICROSOFTJHENGHEI
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"Microsoft JhengHei","Microsoft JhengHei","020B0604030504040204","88","swiss","variable","00000087","288F4000","00000016","00000000","00100009","00000000"};
	    }
	},
	MINGLIU
	{
	    public String[] getFontInfo()
	    {
		// The second name differs from the first in this entry; getFontFamily still reaches it
		// only through the input "MingLiU".
		return new String[] {"MingLiU","Arial Unicode MS","02020509000000000000","88","modern","fixed","A00002FF","28CFFCFA","00000016","00000000","00100001","00000000"};
	    }
	},

	COURIERNEW
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"Courier New","Courier New","02070309020205020404","00","modern","fixed","E0002AFF","C0007843","00000009","00000000","000001FF","00000000"};
	    }
	},
	MINGLIUEXTB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MingLiU-ExtB","MingLiU-ExtB","02020500000000000000","88","roman","variable","8000002F","0A080008","00000010","00000000","00100001","00000000"};
	    }
	},
	/**
	 * Mixed-case name; getFontFamily compares ignoring case, so "MingLiU_HKSCS" still finds it,
	 * with the underscore kept.
	 */
	MingLiU_HKSCS
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MingLiU_HKSCS","MingLiU_HKSCS","02020500000000000000","88","roman","variable","A00002FF","0A080008","00000016","00000000","00100001","00000000"};
	    }
	},
	MingLiU_HKSCSEXTB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MingLiU_HKSCS-ExtB","MingLiU_HKSCS-ExtB","02020500000000000000","88","roman","variable","8000002F","0A080008","00000010","00000000","00100001","00000000"};
	    }
	},
	MSGOTHIC
	{
	    public String[] getFontInfo()
	    {
		// The second name is in full-width and Japanese characters, unlike the first; lookup goes
		// by "MS Gothic".
		return new String[] {"MS Gothic","ＭＳ ゴシック","020B0609070205080204","80","modern","fixed","E00002FF","6AC7FDFB","00000012","00000000","0002009F","00000000"};
	    }
	},
	MSMINCHO
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MS Mincho","ＭＳ 明朝","02020609040205080304","80","modern","fixed","E00002FF","6AC7FDFB","00000012","00000000","0002009F","00000000"};
	    }
	},
	MSPGOTHIC
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MS PGothic","MS PGothic","02020609040205080304","80","modern","fixed","E00002FF","6AC7FDFB","00000012","00000000","0002009F","00000000"};
	    }
	},
	MSPMINCHO
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MS PMincho","MS PMincho","02020600040205080304","80","modern","variable","E00002FF","6AC7FDFB","00000012","00000000","0002009F","00000000"};
	    }
	},
	MSUIGOTHIC
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"MS UI Gothic","MS UI Gothic","02020600040205080304","80","modern","variable","E00002FF","6AC7FDFB","00000012","00000000","0002009F","00000000"};
	    }
	},
	NSIMSUN
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"NSimSun","NSimSun","02010609030101010101","86","modern","fixed","00000003","288F0000","00000016","00000000","00040001","00000000"};
	    }
	},
	PMINGLIU
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"PMingLiU","新細明體","02020500000000000000","88","roman","variable","A00002FF","28CFFCFA","00000016","00000000","00100001","00000000"};
	    }
	},
	PMINGLIUEXTB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"PMingLiU-ExtB","PMingLiU-ExtB","02020500000000000000","88","roman","variable","8000002F","0A080008","00000010","00000000","00100001","00000000"};
	    }
	},
	SIMHEI
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"SimHei","黑体","02010609060101010101","86","modern","fixed","800002BF","38CF7CFA","00000016","00000000","00040001","00000000"};
	    }
	},
	SimSun
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"SimSun","宋体","02010600030101010101","86","auto","variable","00000003","288F0000","00000016","00000000","00040001","00000000"};
	    }
	},
	SIMSUNEXTB
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"SimSun-ExtB","SimSun-ExtB","02010609060101010101","86","modern","fixed","00000003","0A0E0000","00000010","00000000","00040001","00000000"};
	    }
	},
	GULIM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"굴림","Gulim","020B0600000101010101","81","modern","variable","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	GULIM2
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"굴림체","굴림체","020B0609000101010101","81","modern","fixed","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	GUNGSUH
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"궁서","궁서","02030600000101010101","81","roman","variable","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	GUNGSUH2
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"궁서체","궁서체","02030609000101010101","81","roman","fixed","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	DOTUM
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"돋움","Dotum","020B0600000101010101","81","modern","variable","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	DOTUM2
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"돋움체","돋움체","020B0609000101010101","81","modern","fixed","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	BATANG2
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"바탕체","바탕체","02030609000101010101","81","roman","fixed","B00002AF","69D77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	새굴림
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"새굴림","새굴림","02030600000101010101","81","roman","variable","B00002AF","7BD77CFB","00000030","00000000","0008009F","00000000"};
	    }
	},
	휴먼둥근헤드라인
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"휴먼둥근헤드라인","휴먼둥근헤드라인","02030504000101010101","81","roman","variable","800002A7","09D77CFB","00000010","00000000","00080000","00000000"};
	    }
	},
	휴먼매직체
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"휴먼매직체","휴먼매직체","02030504000101010101","81","roman","variable","800002A7","09D77CFB","00000010","00000000","00080000","00000000"};
	    }
	},
	휴먼모음T
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"휴먼모음T","휴먼모음T","02030504000101010101","81","roman","variable","800002A7","29D77CFB","00000010","00000000","00080000","00000000"};
	    }
	},
	휴먼아미체
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"휴먼아미체","휴먼아미체","02030504000101010101","81","roman","variable","800002A7","29D77CFB","00000010","00000000","00080000","00000000"};
	    }
	},
	휴먼엑스포
	{
	    public String[] getFontInfo()
	    {
		return new String[] {"휴먼엑스포","휴먼엑스포","02030504000101010101","81","roman","variable","800002A7","29D77CFB","00000010","00000000","00080000","00000000"};
	    }
	},
		휴먼옛체
		{
		    public String[] getFontInfo()
		    {
			return new String[] {"휴먼옛체","휴먼옛체","02030504000101010101","81","roman","variable","800002A7","29D77CFB","00000010","00000000","00080000","00000000"};
		    }
		},
		휴먼편지체
		{
		    public String[] getFontInfo()
		    {
			return new String[] {"휴먼편지체","휴먼편지체","02030504000101010101","81","roman","variable","800002A7","29D77CFB","00000010","00000000","00080000","00000000"};
		    }
		},
		AGENCYFB
		{
		    public String[] getFontInfo()
		    {
			return new String[] {"Agency FB","Agency FB","02030504000101010101","81","roman","variable","800002A7","29D77CFB","00000010","00000000","00080000","00000000"};
		    }
		}
    }
    
    /**
     * Normalizes the name, then tries every constant in declaration order; a null argument throws
     * NullPointerException.
     */
    public enFontFamily getFontFamily(String fname)
    {
	// Lowercases and removes all Unicode separator characters, for example "Courier New" becomes
	// "couriernew" and "맑은 고딕" becomes "맑은고딕"; hyphens are kept, so "MingLiU-ExtB" becomes
	// "mingliu-extb" and matches no constant.
	String nam =fname.toLowerCase().replaceAll("\\p{Z}", "");

	for (enFontFamily f : enFontFamily.values())
	{
	    // The case-insensitive match lets the lowercase input equal upper- or mixed-case constant
	    // names such as COURIERNEW or MingLiU_HKSCS.
	    if (f.name().equalsIgnoreCase(nam))
		return f;
	}

	// Reached only when no name matched ignoring case, and valueOf is case-sensitive, so this
	// throws IllegalArgumentException to the caller.
	return enFontFamily.valueOf(nam);
    }
    
    /**
     * After this call getFonts returns null, and AddFont or a second Dispose throws
     * NullPointerException, so nothing may use the instance afterwards.
     */
    @Override
    public void Dispose() {

	mWorkBook = null;

	// Clearing first empties the Vector for any caller still holding the reference from getFonts.
	mFontList.clear();
	mFontList = null;
    }

}
