-- Schema of the cash register's database (H2 in MODE=Oracle). Each table is created when missing.

CREATE TABLE IF NOT EXISTS TN_PRM (
  xx VARCHAR(200) PRIMARY KEY,
  valstr VARCHAR(4000),
  xio VARCHAR(100),
  xid TIMESTAMP,
  xuo VARCHAR(100),
  xud TIMESTAMP,
  xc NUMBER(10) DEFAULT 0
);

-- Goods: code (xx), name, unit, goods group, brand, category, eKasa category, takeaway food flag
-- ('A' = 19 %, other = 23 %), whole quantities only (lencele not null), package size, VAT rate,
-- pre-warranty discount group (c_skzarzlav.xx)
CREATE TABLE IF NOT EXISTS tovary (
  xx VARCHAR(40) PRIMARY KEY,
  nazov VARCHAR(100),
  mj VARCHAR(10),
  tovskup VARCHAR(20),
  znacka VARCHAR(40),
  kategoria CHAR(1),
  ekasaktg CHAR(1),
  jedlososebou CHAR(1),
  lencele CHAR(1),
  balenie NUMBER(10) DEFAULT 0,
  sadzbadph NUMBER(5,2),
  zarzlav VARCHAR(20)
);

-- Barcodes of goods (kod = tovary.xx); hlavny not null marks the main one (the goods' EAN)
CREATE TABLE IF NOT EXISTS tovbarcode (
  kod VARCHAR(40) NOT NULL,
  barcode VARCHAR(60) NOT NULL,
  hlavny CHAR(1),
  PRIMARY KEY (kod, barcode)
);

-- Price list per price group and goods, valid from platod to platdo (null = open); a promotion
-- (akcia) price takes precedence; zlavatyp A..F, promo and whole package discounts in percent
CREATE TABLE IF NOT EXISTS cennik (
  xx VARCHAR(40) PRIMARY KEY,
  censkup VARCHAR(20) NOT NULL,
  tovar VARCHAR(40) NOT NULL,
  platod DATE NOT NULL,
  platdo DATE,
  akcia VARCHAR(40),
  sadzbadph NUMBER(5,2),
  cenasdph NUMBER(15,5) NOT NULL,
  cenabdph NUMBER(15,5),
  zlavatyp CHAR(1) DEFAULT 'B',
  zlavaakcia NUMBER(5,2),
  zlavabal NUMBER(5,2)
);

-- Group discount in percent per customer group (odbskup) and goods group (druh)
CREATE TABLE IF NOT EXISTS skzlav (
  odbskup VARCHAR(20) NOT NULL,
  druh VARCHAR(20) NOT NULL,
  zlava NUMBER(5,2),
  PRIMARY KEY (odbskup, druh)
);

-- Pre-warranty discounts: up to dniN days before the warranty ends, zlavaN percent
CREATE TABLE IF NOT EXISTS c_skzarzlav (
  xx VARCHAR(20) PRIMARY KEY,
  dni1 NUMBER(5),
  dni2 NUMBER(5),
  dni3 NUMBER(5),
  zlava1 NUMBER(5,2),
  zlava2 NUMBER(5,2),
  zlava3 NUMBER(5,2)
);

-- Payment kinds; druh: H cash, K bank card, S meal card, L meal ticket, B Coop bonus,
-- Z Coop card discount, P Coop card share, D Coop gift card
CREATE TABLE IF NOT EXISTS platbydef (
  kod VARCHAR(10) PRIMARY KEY,
  nazov VARCHAR(40) NOT NULL,
  druh CHAR(1) NOT NULL,
  poradie NUMBER(5) DEFAULT 0
);

-- Cashiers
CREATE TABLE IF NOT EXISTS pokladnik (
  login VARCHAR(40) PRIMARY KEY,
  meno VARCHAR(100)
);

-- Customers; one with ico is a company
CREATE TABLE IF NOT EXISTS zakaznik (
  xx VARCHAR(40) PRIMARY KEY,
  meno VARCHAR(100),
  kartakod VARCHAR(40),
  ico VARCHAR(20),
  dicdu VARCHAR(20),
  icdph VARCHAR(20)
);

-- Vouchers: header
CREATE TABLE IF NOT EXISTS pckasadokh (
  xx VARCHAR(40) PRIMARY KEY,
  cdok NUMBER(10) NOT NULL,
  datum DATE NOT NULL,
  cas TIMESTAMP,
  typdokladu CHAR(1) NOT NULL,
  flgdph CHAR(1),
  censkup VARCHAR(20),
  suma NUMBER(15,2),
  zaokruhlenie NUMBER(15,2),
  zlava NUMBER(5,2),
  poznamka VARCHAR(200),
  faktvs VARCHAR(20),
  faktss VARCHAR(20),
  faktucet VARCHAR(40),
  faktura VARCHAR(40),
  faktpovodna VARCHAR(40),
  dodlist NUMBER(10),
  sklad VARCHAR(20),
  vystup VARCHAR(20),
  bkp VARCHAR(100),
  fik VARCHAR(100),
  dandoklad NUMBER(10),
  dfisk TIMESTAMP,
  kasa_2 VARCHAR(40),
  kartatrans VARCHAR(40),
  zrebkod VARCHAR(40),
  zrebid VARCHAR(40),
  zmazany CHAR(1),
  pokladnik VARCHAR(40),
  zakaznik VARCHAR(40),
  coopkarta VARCHAR(40),
  foodkarta VARCHAR(40),
  foodtyp VARCHAR(20),
  foodosc VARCHAR(20),
  paragon VARCHAR(40),
  dwhexport TIMESTAMP
);

-- Voucher items (doklad = pckasadokh.xx), in order poradie
CREATE TABLE IF NOT EXISTS pckasadoki (
  xx VARCHAR(40) PRIMARY KEY,
  doklad VARCHAR(40) NOT NULL,
  poradie NUMBER(5) NOT NULL,
  tovar VARCHAR(40) NOT NULL,
  mnozstvo NUMBER(15,3),
  censkup VARCHAR(20),
  akcia VARCHAR(40),
  sadzbadph NUMBER(5,2),
  flgdph CHAR(1),
  cennik NUMBER(15,5),
  cennikbdph NUMBER(15,5),
  cena_t NUMBER(15,5),
  cena NUMBER(15,5),
  suma NUMBER(15,2),
  cena_tbdph NUMBER(15,5),
  cenabdph NUMBER(15,5),
  sumabdph NUMBER(15,5),
  zlava NUMBER(5,2),
  zlavatyp CHAR(1),
  zlavatypcennik CHAR(1),
  zl_t NUMBER(5,2),
  zl_ta NUMBER(5,2),
  zl_tb NUMBER(5,2),
  zl_ts NUMBER(5,2),
  zl_tz NUMBER(5,2),
  zlavadoklad NUMBER(5,2),
  inacena CHAR(1),
  vyrcislo VARCHAR(60),
  znazov VARCHAR(100),
  poznamka VARCHAR(200),
  zmazany CHAR(1),
  bloktyp CHAR(1),
  blokxx VARCHAR(40),
  jedlososebou CHAR(1),
  dotaciapx CHAR(1),
  zaruka DATE
);

-- Voucher payments (platba = platbydef.kod); zlava not null: the payment is a discount
CREATE TABLE IF NOT EXISTS pckasadokp (
  xx VARCHAR(40) PRIMARY KEY,
  doklad VARCHAR(40) NOT NULL,
  poradie NUMBER(5) NOT NULL,
  platba VARCHAR(10) NOT NULL,
  suma NUMBER(15,2) NOT NULL,
  kartakod VARCHAR(60),
  kartadruh VARCHAR(40),
  ac VARCHAR(100),
  popis VARCHAR(200),
  zlava CHAR(1)
);

-- Voucher extra discounts; vazbaxx = the item (pckasadoki.xx) they belong to, or null
CREATE TABLE IF NOT EXISTS pckasadokz (
  xx VARCHAR(40) PRIMARY KEY,
  doklad VARCHAR(40) NOT NULL,
  poradie NUMBER(5) NOT NULL,
  vazbaxx VARCHAR(40),
  extrakod VARCHAR(40),
  nazov VARCHAR(100),
  mnozstvo NUMBER(15,3),
  sumazlava NUMBER(15,2),
  cenajedn NUMBER(15,5),
  sadzbadph NUMBER(5,2),
  gamecode VARCHAR(40)
);

-- Terminal receipts (payment terminal documents), written by TerminalUtilities.saveDocument
CREATE TABLE IF NOT EXISTS pcterminaldok (
  xx VARCHAR(40) PRIMARY KEY,
  datum TIMESTAMP NOT NULL,
  operacia VARCHAR(100),
  pokladnik VARCHAR(100),
  telo VARCHAR(4000),
  chyba VARCHAR(400),
  ac VARCHAR(40),
  dwhexport TIMESTAMP
);
