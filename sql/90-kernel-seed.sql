-- Seed rows the start and sign-in need, after the org tables (09-org.sql): the default company
-- (ConfigConst.COMPANY_FIRST_ID), its first department, the console administrator role
-- (ConfigConst.CONSOLE_ADMIN_ROLE_ID) and the administrator account admin with password 1.
-- PASSWORD is the encoded form the org code checks: lower-case hex MD5 of USERID followed by the
-- password, here MD5('admin' + '1').
-- INSERT IGNORE keeps rows that exist, so the file can run at every start.

INSERT IGNORE INTO ORGCOMPANY (ID, COMPANYNAME, COMPANYNO, COMPANYDESC, ORDERINDEX, CLOSED, CREATEDATE, UPDATEDATE)
VALUES ('8911e732-b42a-4556-853f-ad32761bcbee', '默认单位', '0001', '系统默认单位', 1, 0, NOW(), NOW());

INSERT IGNORE INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, DEPARTMENTNO, LAYER, ORDERINDEX, PARENTDEPARTMENTID, CLOSED, CREATEDATE, UPDATEDATE)
VALUES ('3b7a1c1e-4d1f-4b6e-9a2b-5c0e8f1d2a01', '8911e732-b42a-4556-853f-ad32761bcbee', '系统管理部', '0001', 1, 1, '0', 0, NOW(), NOW());

INSERT IGNORE INTO ORGROLE (ID, ROLENAME, ROLENO, ROLEDESC, CATEGORYNAME, ORDERINDEX, CREATEDATE, UPDATEDATE)
VALUES ('d102c89d-55f3-4865-9d5c-c00b7f47b803', '系统管理员', '0001', '控制台管理员', '系统', 1, NOW(), NOW());

INSERT IGNORE INTO ORGUSER (ID, USERID, PASSWORD, DEPARTMENTID, ROLEID, SESSIONTIME, CLOSED, USERNAME, USERNO, ISMANAGER, ORDERINDEX, ISSINGLELOGIN, CREATEDATE, UPDATEDATE, SECURITYLEVEL)
VALUES ('5f2e9c4a-8b1d-4e3f-a6c7-0d9b8e7f6a02', 'admin', 'e00cf25ad42683b3df678c61f42c6bda', '3b7a1c1e-4d1f-4b6e-9a2b-5c0e8f1d2a01', 'd102c89d-55f3-4865-9d5c-c00b7f47b803', 720, 0, '管理员', '0001', 0, 1, 0, NOW(), NOW(), 0);
