-- system.db3: the catalogue (stores, countries, discount types, card types, member-card brands).
-- Build: rm -f system.db3 && sqlite3 system.db3 < system.sql
-- user_version equals DatabaseSystemClass.DATABASE_VERSION (16); a lower value makes the helper
-- copy the asset over the open file. No LOCALIZED collation appears in the schema: queries use
-- it on Android only. Ids compared with quoted numbers need INTEGER affinity.
PRAGMA journal_mode = DELETE;
PRAGMA user_version = 16;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');

-- Ids below 10000 come from the server; the app gives stores the user types ids from 10000 up.
CREATE TABLE store (
  id INTEGER PRIMARY KEY,
  name TEXT,
  key_name TEXT,
  country_id INTEGER DEFAULT 204,
  disabled INTEGER DEFAULT 0,
  frequency INTEGER DEFAULT 0
);
INSERT INTO store (id, name, key_name, country_id, disabled, frequency) VALUES
  (1, 'Center Market', 'center', 204, 0, 50),
  (2, 'Diskont Plus', 'diskontplus', 204, 0, 40),
  (3, 'Hipermarket Sever', 'sever', 204, 0, 30),
  (4, 'Trgovina Jug', 'jug', 204, 0, 20),
  (5, 'Tržnica Vzhod', 'vzhod', 204, 0, 10),
  (6, 'Kašča', 'kasca', 204, 0, 5);

-- 204 is the country every price and store uses.
CREATE TABLE country (
  id INTEGER PRIMARY KEY,
  name TEXT,
  name_en TEXT,
  key_name TEXT,
  disabled INTEGER DEFAULT 0
);
INSERT INTO country (id, name, name_en, key_name, disabled) VALUES
  (15, 'Avstrija', 'Austria', 'at', 0),
  (56, 'Hrvaška', 'Croatia', 'hr', 0),
  (101, 'Madžarska', 'Hungary', 'hu', 0),
  (110, 'Italija', 'Italy', 'it', 0),
  (204, 'Slovenija', 'Slovenia', 'si', 0);

-- Ids as the price list labels them (ArticleTabPrices): 1 campaign, 3 member card,
-- 4/5/6 DiscountType1/2/3, 8 coupon.
CREATE TABLE discount (
  id INTEGER PRIMARY KEY,
  name TEXT,
  disabled INTEGER DEFAULT 0
);
INSERT INTO discount (id, name, disabled) VALUES
  (1, 'Campaign', 0),
  (3, 'Member card', 0),
  (4, 'Quantity discount', 0),
  (5, 'Multi-buy offer', 0),
  (6, 'Clearance', 0),
  (8, 'Coupon', 0);

-- Barcode formats as CommonClass.getBarcodeFormatID/generateBarcode number them;
-- 1 is the hidden default (format picked from the code).
CREATE TABLE card_type (
  id INTEGER PRIMARY KEY,
  name TEXT,
  disabled INTEGER DEFAULT 0
);
INSERT INTO card_type (id, name, disabled) VALUES
  (1, 'Default', 0),
  (2, 'EAN-13', 0),
  (3, 'EAN-8', 0),
  (4, 'Code 128', 0),
  (5, 'Code 39', 0),
  (6, 'QR code', 0),
  (7, 'UPC-A', 0),
  (8, 'ITF', 0),
  (9, 'Codabar', 0),
  (10, 'Code 93', 0),
  (11, 'UPC-E', 0),
  (12, 'PDF417', 0),
  (13, 'Data Matrix', 0),
  (14, 'Aztec', 0);

-- Member-card brands; 1 is the placeholder for a card of no listed brand (never listed).
CREATE TABLE member_cards (
  id INTEGER PRIMARY KEY,
  name TEXT,
  key_name TEXT,
  card_type_id INTEGER DEFAULT 1,
  country_id INTEGER DEFAULT 204,
  disabled INTEGER DEFAULT 0
);
INSERT INTO member_cards (id, name, key_name, card_type_id, country_id, disabled) VALUES
  (1, 'unknown', 'unknown', 1, 204, 0),
  (2, 'Center Market Club', 'center', 2, 204, 0),
  (3, 'Diskont Plus Card', 'diskontplus', 3, 204, 0),
  (4, 'Sever Bonus', 'sever', 4, 204, 0),
  (5, 'Kašča Kartica', 'kasca', 6, 204, 0);
