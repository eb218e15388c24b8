/*
 * Maps an integer DBMS kind to the SQL parser's EDbVendor. Several codes share one vendor.
 */
package com.gallarel.sqlParsor;

import gudusoft.gsqlparser.EDbVendor;

public class ParsorHelper {

    /**
     * 데이터베이스 타입으로 SQL파서 벤더를 생성
     * @param dbType        DbmsKind		DBMS종류.
     * @return              EDbVender		SQL파서의 DBVendor
     */
    public static EDbVendor getDataBaseVender(int dbType){
        // Every branch of the switch assigns a value, so this initial value is never what gets
        // returned.
        EDbVendor vendor                = EDbVendor.dbvoracle;

        switch(dbType){
        case 9:
        case 91: vendor                 = EDbVendor.dbvsybase; break;   //SYBASE
        case 2:
        case 21:
        case 22:
        case 23: vendor                 = EDbVendor.dbvmssql; break;    //MSSQL

        case 0:
        case 1: vendor                  = EDbVendor.dbvoracle; break;   //ORACLE

        case 4: vendor                  = EDbVendor.dbvdb2; break;      //DB2
        case 7: vendor                  = EDbVendor.dbvteradata; break; //TERADATA
        case 14: vendor                 = EDbVendor.dbvmysql; break;    //MYSQL
        case 31: vendor                 = EDbVendor.dbvpostgresql; break;
        case 34: vendor                 = EDbVendor.dbvgreenplum; break;    //GREENPLUM
        case 40: vendor                 = EDbVendor.dbvnetezza;      break;     //NETEZZA
        // Any code not listed, including negative ones, parses as ANSI SQL rather than Oracle.
        default: vendor                 = EDbVendor.dbvansi; break;
        }
        return vendor;
    }
}
