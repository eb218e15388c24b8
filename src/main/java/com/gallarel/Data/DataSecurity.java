/*
 * Parses a query that carries column markers and then transforms result values column by column.
 * parsingSql asks QueryUtil whether the query asks for masking, encryption or decryption, stores
 * the matching column tables on the instance, and returns the query with the markers removed.
 * getValue later looks up a column name in those tables and rewrites the value. It decrypts first,
 * then encrypts, then masks. One instance holds the settings of one query, so parsingSql must run
 * before getValue; on a fresh instance every flag is false and getValue returns values unchanged.
 */
package com.gallarel.Data;

import com.gallarel.common.CLoger;
import com.gallarel.common.XMatrix;
import com.gallarel.outer.ext.DbmsSecurity;
import com.gallarel.util.QueryUtil;
import com.gallarel.util.Util;

public class DataSecurity {
	/**
	 * Keeps the raw query, markers included, from the latest non-empty parsingSql call.
	 */
	String oriSql = "";
	/**
	 * In every row, element 0 is a column name that getValue compares case-insensitively; masking
	 * rows also pass elements 1 and 2 to Util.replacePatternToMasking.
	 */
	String[][] m_MaskingColumnInfo = null;				//마스킹 처리할 컬럼 정보 [컬럼명 -> 패턴]
	String[][] m_EncryptColumnInfo = null;				//암호화 처리할 컬럼 정보 [컬럼명 -> 키]
	String[][] m_DecryptColumnInfo = null;				//복호화 처리할 컬럼 정보 [컬럼명 -> 키]
	
	/**
	 * getValue runs a stage only when its flag is true and its table is non-null.
	 */
	boolean m_useMaskingColumn = false;
	boolean m_useEncryptColumn = false;
	boolean m_useDecryptColumn = false;	

