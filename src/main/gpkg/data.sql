-- Schema of res/raw/data.gpkg; make it from the project root with: rm -f src/main/res/raw/data.gpkg && sqlite3 src/main/res/raw/data.gpkg < src/main/gpkg/data.sql

-- GeoPackage file id ('GPKG'). user_version stays 0: GeopackageManager.updateGeopackageIfNeeded
-- keeps its own schema steps in user_version and runs steps 1..4 on this file.
PRAGMA application_id = 1196444487;
PRAGMA user_version = 0;

BEGIN;

-- GeoPackage core tables

CREATE TABLE gpkg_spatial_ref_sys (
  srs_name TEXT NOT NULL,
  srs_id INTEGER NOT NULL PRIMARY KEY,
  organization TEXT NOT NULL,
  organization_coordsys_id INTEGER NOT NULL,
  definition TEXT NOT NULL,
  description TEXT
);

INSERT INTO gpkg_spatial_ref_sys VALUES
  ('Undefined cartesian SRS', -1, 'NONE', -1, 'undefined', 'undefined cartesian coordinate reference system'),
  ('Undefined geographic SRS', 0, 'NONE', 0, 'undefined', 'undefined geographic coordinate reference system'),
  ('WGS 84 geodetic', 4326, 'EPSG', 4326,
   'GEOGCS["WGS 84",DATUM["WGS_1984",SPHEROID["WGS 84",6378137,298.257223563,AUTHORITY["EPSG","7030"]],AUTHORITY["EPSG","6326"]],PRIMEM["Greenwich",0,AUTHORITY["EPSG","8901"]],UNIT["degree",0.01745329251994328,AUTHORITY["EPSG","9122"]],AUTHORITY["EPSG","4326"]]',
   'longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid'),
  ('WGS 84 / Pseudo-Mercator', 3857, 'EPSG', 3857,
   'PROJCS["WGS 84 / Pseudo-Mercator",GEOGCS["WGS 84",DATUM["WGS_1984",SPHEROID["WGS 84",6378137,298.257223563,AUTHORITY["EPSG","7030"]],AUTHORITY["EPSG","6326"]],PRIMEM["Greenwich",0,AUTHORITY["EPSG","8901"]],UNIT["degree",0.0174532925199433,AUTHORITY["EPSG","9122"]],AUTHORITY["EPSG","4326"]],PROJECTION["Mercator_1SP"],PARAMETER["central_meridian",0],PARAMETER["scale_factor",1],PARAMETER["false_easting",0],PARAMETER["false_northing",0],UNIT["metre",1,AUTHORITY["EPSG","9001"]],AXIS["X",EAST],AXIS["Y",NORTH],EXTENSION["PROJ4","+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs"],AUTHORITY["EPSG","3857"]]',
   'Spherical Mercator projection coordinate system');

CREATE TABLE gpkg_contents (
  table_name TEXT NOT NULL PRIMARY KEY,
  data_type TEXT NOT NULL,
  identifier TEXT UNIQUE,
  description TEXT DEFAULT '',
  last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')),
  min_x DOUBLE,
  min_y DOUBLE,
  max_x DOUBLE,
  max_y DOUBLE,
  srs_id INTEGER,
  CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id)
);

CREATE TABLE gpkg_geometry_columns (
  table_name TEXT NOT NULL,
  column_name TEXT NOT NULL,
  geometry_type_name TEXT NOT NULL,
  srs_id INTEGER NOT NULL,
  z TINYINT NOT NULL,
  m TINYINT NOT NULL,
  CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name),
  CONSTRAINT uk_gc_table_name UNIQUE (table_name),
  CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name),
  CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id)
);

-- Feature tables collected on the device, in Web Mercator (3857), as the map code stores them.
-- The OTHER_* tables are not here: GeopackageManager.initialize creates them.

-- Own tracklines. MACHINE is added by upgrade step 2.
CREATE TABLE "TRACKLINE" (
  "UID" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
  "GEOM" LINESTRING,
  "START_TIMESTAMP" DATETIME,
  "END_TIMESTAMP" DATETIME,
  "COLOR" TEXT,
  "OPERATOR" TEXT
);

