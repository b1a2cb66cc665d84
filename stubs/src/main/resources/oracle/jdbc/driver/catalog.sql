-- Stand-in for the Oracle data dictionary views, MDSYS objects and functions the project uses.
-- Run by oracle.jdbc.pool.OracleDataSource on every connection (H2 INIT=RUNSCRIPT), so every
-- statement here must be repeatable. A PL/SQL package is an H2 schema; a function is
--   CREATE ALIAS IF NOT EXISTS PKG.NAME FOR "java.class.method";
-- (H2 passes the caller's connection as a first java.sql.Connection parameter, if the method has one).

-- Oracle reserves fewer words than H2: VALUE is a column name (partitioned_router_transport.value)
SET NON_KEYWORDS VALUE;

-- TAB: the tables and views of the current schema
CREATE VIEW IF NOT EXISTS TAB AS
  SELECT TABLE_NAME TNAME, CASE WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END TABTYPE,
         CAST(NULL AS NUMBER) CLUSTERID
  FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA;

-- ALL_PROCEDURES: an alias in the current schema is a standalone routine of the current user;
-- an alias in another schema is a subprogram of that package (Oracle's packages, owner MDSYS)
CREATE VIEW IF NOT EXISTS ALL_PROCEDURES AS
  SELECT CASE WHEN ROUTINE_SCHEMA = CURRENT_SCHEMA THEN CURRENT_USER ELSE 'MDSYS' END OWNER,
         CASE WHEN ROUTINE_SCHEMA = CURRENT_SCHEMA THEN ROUTINE_NAME ELSE ROUTINE_SCHEMA END OBJECT_NAME,
         CASE WHEN ROUTINE_SCHEMA = CURRENT_SCHEMA THEN NULL ELSE ROUTINE_NAME END PROCEDURE_NAME,
         CASE WHEN ROUTINE_SCHEMA = CURRENT_SCHEMA THEN ROUTINE_TYPE ELSE 'PACKAGE' END OBJECT_TYPE
  FROM INFORMATION_SCHEMA.ROUTINES;

-- Oracle's documented NDM network metadata (USER_SDO_NETWORK_METADATA view)
CREATE TABLE IF NOT EXISTS USER_SDO_NETWORK_METADATA (
  NETWORK VARCHAR2(24), NETWORK_ID NUMBER, NETWORK_CATEGORY VARCHAR2(12), GEOMETRY_TYPE VARCHAR2(24),
  NETWORK_TYPE VARCHAR2(24), NO_OF_HIERARCHY_LEVELS NUMBER, NO_OF_PARTITIONS NUMBER,
  LRS_TABLE_NAME VARCHAR2(32), LRS_GEOM_COLUMN VARCHAR2(32),
  NODE_TABLE_NAME VARCHAR2(32), NODE_GEOM_COLUMN VARCHAR2(32), NODE_COST_COLUMN VARCHAR2(1024),
  NODE_PARTITION_COLUMN VARCHAR2(32), NODE_DURATION_COLUMN VARCHAR2(32),
  LINK_TABLE_NAME VARCHAR2(32), LINK_GEOM_COLUMN VARCHAR2(32), LINK_DIRECTION VARCHAR2(12),
  LINK_COST_COLUMN VARCHAR2(1024), LINK_PARTITION_COLUMN VARCHAR2(32), LINK_DURATION_COLUMN VARCHAR2(32),
  PATH_TABLE_NAME VARCHAR2(32), PATH_GEOM_COLUMN VARCHAR2(32), PATH_LINK_TABLE_NAME VARCHAR2(32),
  SUBPATH_TABLE_NAME VARCHAR2(32), SUBPATH_GEOM_COLUMN VARCHAR2(32),
  PARTITION_TABLE_NAME VARCHAR2(32), PARTITION_BLOB_TABLE_NAME VARCHAR2(32),
  COMPONENT_TABLE_NAME VARCHAR2(32), NODE_LEVEL_TABLE_NAME VARCHAR2(32),
  TOPOLOGY VARCHAR2(24), USER_DEFINED_DATA VARCHAR2(1), EXTERNAL_REFERENCES VARCHAR2(1));

-- SDO_GEOMETRY columns hold the geometry as text: [SRID=n;]WKT
CREATE DOMAIN IF NOT EXISTS SDO_GEOMETRY AS VARCHAR;

CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR "oracle.jdbc.driver.OracleFunctions.emptyBlob";
CREATE ALIAS IF NOT EXISTS SDO_GEOMETRY FOR "oracle.jdbc.driver.OracleFunctions.sdoGeometry";
CREATE ALIAS IF NOT EXISTS SDO_POINT_TYPE FOR "oracle.jdbc.driver.OracleFunctions.sdoPointType";
-- targets of H2Wrapper's rewrites of g.sdo_point.x and sdo_nn(..)='TRUE'
CREATE ALIAS IF NOT EXISTS SDO_POINT_ORD FOR "oracle.jdbc.driver.OracleFunctions.sdoPointOrd";
CREATE ALIAS IF NOT EXISTS SDO_NN_DISTANCE FOR "oracle.jdbc.driver.OracleFunctions.sdoNnDistance";

CREATE SCHEMA IF NOT EXISTS SDO_GEOM;
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_CONVEXHULL FOR "oracle.jdbc.driver.OracleFunctions.convexHull";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_CONCAVEHULL FOR "oracle.jdbc.driver.OracleFunctions.concaveHull";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_CONCAVEHULL_BOUNDARY FOR "oracle.jdbc.driver.OracleFunctions.concaveHullBoundary";

CREATE SCHEMA IF NOT EXISTS DBMS_LOB;
CREATE ALIAS IF NOT EXISTS DBMS_LOB.GETLENGTH FOR "oracle.jdbc.driver.OracleFunctions.getLength";

CREATE SCHEMA IF NOT EXISTS SDO_NET;
CREATE ALIAS IF NOT EXISTS SDO_NET.GET_PT FOR "oracle.jdbc.driver.SdoRouterPartition.getPt";

-- The project's Java stored procedures (oracle.spatial.router.partitioning). Their PL/SQL call specs are not in the
-- project, so each class is a package: CALL ElocationPartition.partition_router('part.log', 'BASICFILE').
-- FORCE: the classes are loaded at the first call. dumpPartition's restriction-table form has its own name
-- (H2 tells overloads apart by parameter count only); the form taking a Connection is Java-only.
CREATE SCHEMA IF NOT EXISTS TURNRESTRICTION;
CREATE FORCE ALIAS IF NOT EXISTS TURNRESTRICTION.BUILDTURNRESTRICTIONS FOR "oracle.spatial.router.partitioning.TurnRestriction.buildTurnRestrictions";
CREATE SCHEMA IF NOT EXISTS ELOCATIONPARTITION;
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.PARTITION_ROUTER FOR "oracle.spatial.router.partitioning.ElocationPartition.partition_router";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.CREATE_BORDER_DATA FOR "oracle.spatial.router.partitioning.ElocationPartition.create_border_data";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.CREATE_TIMEZONE_DATA FOR "oracle.spatial.router.partitioning.ElocationPartition.create_timezone_data";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.CREATE_TRUCKING_DATA FOR "oracle.spatial.router.partitioning.ElocationPartition.create_trucking_data";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.CREATE_TURN_RESTRICTION_DATA FOR "oracle.spatial.router.partitioning.ElocationPartition.create_turn_restriction_data";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.DUMPPARTITION FOR "oracle.spatial.router.partitioning.ElocationPartition.dumpPartition(java.lang.String,int,int,boolean,boolean)";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.DUMPPARTITIONRESTRICTIONS FOR "oracle.spatial.router.partitioning.ElocationPartition.dumpPartition(java.lang.String,java.lang.String,int,int,boolean)";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.VALIDATEPARTITION FOR "oracle.spatial.router.partitioning.ElocationPartition.validatePartition";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.DUMPBORDERDATA FOR "oracle.spatial.router.partitioning.ElocationPartition.dumpBorderData";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.DUMPTIMEZONEDATA FOR "oracle.spatial.router.partitioning.ElocationPartition.dumpTimezoneData";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.DUMPTRUCKINGDATA FOR "oracle.spatial.router.partitioning.ElocationPartition.dumpTruckingData";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.DUMPTURNRESTRICTIONDATA FOR "oracle.spatial.router.partitioning.ElocationPartition.dumpTurnRestrictionData";
CREATE FORCE ALIAS IF NOT EXISTS ELOCATIONPARTITION.VALIDATE_LOGFILE FOR "oracle.spatial.router.partitioning.ElocationPartition.validate_logfile";
