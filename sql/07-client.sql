-- End-user client and process runtime maintenance.
-- The worklists, task actions, track and maintenance console work on the process runtime tables
-- of 06-bpmn.sql (WFC_PROCESS, WFC_TASK, WFH_TASK, WFC_TRANSITION, WFC_COMMENT) and the form files
-- of 01-infra.sql (WFC_FORMFILES). Only the archive log of offline process archiving is their own.

CREATE TABLE IF NOT EXISTS SYS_DATA_ARCHIVES (
	ID NUMERIC(12) NOT NULL,
	BEGINTIME DATETIME NULL,
	ENDTIME DATETIME NULL,
	ARCHIVETYPE NUMERIC(1),
	STATUS NUMERIC(1),
	EXTPARAM1 VARCHAR(128),
	EXTPARAM2 VARCHAR(128),
	AUTOMEMO TEXT,
	EXTPARAM3 VARCHAR(128),
	PRIMARY KEY (ID)
) DEFAULT CHARSET=utf8mb4;
