-- The rows of a sample data pack for the server stand-in: a few exhibitors with stands, themes, products, lectures,
-- persons, a brand and a job. Build the pack with
--   python3 build/content.py pack stubs/server/sample-pack.sql --version 20270101000000 --out target/packs
-- (the schema is src/main/content/data/en/eyec.sql); the server offers it to the app's update check.

INSERT INTO THEMEN (ID, PARENT_ID, ROOT_ID, TITEL, S_ORDER, FLAGS, HAT_FIRMEN, HAT_PRODUKTE, HAT_VORTRAEGE, HAT_FAHRZEUGE, HAT_JOBS) VALUES
  ('T1', NULL, 'T1', 'Software', 1, 0, 1, 1, 1, 0, 1),
  ('T2', NULL, 'T2', 'Hardware', 2, 0, 1, 1, 0, 0, 0),
  ('T3', NULL, 'T3', 'Services', 3, 0, 1, 0, 1, 0, 0);

INSERT INTO STAENDE (ID, NAME, HALLE, LABEL, S_ORDER, FLAGS) VALUES
  ('S1', 'A10', '1', '1 / A10', 1, 0),
  ('S2', 'B20', '1', '1 / B20', 2, 0),
  ('S3', 'C05', '2', '2 / C05', 3, 0);

INSERT INTO FIRMEN (ID, PARENT_ID, NAME, S_ORDER, FLAGS, HALLE, STAND, ADRESSE, PLZ, STADT, LAND, TELEFON, EMAIL, WEB, INFO, SUCHWORTLISTE) VALUES
  ('F1', '-1', 'Acme Software GmbH', 'ACME SOFTWARE GMBH', 0, '1', 'A10', 'Hauptstr. 1', '10115', 'Berlin', 'Germany', '+49 30 1234567', 'info@acme.example', 'https://acme.example', 'Business software for small and large companies.', 'erp crm'),
  ('F2', '-1', 'Bolt Devices Ltd', 'BOLT DEVICES LTD', 0, '1', 'B20', '1 High Street', 'EC1A 1BB', 'London', 'United Kingdom', '+44 20 7946 0000', 'hello@bolt.example', 'https://bolt.example', 'Rugged tablets and scanners for the trade.', 'tablet scanner'),
  ('F3', '-1', 'Cirrus Consulting AG', 'CIRRUS CONSULTING AG', 0, '2', 'C05', 'Bahnhofstr. 5', '8001', 'Zürich', 'Switzerland', '+41 44 000 00 00', 'contact@cirrus.example', 'https://cirrus.example', 'Consulting for cloud projects.', 'cloud consulting');

INSERT INTO FIRMEN_STAENDE_REL (FIRMA_ID, STAND_ID) VALUES ('F1', 'S1'), ('F2', 'S2'), ('F3', 'S3');
INSERT INTO FIRMEN_THEMEN_REL (FIRMA_ID, THEMA_ID, FLAGS, S_ORDER) VALUES
  ('F1', 'T1', 0, 1), ('F2', 'T2', 0, 1), ('F3', 'T3', 0, 1), ('F3', 'T1', 0, 2);

INSERT INTO PRODUKTE (ID, FIRMA_ID, TITEL, UNTERTITEL, INFO, S_ORDER, FLAGS, HALLE, STAND, WEB) VALUES
  ('P1', 'F1', 'Acme ERP', 'Resource planning', 'Plans orders, stock and invoices.', 1, 0, '1', 'A10', 'https://acme.example/erp'),
  ('P2', 'F2', 'Bolt Tab 10', 'Rugged tablet', 'A ten-inch tablet for the warehouse.', 2, 0, '1', 'B20', 'https://bolt.example/tab10');
INSERT INTO PRODUKTE_THEMEN_REL (PRODUKT_ID, THEMA_ID) VALUES ('P1', 'T1'), ('P2', 'T2');
INSERT INTO PRODUKTE_STAENDE_REL (PRODUKT_ID, STAND_ID) VALUES ('P1', 'S1'), ('P2', 'S2');