-- Operator is added by GeopackageManager.upgradeWaypointFeatureTableIfNeeded.
CREATE TABLE "WAYPOINT" (
  "UID" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
  "GEOM" POINT,
  "TimeStamp" TEXT,
  "Label" TEXT,
  "Cmt" TEXT,
  "COULEUR" TEXT,
  "Map" TEXT,
  "Sat" INTEGER,
  "Pdop" REAL,
  "X_Coord" REAL,
  "Y_Coord" REAL,
  "Z_Coord" REAL,
  "Device" TEXT
);

CREATE TABLE "LINE" (
  "UID" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
  "GEOM" LINESTRING,
  "TimeStamp" TEXT,
  "Label" TEXT,
  "Cmt" TEXT,
  "COULEUR" TEXT,
  "Map" TEXT,
  "Operator" TEXT,
  "Device" TEXT
);

CREATE TABLE "POLYG" (
  "UID" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
  "GEOM" POLYGON,
  "TimeStamp" TEXT,
  "Label" TEXT,
  "Cmt" TEXT,
  "COULEUR" TEXT,
  "Map" TEXT,
  "Operator" TEXT,
  "Device" TEXT
);

INSERT INTO gpkg_contents (table_name, data_type, identifier, description, last_change, min_x, min_y, max_x, max_y, srs_id) VALUES
  ('TRACKLINE', 'features', 'TRACKLINE', '', '2025-01-01T00:00:00.000Z', -20037508.342789244, -20037508.342789244, 20037508.342789244, 20037508.342789244, 3857),
  ('WAYPOINT', 'features', 'WAYPOINT', '', '2025-01-01T00:00:00.000Z', -20037508.342789244, -20037508.342789244, 20037508.342789244, 20037508.342789244, 3857),
  ('LINE', 'features', 'LINE', '', '2025-01-01T00:00:00.000Z', -20037508.342789244, -20037508.342789244, 20037508.342789244, 20037508.342789244, 3857),
  ('POLYG', 'features', 'POLYG', '', '2025-01-01T00:00:00.000Z', -20037508.342789244, -20037508.342789244, 20037508.342789244, 20037508.342789244, 3857);

INSERT INTO gpkg_geometry_columns (table_name, column_name, geometry_type_name, srs_id, z, m) VALUES
  ('TRACKLINE', 'GEOM', 'LINESTRING', 3857, 0, 0),
  ('WAYPOINT', 'GEOM', 'POINT', 3857, 0, 0),
  ('LINE', 'GEOM', 'LINESTRING', 3857, 0, 0),
  ('POLYG', 'GEOM', 'POLYGON', 3857, 0, 0);

-- Layer styles read by Symbology.loadGsfLayerStyles: one row per feature table (LAYER_NAME is
-- matched uppercased). RENDERER and LABEL are JSON (Renderer.fromJson, Labeling.fromJson);
-- a MIN_SCALE or MAX_SCALE of 0 means no limit.
CREATE TABLE GSF_LAYER_STYLES (
  LAYER_NAME TEXT NOT NULL,
  RENDERER TEXT,
  MIN_SCALE INTEGER,
  MAX_SCALE INTEGER,
  LABEL TEXT
);

-- The TRACKLINE layer is drawn by TracklogLayer with its own renderer; this row only gives it a style.
INSERT INTO GSF_LAYER_STYLES (LAYER_NAME, RENDERER, MIN_SCALE, MAX_SCALE, LABEL) VALUES
  ('TRACKLINE', '{"type":"simple","symbol":{"type":"esriSLS","color":[255,0,0,255],"style":"esriSLSSolid","width":3}}', 0, 0, NULL);

