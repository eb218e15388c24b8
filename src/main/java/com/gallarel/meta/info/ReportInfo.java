package com.gallarel.meta.info;

/**
 * The report a meta report save writes (MTX_REPORT, MTX_AUTHORITY, MTX_META_REPORT).
 */
public class ReportInfo {

	/**
	 * Every field but the size is null until it is set.
	 */
	private String mReportCode;
	private String mReportPath;
	private String mFolderCode;
	private String mReportName;
	private String mReportDesc;
	private String mModuleCode;
	private String mMetaDbmsCode;
	private String mWriter;
	private String mEditor;
	/**
	 * The size is 0 until set.
	 */
	private long mReportSize = 0;

	public ReportInfo() {
	}

	/** the report code (MTX_REPORT.REPORT_CODE) */
	public String getReportCode() {
		return mReportCode;
	}

	public void setReportCode(String value) {
		mReportCode = value;
	}

	/** path of the report file, relative to XMatrix.PATH_REPORTPATH */
	public String getReportPath() {
		return mReportPath;
	}

	public void setReportPath(String value) {
		mReportPath = value;
	}

	/** folder of the report */
	public String getFolderCode() {
		return mFolderCode;
	}

	public void setFolderCode(String value) {
		mFolderCode = value;
	}

	public String getReportName() {
		return mReportName;
	}

	public void setReportName(String value) {
		mReportName = value;
	}

	public String getReportDesc() {
		return mReportDesc;
	}

	public void setReportDesc(String value) {
		mReportDesc = value;
	}

	public String getModuleCode() {
		return mModuleCode;
	}

	public void setModuleCode(String value) {
		mModuleCode = value;
	}

	/** connection code of the meta report (MTX_META_REPORT.DBMS_CODE) */
	public String getMetaDbmsCode() {
		return mMetaDbmsCode;
	}

	public void setMetaDbmsCode(String value) {
		mMetaDbmsCode = value;
	}

	/** user code of the owner; also the first modifier */
	public String getWriter() {
		return mWriter;
	}

	public void setWriter(String value) {
		mWriter = value;
	}

	/** user code of the modifier */
	public String getEditor() {
		return mEditor;
	}

	public void setEditor(String value) {
		mEditor = value;
	}

	/** size of the report file in bytes */
	public long getReportSize() {
		return mReportSize;
	}

	public void setReportSize(long value) {
		mReportSize = value;
	}
}