INSERT INTO VORTRAGS_TYPEN (ID, ANZEIGETEXT_SG, ANZEIGETEXT_PL, S_ORDER) VALUES ('talk', 'Talk', 'Talks', 1);
INSERT INTO ROLLEN (ID, ANZEIGETEXT_SG, ANZEIGETEXT_PL, S_ORDER) VALUES ('speaker', 'Speaker', 'Speakers', 1);

INSERT INTO VORTRAEGE (ID, PARENT_ID, TITEL, UNTERTITEL, TYP, KATEGORIE, BEGINN, ENDE, HALLE, ORT, INFO, S_ORDER, FLAGS) VALUES
  ('V1', NULL, 'Opening keynote', 'The future of the trade', 'talk', 'Keynote', '2027-06-09 10:00', '2027-06-09 11:00', '1', 'Forum 1', 'The fair opens.', 1, 0),
  ('V2', NULL, 'ERP in practice', 'Lessons from 100 projects', 'talk', 'Talk', '2027-06-09 14:00', '2027-06-09 14:45', '1', 'Forum 1', 'Acme shows what works.', 2, 0),
  ('V3', NULL, 'Cloud without tears', NULL, 'talk', 'Workshop', '2027-06-10 11:00', '2027-06-10 12:30', '2', 'Room 2.1', 'A hands-on workshop.', 3, 0);
INSERT INTO VORTRAEGE_THEMEN_REL (VORTRAG_ID, THEMA_ID) VALUES ('V1', 'T3'), ('V2', 'T1'), ('V3', 'T3');
INSERT INTO FIRMEN_VORTRAEGE_REL (FIRMA_ID, VORTRAG_ID) VALUES ('F1', 'V2'), ('F3', 'V3');

INSERT INTO PERSONEN (ID, ANZEIGENAME, VORNAME, NACHNAME, POSITION, FIRMA, EMAIL, FLAGS) VALUES
  ('PE1', 'Anna Example', 'Anna', 'Example', 'CEO', 'Acme Software GmbH', 'anna@acme.example', 0),
  ('PE2', 'Ben Sample', 'Ben', 'Sample', 'Consultant', 'Cirrus Consulting AG', 'ben@cirrus.example', 0);
INSERT INTO VORTRAEGE_PERSONEN_REL (VORTRAG_ID, PERSON_ID, ROLLE, S_ORDER, FLAGS) VALUES
  ('V1', 'PE1', 'speaker', 1, 0), ('V2', 'PE1', 'speaker', 1, 0), ('V3', 'PE2', 'speaker', 1, 0);
INSERT INTO FIRMEN_PERSONEN_REL (FIRMA_ID, PERSON_ID, ROLLE, S_ORDER) VALUES ('F1', 'PE1', 'speaker', 1), ('F3', 'PE2', 'speaker', 1);

INSERT INTO MARKEN (ID, FIRMA_ID, NAME, FIRMA, STADT, LAND, INFO, S_ORDER, FLAGS) VALUES
  ('M1', 'F2', 'Bolt', 'Bolt Devices Ltd', 'London', 'United Kingdom', 'Rugged devices.', 1, 0);
INSERT INTO JOBS (ID, FIRMA_ID, TITEL, UNTERTITEL, ORT, INFO, URL, S_ORDER, FLAGS) VALUES
  ('J1', 'F1', 'Java developer', 'Full time', 'Berlin', 'Join the ERP team.', 'https://acme.example/jobs/1', 1, 0);
INSERT INTO JOBS_THEMEN_REL (JOB_ID, THEMA_ID) VALUES ('J1', 'T1');

-- Rating questions of a lecture (one scored with stars, one with choices) and documents offered for download on
-- the pages of a lecture and a product; ${server} is the server stand-in, which serves the files under /files/.
INSERT INTO BEWERTUNGEN (ID, TITEL, BESCHREIBUNG, S_ORDER, FLAGS) VALUES
  ('B1', 'Speaker', 'How did you like the talk?', 1, 0),
  ('B2', 'Level', 'Was the talk at the right level?', 2, 0);
