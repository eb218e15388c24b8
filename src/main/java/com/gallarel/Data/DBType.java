/*
 * Integer codes identifying database kinds, declared as plain int constants. The values are not
 * contiguous: 12, 16 to 20, 24 to 30, 33 to 39, 44 to 49 and 51 to 90 are unassigned, and DBNONE
 * is 0. Code should therefore compare against the named constants rather than treat the numbers as
 * a range or as array indexes.
 */
package com.gallarel.Data;

public class DBType {		
	public final static int DBNONE = 0;
    public final static int DBOracle = 1;
    public final static int DBSQLServer = 2;
    public final static int DBODBC = 3;
    public final static int DBDB2 = 4;
    public final static int DBConnection = 5;
    public final static int DBMSAS = 6;
    public final static int DBTeradata = 7;
    public final static int DBUniSQL = 8;
    public final static int DBSybaseIQ = 9;
    public final static int DBSoha = 10;
    public final static int DBTibero = 11;
    public final static int DBAltibase = 13;
    public final static int DBMySQL = 14;
    public final static int DBMaria = 15;
    /**
     * These SQL Server entries sit in a separate 21 to 23 block, apart from DBSQLServer at 2.
     */
    public final static int DBSQLServer2005 = 21;
    public final static int DBAnalysisService = 22;
    public final static int DBSQLServer2008 = 23;
    public final static int DBPostgreSQL = 31;    
    public final static int DBVertica = 32;    
    public final static int DBNetezza = 40;
    public final static int DBInformix = 41;
    public final static int DBAS400 = 42;
    public final static int DBISAS = 43;
    public final static int DBHive = 50;
    public final static int DBSybaseASE = 91;
    public final static int DBHANA = 92;
    public final static int DBSAPBW = 93;
    public final static int DBGoldLocks = 94;
    public final static int DBHitachiHirDB = 95;
    public final static int DBSQream = 96;
    public final static int DBTeraONE = 97;			
}
