CREATE TABLE enduser (pkid INT PRIMARY KEY, userid VARCHAR(50), firstname VARCHAR(50), lastname VARCHAR(50), telephonenumber VARCHAR(20));
CREATE TABLE device (name VARCHAR(50), fkenduser INT);
INSERT INTO enduser VALUES (1, 'akaya', 'Ali', 'Kaya', '1001'), (2, 'ademir', 'Ayse', 'Demir', '1002');
INSERT INTO device VALUES ('SEP0001', 1), ('CSFAKAYA', 1), ('SEP0002', 2);