-- Waypoints take the colour chosen at capture (COULEUR holds a GeopackageManager.Color code).
INSERT INTO GSF_LAYER_STYLES (LAYER_NAME, RENDERER, MIN_SCALE, MAX_SCALE, LABEL) VALUES
  ('WAYPOINT', '{"type":"uniqueValue","field1":"COULEUR",
  "defaultSymbol":{"type":"esriSMS","angle":0,"color":[140,168,0,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0},
  "uniqueValueInfos":[
   {"label":"Bleu foncé","value":"Bleu foncé","symbol":{"type":"esriSMS","angle":0,"color":[0,77,168,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Bleu moyen","value":"Bleu moyen","symbol":{"type":"esriSMS","angle":0,"color":[0,197,255,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Bleu pâle","value":"Bleu pâle","symbol":{"type":"esriSMS","angle":0,"color":[190,232,255,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Gris foncé","value":"Gris foncé","symbol":{"type":"esriSMS","angle":0,"color":[104,104,104,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Gris moyen","value":"Gris moyen","symbol":{"type":"esriSMS","angle":0,"color":[178,178,178,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Gris pâle","value":"Gris pâle","symbol":{"type":"esriSMS","angle":0,"color":[225,225,225,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Jaune","value":"Jaune","symbol":{"type":"esriSMS","angle":0,"color":[255,255,115,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Marron","value":"Marron","symbol":{"type":"esriSMS","angle":0,"color":[137,68,68,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Mauve","value":"Mauve","symbol":{"type":"esriSMS","angle":0,"color":[197,0,255,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Noir","value":"Noir","symbol":{"type":"esriSMS","angle":0,"color":[0,0,0,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Olive","value":"Olive","symbol":{"type":"esriSMS","angle":0,"color":[137,205,102,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Orange brûlé","value":"Orange brûlé","symbol":{"type":"esriSMS","angle":0,"color":[230,152,0,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Rose","value":"Rose","symbol":{"type":"esriSMS","angle":0,"color":[255,115,223,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Rouge","value":"Rouge","symbol":{"type":"esriSMS","angle":0,"color":[230,0,0,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Vert foncé","value":"Vert foncé","symbol":{"type":"esriSMS","angle":0,"color":[0,115,76,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Vert forêt","value":"Vert forêt","symbol":{"type":"esriSMS","angle":0,"color":[137,205,102,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Vert moyen","value":"Vert moyen","symbol":{"type":"esriSMS","angle":0,"color":[76,230,0,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}},
   {"label":"Vert pâle","value":"Vert pâle","symbol":{"type":"esriSMS","angle":0,"color":[211,255,190,255],"outline":{"type":"esriSLS","color":[0,0,0,255],"style":"esriSLSSolid","width":1},"size":12,"style":"esriSMSCircle","xoffset":0,"yoffset":0}}
  ]}', 0, 0,
   '{"labelExpression":"[Label]","minScale":0,"maxScale":0,"symbol":{"type":"esriTS","angle":0,"backgroundColor":null,"borderLineColor":null,"borderLineSize":null,"color":[0,0,0,255],"font":{"decoration":"none","family":"Arial","size":10,"style":"normal","weight":"normal"},"haloColor":[255,255,255,255],"haloSize":1,"horizontalAlignment":"center","kerning":true,"verticalAlignment":"baseline","xoffset":0,"yoffset":0,"rightToLeft":false}}');

-- Upgrade step 1 replaces these two renderers with unique-value renderers on COULEUR.
INSERT INTO GSF_LAYER_STYLES (LAYER_NAME, RENDERER, MIN_SCALE, MAX_SCALE, LABEL) VALUES
  ('LINE', '{"type":"simple","symbol":{"type":"esriSLS","color":[140,168,0,255],"style":"esriSLSSolid","width":4}}', 0, 0,
   '{"labelExpression":"[Label]","minScale":0,"maxScale":0,"symbol":{"type":"esriTS","angle":0,"backgroundColor":null,"borderLineColor":null,"borderLineSize":null,"color":[0,0,0,255],"font":{"decoration":"none","family":"Arial","size":10,"style":"normal","weight":"normal"},"haloColor":[255,255,255,255],"haloSize":1,"horizontalAlignment":"center","kerning":true,"verticalAlignment":"baseline","xoffset":0,"yoffset":0,"rightToLeft":false}}'),
  ('POLYG', '{"type":"simple","symbol":{"type":"esriSFS","color":[140,168,0,40],"outline":{"type":"esriSLS","color":[140,168,0,255],"style":"esriSLSSolid","width":2},"style":"esriSFSSolid"}}', 0, 0,
   '{"labelExpression":"[Label]","minScale":0,"maxScale":0,"symbol":{"type":"esriTS","angle":0,"backgroundColor":null,"borderLineColor":null,"borderLineSize":null,"color":[0,0,0,255],"font":{"decoration":"none","family":"Arial","size":10,"style":"normal","weight":"normal"},"haloColor":[255,255,255,255],"haloSize":1,"horizontalAlignment":"center","kerning":true,"verticalAlignment":"baseline","xoffset":0,"yoffset":0,"rightToLeft":false}}');

COMMIT;
