-- Seed data for tries and tests: one org, group, user, folder tree, report and the DBMS rows.
INSERT INTO MTX_ORG (ORG_CODE, PARENT_ORG_CODE) VALUES ('D00', NULL), ('D01', 'D00');
INSERT INTO MTX_GROUP (GROUP_CODE) VALUES ('1');
INSERT INTO MTX_USER (USER_CODE, USER_NAME, ORG_CODE) VALUES ('admin', 'Administrator', 'D01');
INSERT INTO MTX_GROUP_LINK (GROUP_CODE, USER_CODE) VALUES ('1', 'admin');

INSERT INTO MTX_DBMS (DBMS_CODE, DBMS_NAME, DBMS_ALIAS_NAME, DBMS_DESC, PRODUCT_NO, DBMS_SID, JDBC_DRIVER, JDBC_URL, JDBC_USER, JDBC_PASSWORD, CHARSET_FLAG, DB_CHARSET, CLIENT_CHARSET)
VALUES ('MTXRPTY', 'Repository', 'Repository', 'metadata repository', 31, 'gallarel', NULL, NULL, NULL, NULL, '0', 'UTF8', ''),
       ('SAMPLE', 'Sample data', 'Sample', 'the repository database as a data source', 31, 'gallarel', 'org.postgresql.Driver', 'jdbc:postgresql://localhost:5432/gallarel', 'postgres', '', '0', 'UTF8', '');

INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DESC, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, FOLDER_PATH, OWNER_CODE, CREATE_DATE, MODIFY_DATE)
VALUES ('ROOT', 'Reports', '', 0, NULL, 1, 'ROOT', 'matrixadm', now(), now()),
       ('MYDOCUMENT', 'My documents', '', 0, NULL, 2, 'MYDOCUMENT', 'matrixadm', now(), now()),
       ('META_TEST', 'Meta test', '', 0, NULL, 3, 'META_TEST', 'matrixadm', now(), now()),
       ('FLD0001', 'Sales', '', 1, 'ROOT', 1, 'ROOT/FLD0001', 'admin', now(), now());
INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC, ACCESS_CNT, OWNER_CODE, MODIFY_CODE, CREATE_DATE, MODIFY_DATE)
VALUES ('RPT0001', 'Monthly sales', 'FLD0001', 1, 'FLD0001/RPT0001.xml', 0, 'MW', 'sample report', 0, 'admin', 'admin', now(), now());
INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE)
VALUES ('1', 'FLD0001', 'G0', 'F0', 7, now(), now()),
       ('1', 'RPT0001', 'G0', 'R0', 7, now(), now()),
       ('1', 'SAMPLE', 'G0', 'D0', 7, now(), now());
INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES ('SERVERSCRIPT_LIMIT_ROWS', '10000');
INSERT INTO MTX_LANG (LANG_CODE, LANG_NAME_COLUMN) VALUES ('en', 'COMMENTS1');
