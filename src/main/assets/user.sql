-- user.db3: the user's own data (history, article cache, prices, shopping lists, member cards,
-- comments, sent prices). Only the schema ships; the app fills the rows.
-- Build: rm -f user.db3 && sqlite3 user.db3 < user.sql
-- user_version equals DatabaseUserClass.DATABASE_VERSION (19); a lower value makes the helper
-- copy the asset over the open file. No LOCALIZED/UNICODE collation appears in the schema:
-- queries use them on Android only.
PRAGMA journal_mode = DELETE;
PRAGMA user_version = 19;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');

-- Full-text table: the offline search runs "name MATCH ?". FTS columns carry no type, default or
-- constraint; every insert in DatabaseUserClass writes frequency (0) and the other flags itself.
CREATE VIRTUAL TABLE article USING fts4(
  barcode,
  name,
  amounts,
  unknown,
  frequency,
  ignore,
  created,
  updated,
  viewed
);

CREATE TABLE prices (
  barcode TEXT,
  store_id INTEGER,
  store_branch_id INTEGER DEFAULT 0,
  country_id INTEGER,
  price REAL,
  date TEXT,
  discount INTEGER DEFAULT 0,
  discount_date_validity TEXT
);

CREATE TABLE history (
  id INTEGER PRIMARY KEY,
  barcode TEXT,
  name TEXT,
  price REAL,
  store_id INTEGER,
  country_id INTEGER,
  unknown_store_name TEXT,
  discount INTEGER DEFAULT 0,
  discount_date_validity TEXT,
  receipt_record TEXT,
  location_x TEXT,
  location_y TEXT,
  manual INTEGER DEFAULT 0,
  uploaded INTEGER DEFAULT 0,
  frequency INTEGER DEFAULT 0,
  created TEXT
);

-- Id 1 is the list AddTempShoppingList creates; lists the user adds start at 2.
CREATE TABLE shopping_list (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT,
  list_sorting INTEGER DEFAULT 1,
  selected_store_id INTEGER DEFAULT 0,
  frequency INTEGER DEFAULT 0,
  created TEXT,
  updated TEXT
);

CREATE TABLE shopping_list_items (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  list_id INTEGER,
  barcode TEXT,
  name TEXT,
  checked INTEGER DEFAULT 0,
  created TEXT
);

CREATE TABLE user_comment (
  id INTEGER PRIMARY KEY,
  barcode TEXT,
  comment TEXT,
  grade INTEGER NOT NULL DEFAULT 0,
  created TEXT,
  updated TEXT
);

-- DeleteMemberCard refuses ids below 2, so the user's cards start at 2.
CREATE TABLE member_cards (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  code TEXT,
  card_holder TEXT,
  card_title TEXT,
  member_card_id INTEGER,
  card_type_id INTEGER,
  description TEXT,
  show_text TEXT,
  frequency INTEGER DEFAULT 0,
  created TEXT,
  updated TEXT
);

INSERT INTO sqlite_sequence (name, seq) VALUES ('shopping_list', 1);
INSERT INTO sqlite_sequence (name, seq) VALUES ('member_cards', 1);
