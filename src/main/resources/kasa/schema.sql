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