	/**
	 * SQL문을 파싱한다.
	 * 
	 * @param sql
	 * @return 보안 표기를 제거한 SQL문 (sql이 비어 있으면 "")
	 */
	public String parsingSql(String sql)
	{
		CLoger cloger = new CLoger();
		
		// Returns before touching any field, so flags and tables from an earlier query stay in
		// place.
		if (sql == null || sql.length() <= 0) 
		{
			return "";
		}
		
		
		this.oriSql = sql;
		
		this.m_useMaskingColumn = QueryUtil.isMaskingColumnQuery(sql);
		this.m_useEncryptColumn = QueryUtil.isEncryptColumnQuery(sql);
		this.m_useDecryptColumn = QueryUtil.isDecryptColumnQuery(sql);
		
		// When no marker kind is found, the old tables are not replaced, but the flags are now
		// false, so getValue ignores them.
		if (m_useMaskingColumn || m_useEncryptColumn || m_useDecryptColumn)
		{
			cloger.debug("DataSecurity.parsingSql(BEFORE)=" + sql);
			
			this.m_EncryptColumnInfo = QueryUtil.getEncryptColumnInfo(sql);
			this.m_DecryptColumnInfo = QueryUtil.getDecryptColumnInfo(sql);
			this.m_MaskingColumnInfo = QueryUtil.getMaskingColumnInfo(sql);
			
			// The tables are read from the marked text first; rewriting sql earlier would leave
			// nothing for them to find.
			sql = QueryUtil.getValidQuery(sql);
			
			cloger.debug("DataSecurity.parsingSql(AFTER)=" + sql);
		}
		
		return sql;
	}
	
	
	/**
	 * 지정한 Key값에 대한 value값을 반환(마스킹,암호화,복호화)한다.
	 * 
	 * @param key
	 * @param sval
	 * @return
	 */
	public String getValue(String key, String sval) throws Exception
	{
		CLoger cloger = new CLoger();
		
		try
		{
			// An empty or null key or value comes back as is, with no lookup and no DbmsSecurity
			// call.
			if (key == null || key.length() <= 0) return sval;
			if (sval == null || sval.length() <= 0) return sval;
			
			// Both sides are uppercased, so "user_pwd" matches a table entry "USER_PWD".
			key = key.toUpperCase();
			
			DbmsSecurity eds = null;
			
			// The DbmsSecurity instance is fetched only when some encrypt or decrypt stage may
			// run.
			if (this.m_useDecryptColumn || this.m_useEncryptColumn)
			{
				cloger.debug("[DataSecurity] get instance  Start");
				eds = DbmsSecurity.getInstance();
				cloger.debug("[DataSecurity] get instance  Ok");
			}
			
			//복호화 처리할 컬럼일 경우.
			if (this.m_useDecryptColumn && this.m_DecryptColumnInfo != null)
			{
				// The loop does not stop at the first match, so a column listed twice is decrypted
				// twice. An empty key or the literal text "null" selects the default-key overload.
				for(int ii=0;ii < this.m_DecryptColumnInfo.length;ii++)
				{
					if (key.equals(this.m_DecryptColumnInfo[ii][0].toUpperCase()))
					{
						//복호화 key값이 존재할 경우 별도의 key로 복호화한다.
						if (Util.isEmpty(this.m_DecryptColumnInfo[ii][1]) 
							|| "null".equals(this.m_DecryptColumnInfo[ii][1])) 
							sval = eds.getDecrypt(sval);
						else 
							sval = eds.getDecrypt(sval, this.m_DecryptColumnInfo[ii][1]);
					}
				}
			}
			
			//암호화 처리할 컬럼일 경우.
			if (this.m_useEncryptColumn && this.m_EncryptColumnInfo != null)
			{
				// Runs after decryption on the same value, so a column in both tables is decrypted
				// and then encrypted again.
				for(int ii=0;ii < this.m_EncryptColumnInfo.length;ii++)
				{
					if (key.equals(this.m_EncryptColumnInfo[ii][0].toUpperCase()))
					{
						//암호화 key값이 존재할 경우 별도의 key로 암호화한다.
						if (Util.isEmpty(this.m_EncryptColumnInfo[ii][1])
							|| "null".equals(this.m_EncryptColumnInfo[ii][1])) 
							sval = eds.getEncrypt(sval);
						else 
							sval = eds.getEncrypt(sval, this.m_EncryptColumnInfo[ii][1]);
					}
				}
			}
			
			//마스킹 처리할 컬럼일 경우.
			if (this.m_useMaskingColumn && this.m_MaskingColumnInfo != null)
			{
				// Masking comes last, so it works on decrypted text rather than ciphertext.
				for(int ii=0;ii < this.m_MaskingColumnInfo.length;ii++)
				{
					if (key.equals(this.m_MaskingColumnInfo[ii][0].toUpperCase()))
					{
						sval = Util.replacePatternToMasking(sval, this.m_MaskingColumnInfo[ii][1], this.m_MaskingColumnInfo[ii][2]);
					}  
				}
			}
			
		}
		catch(Exception ex)
		{
			// Logs the error and rethrows the same exception, so the caller sees the original
			// type.
			cloger.error("DataSecurity.getValue() - " + ex.toString());
			throw ex;
		}
					
		return sval;
	}
	
	
	/**
	 * 메인
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Turns on the global masking and database-security switches before the sample query is
		// parsed.
		XMatrix.SVR_USEMASKING = true;
		XMatrix.EXT_USEDBSECURITY = true;
		
		System.out.println(XMatrix.SVR_USEMASKING);
		System.out.println(XMatrix.EXT_USEDBSECURITY);
		
		DataSecurity d = new DataSecurity();
		String sql = "select [2[user_code]], user_name, [D[user_pwd]] from mtx_user";
		
		sql = d.parsingSql(sql);
		
		System.out.println(sql);
		System.out.println("==============");
		
		// Prints elements 0 and 1 of each row of every table that its flag marks as present.
		if (d.m_useMaskingColumn)
		{
			System.out.println("m_MaskingColumnInfo === ");
			for(int i=0;i < d.m_MaskingColumnInfo.length; i++)
			{
				System.out.println(d.m_MaskingColumnInfo[i][0] + ":" + d.m_MaskingColumnInfo[i][1]);
			}
		}

		System.out.println("==============");
		
		if (d.m_useEncryptColumn)
		{
			System.out.println("m_EncryptColumnInfo === ");
			for(int i=0;i < d.m_EncryptColumnInfo.length; i++)
			{
				System.out.println(d.m_EncryptColumnInfo[i][0] + ":" + d.m_EncryptColumnInfo[i][1]);
			}
		}

		System.out.println("==============");
		
		if (d.m_useDecryptColumn)
		{
			System.out.println("m_DecryptColumnInfo === ");
			for(int i=0;i < d.m_DecryptColumnInfo.length; i++)
			{
				System.out.println(d.m_DecryptColumnInfo[i][0] + ":" + d.m_DecryptColumnInfo[i][1]);
			}
		}
		
		System.out.println("==============");
		
	}
}