INSERT INTO BEWERTUNGSOPTIONEN (ID, BEWERTUNG_ID, TITEL, S_ORDER) VALUES
  ('1', 'B2', 'Too basic', 1), ('2', 'B2', 'Just right', 2), ('3', 'B2', 'Too advanced', 3);
INSERT INTO VORTRAEGE_BEWERTUNGEN_REL (VORTRAG_ID, BEWERTUNG_ID) VALUES ('V2', 'B1'), ('V2', 'B2');
INSERT INTO EXTERNE_RESSOURCEN (ID, REF_ID, TITEL, URL, DATEINAME, GROESSE, VORSCHAU, S_ORDER) VALUES
  ('D1', 'V2', 'Slides of the talk', '${server}/files/erp-slides.pdf', 'erp-slides.pdf', 1024, NULL, 1),
  ('D2', 'P1', 'Acme ERP data sheet', '${server}/files/acme-erp.pdf', 'acme-erp.pdf', 2048, NULL, 1);

-- The hall map: one map FAIR, 1024 x 1024 pixels (one tile, MapTiles/FAIR-1000-0-0.png in the pics pack,
-- made by build/content.py), geo-referenced to about 550 x 550 m. The stands S1-S3 are its elements E1-E3, the main
-- entrance (type 96) is EN. The routing graph: corridor nodes N1-N4, a node at each stand's front (NE1-NE3) and the
-- entrance node NEN; beacons B1-B3 (BEACONS) stand at the corridor nodes N1, N2, N3.
INSERT INTO KARTEN (ID, PARENT_ID, PARENT_ELEMENT_ID, NAME, FLAGS, WIDTH, HEIGHT, NORTH, SOUTH, EAST, WEST) VALUES
  ('FAIR', '-1', NULL, 'Fairground', 1, 1024, 1024, 52.3250, 52.3200, 9.8080, 9.8000);
INSERT INTO KARTENELEMENTE (ID, KARTEN_ID, TYPE, NAME, X, Y, WIDTH, HEIGHT) VALUES
  ('E1', 'FAIR', 1, 'A10', 100, 100, 100, 100),
  ('E2', 'FAIR', 1, 'B20', 700, 100, 100, 100),
  ('E3', 'FAIR', 1, 'C05', 400, 600, 100, 100),
  ('EN', 'FAIR', 96, 'Main entrance', 450, 960, 100, 40);
INSERT INTO STAENDE_KARTENELEMENTE_REL (STAND_ID, KARTENELEMENT_ID) VALUES ('S1', 'E1'), ('S2', 'E2'), ('S3', 'E3');
INSERT INTO KNOTEN (ID, KARTENELEMENT_ID, ORIGIN_MAP_ID, TYPE, NAME, X, Y, ORIGIN_X, ORIGIN_Y) VALUES
  ('N1', NULL, 'FAIR', 0, 'West aisle', 150, 300, 150, 300),
  ('N2', NULL, 'FAIR', 0, 'East aisle', 750, 300, 750, 300),
  ('N3', NULL, 'FAIR', 0, 'Central square', 450, 450, 450, 450),
  ('N4', NULL, 'FAIR', 0, 'Entrance hall', 500, 850, 500, 850),
  ('NE1', 'E1', 'FAIR', 0, NULL, 150, 200, 150, 200),
  ('NE2', 'E2', 'FAIR', 0, NULL, 750, 200, 750, 200),
  ('NE3', 'E3', 'FAIR', 0, NULL, 450, 600, 450, 600),
  ('NEN', 'EN', 'FAIR', 96, 'Main entrance', 500, 960, 500, 960);
INSERT INTO KANTEN (KNOTEN_1_ID, KNOTEN_2_ID) VALUES
  ('NE1', 'N1'), ('N1', 'N2'), ('N2', 'NE2'), ('N1', 'N3'), ('N2', 'N3'), ('N3', 'NE3'), ('N3', 'N4'), ('N4', 'NEN');
