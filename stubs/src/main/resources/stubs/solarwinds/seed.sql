-- Seed of the SolarWinds Information Service stand-in (stubs.solarwinds.Server): the SWIS entities
-- the 002_ps steps and dialogs query, as H2 tables (entity Orion.Nodes = schema Orion, table Nodes).
CREATE SCHEMA Orion;
CREATE SCHEMA Metadata;

CREATE TABLE Orion.Nodes (
  NodeID INT PRIMARY KEY, Caption VARCHAR(255), IPAddress VARCHAR(64), DNS VARCHAR(255),
  Vendor VARCHAR(255), MachineType VARCHAR(255), Status INT, StatusDescription VARCHAR(255),
  CPULoad INT, PercentMemoryUsed INT, ResponseTime INT, PercentLoss REAL, Unmanaged BOOLEAN, LastBoot TIMESTAMP);
INSERT INTO Orion.Nodes VALUES
  (1, 'core-router-01', '192.0.2.1', 'core-router-01.example.com', 'Cisco', 'Cisco ISR 4331', 1, 'Node status is Up.', 12, 41, 2, 0.5, FALSE, TIMESTAMP '2026-11-02 06:15:00'),
  (2, 'web-server-01', '192.0.2.20', 'web-server-01.example.com', 'Windows', 'Windows 2019 Server', 1, 'Node status is Up.', 87, 92, 5, 2.5, FALSE, TIMESTAMP '2026-12-01 22:40:00'),
  (3, 'db-server-01', '192.0.2.30', 'db-server-01.example.com', 'Linux', 'Linux', 2, 'Node status is Down.', 0, 0, -1, 100.0, FALSE, TIMESTAMP '2026-10-20 03:00:00');

CREATE TABLE Orion.AlertObjects (
  AlertObjectID INT PRIMARY KEY, AlertID INT, EntityUri VARCHAR(255), EntityType VARCHAR(255),
  EntityCaption VARCHAR(255), EntityDetailsUrl VARCHAR(255), RelatedNodeUri VARCHAR(255),
  RelatedNodeCaption VARCHAR(255), RelatedNodeDetailsUrl VARCHAR(255), TriggeredCount INT,
  LastTriggeredDateTime TIMESTAMP);
INSERT INTO Orion.AlertObjects VALUES
  (1, 10, 'swis://orion/Orion/Orion.Nodes/NodeID=3', 'Orion.Nodes', 'db-server-01', '/Orion/View.aspx?NetObject=N:3', 'swis://orion/Orion/Orion.Nodes/NodeID=3', 'db-server-01', '/Orion/View.aspx?NetObject=N:3', 1, TIMESTAMP '2026-12-18 08:05:00'),
  (2, 11, 'swis://orion/Orion/Orion.Nodes/NodeID=2', 'Orion.Nodes', 'web-server-01', '/Orion/View.aspx?NetObject=N:2', 'swis://orion/Orion/Orion.Nodes/NodeID=2', 'web-server-01', '/Orion/View.aspx?NetObject=N:2', 4, TIMESTAMP '2026-12-18 09:30:00'),
  (3, 12, 'swis://orion/Orion/Orion.Nodes/NodeID=2', 'Orion.Nodes', 'web-server-01', '/Orion/View.aspx?NetObject=N:2', 'swis://orion/Orion/Orion.Nodes/NodeID=2', 'web-server-01', '/Orion/View.aspx?NetObject=N:2', 2, TIMESTAMP '2026-12-17 23:10:00'),
  (4, 10, 'swis://orion/Orion/Orion.Nodes/NodeID=1', 'Orion.Nodes', 'core-router-01', '/Orion/View.aspx?NetObject=N:1', 'swis://orion/Orion/Orion.Nodes/NodeID=1', 'core-router-01', '/Orion/View.aspx?NetObject=N:1', 1, TIMESTAMP '2026-11-02 06:10:00');

-- Acknowledged stays NULL until the alert is acknowledged (Invoke Orion.AlertActive.Acknowledge)
CREATE TABLE Orion.AlertActive (
  AlertActiveID INT PRIMARY KEY, AlertObjectID INT, Acknowledged BOOLEAN, AcknowledgedBy VARCHAR(255),
  AcknowledgedDateTime TIMESTAMP, AcknowledgedNote VARCHAR(1024), TriggeredDateTime TIMESTAMP,
  TriggeredMessage VARCHAR(1024), NumberOfNotes INT);
INSERT INTO Orion.AlertActive VALUES
  (100, 1, NULL, NULL, NULL, NULL, TIMESTAMP '2026-12-18 08:05:00', 'Node db-server-01 is down.', 0),
  (101, 2, NULL, NULL, NULL, NULL, TIMESTAMP '2026-12-18 09:30:00', 'High CPU load on web-server-01.', 0),
  (102, 3, TRUE, 'admin', TIMESTAMP '2026-12-18 07:00:00', 'Disk cleanup scheduled', TIMESTAMP '2026-12-17 23:10:00', 'Memory usage on web-server-01 above 90%.', 1);

-- Properties of each entity: its own columns, plus inherited and navigation properties as SWIS lists them.
-- The flags are text, as SWQL compares them with 'TRUE'/'FALSE'.
CREATE TABLE Metadata.Property (
  EntityName VARCHAR(255), Name VARCHAR(255), Type VARCHAR(255), IsNavigable VARCHAR_IGNORECASE(5), IsInherited VARCHAR_IGNORECASE(5));
INSERT INTO Metadata.Property
  SELECT TABLE_SCHEMA || '.' || TABLE_NAME, COLUMN_NAME, DATA_TYPE, 'FALSE', 'FALSE'
  FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'Orion' ORDER BY TABLE_NAME, ORDINAL_POSITION;
INSERT INTO Metadata.Property VALUES
  ('Orion.Nodes', 'DisplayName', 'CHARACTER VARYING', 'FALSE', 'TRUE'),
  ('Orion.Nodes', 'Uri', 'CHARACTER VARYING', 'FALSE', 'TRUE'),
  ('Orion.AlertObjects', 'DisplayName', 'CHARACTER VARYING', 'FALSE', 'TRUE'),
  ('Orion.AlertObjects', 'AlertActive', 'Orion.AlertActive', 'TRUE', 'FALSE'),
  ('Orion.AlertActive', 'Uri', 'CHARACTER VARYING', 'FALSE', 'TRUE'),
  ('Orion.AlertActive', 'AlertObjects', 'Orion.AlertObjects', 'TRUE', 'FALSE');
