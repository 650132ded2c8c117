-- Stand-in for the SDE database: the tables and columns that APSDEBridge reads, made by
-- standins.StandIns when they are not there yet.
CREATE SCHEMA IF NOT EXISTS "_SMDBA_";
CREATE TABLE IF NOT EXISTS "_SMDBA_"."TelviRo" (
	"Sequence" INT IDENTITY PRIMARY KEY,
	"AP_Type" VARCHAR(20) NOT NULL,
	"AP_MetaData" VARCHAR(4000) NOT NULL
);
CREATE TABLE IF NOT EXISTS "_SMDBA_"."Support Staff" (
	"Sequence" INT IDENTITY PRIMARY KEY,
	"Login ID" VARCHAR(30) NOT NULL,
	"First Name" VARCHAR(50),
	"Last Name" VARCHAR(50),
	"Phone" VARCHAR(30),
	"Ext" VARCHAR(10),
	"EMail Address" VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS "_SMDBA_"."Groups" (
	"Sequence" INT IDENTITY PRIMARY KEY,
	"Code" VARCHAR(30) NOT NULL,
	"Comments" VARCHAR(255),
	"Seq.Parent" INT,
	"Parent Group Name" VARCHAR(30)
);
CREATE TABLE IF NOT EXISTS "_SMDBA_"."Groups Details" (
	"Support Staff ID" VARCHAR(30) NOT NULL,
	"Group ID" VARCHAR(30) NOT NULL
);