INSERT INTO BEACONS (UUID, MAJOR, MINOR, LAT, LNG) VALUES
  ('f7826da6-4fa2-4e98-8024-bc5b71e0893e', 1, 1, 52.323535, 9.801172),
  ('f7826da6-4fa2-4e98-8024-bc5b71e0893e', 1, 2, 52.323535, 9.805859),
  ('f7826da6-4fa2-4e98-8024-bc5b71e0893e', 1, 3, 52.322803, 9.803516);

-- An innovation (product flag 1) in hall 1, for the innovation halls that a QR code or a beacon unlocks.
INSERT INTO PRODUKTE (ID, FIRMA_ID, TITEL, UNTERTITEL, INFO, S_ORDER, FLAGS, HALLE, STAND, WEB) VALUES
  ('P3', 'F2', 'Bolt Scan X', 'Innovation', 'A scanner that reads through packaging.', 3, 1, '1', 'B20', 'https://bolt.example/scanx');
INSERT INTO PRODUKTE_STAENDE_REL (PRODUKT_ID, STAND_ID) VALUES ('P3', 'S2');

-- Secondary catalogues and the search word list
INSERT INTO FAHRZEUGE (ID, FIRMA_ID, TITEL, UNTERTITEL, INFO, S_ORDER, FLAGS, HALLE, STAND) VALUES
  ('VE1', 'F2', 'Bolt Van', 'Service vehicle', 'A van fitted out as a mobile workshop.', 1, 0, '1', 'B20');
INSERT INTO FAHRZEUGE_STAENDE_REL (FAHRZEUG_ID, STAND_ID) VALUES ('VE1', 'S2');
INSERT INTO LIZENZEN (ID, NAME, UNTERTITEL, INFO, S_ORDER, FLAGS) VALUES
  ('L1', 'Certified partners', 'Partner programme', 'Exhibitors licensed for the partner programme.', 1, 0);
INSERT INTO LIZENZEN_FIRMEN_THEMEN_REL (LIZENZ_ID, FIRMA_ID, THEMA_ID) VALUES ('L1', 'F2', 'T2');
INSERT INTO PRESSEINFOS (ID, FIRMA_ID, TITEL, UNTERTITEL, INFO, DATUMZEIT, FLAGS) VALUES
  ('N1', 'F1', 'Acme launches ERP 2027', 'Press release', 'The new release plans orders in real time.', '2027-06-01 09:00', 0);
INSERT INTO WORDLIST (ID, WORD, CODE, NUM_DISTINCT) VALUES ('W1', 'ERP', 'ERP', 5), ('W2', 'Erfurt', 'Erfurt', 0), ('W3', 'Cloud', 'Cloud', 3);
-- a theme that holds only lectures: its link opens the programme of the theme (by day with dateFilter)
INSERT INTO THEMEN (ID, PARENT_ID, ROOT_ID, TITEL, S_ORDER, FLAGS, HAT_FIRMEN, HAT_PRODUKTE, HAT_VORTRAEGE, HAT_FAHRZEUGE, HAT_JOBS) VALUES
  ('T4', NULL, 'T4', 'Stage programme', 4, 0, 0, 0, 1, 0, 0);
INSERT INTO VORTRAEGE_THEMEN_REL (VORTRAG_ID, THEMA_ID) VALUES ('V1', 'T4'), ('V3', 'T4');
-- a value of the networking theme Services: the matchmaking filter lists it under its theme
INSERT INTO THEMEN (ID, PARENT_ID, ROOT_ID, TITEL, S_ORDER, FLAGS, HAT_FIRMEN, HAT_PRODUKTE, HAT_VORTRAEGE, HAT_FAHRZEUGE, HAT_JOBS) VALUES
  ('T31', 'T3', 'T3', 'Training', 1, 0, 0, 0, 0, 0, 0);

-- Exhibitors and products are kept in the favourites and notes under their persistent id (BaseEntry.getDisplayName),
-- the lists under their id: as in the fair's data, both are the same.
UPDATE FIRMEN SET PERSISTENTE_ID = ID;
UPDATE PRODUKTE SET PERSISTENTE_ID = ID;
