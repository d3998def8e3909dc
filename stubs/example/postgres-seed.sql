CREATE TABLE users (firstname VARCHAR(50), lastname VARCHAR(50), fkidextension INT);
CREATE TABLE dn (iddn INT PRIMARY KEY, value VARCHAR(20));
CREATE TABLE dngrp (fkiddn INT, fkidgrp INT);
CREATE TABLE grp (fkiddn INT PRIMARY KEY, name VARCHAR(50));
INSERT INTO dn VALUES (1, '100'), (2, '101'), (3, '102'), (10, 'grp-support'), (11, 'grp-sales');
INSERT INTO grp VALUES (10, 'Support'), (11, 'Sales');
INSERT INTO users VALUES ('Ali', 'Kaya', 1), ('Ayse', 'Demir', 2), ('Mehmet', 'Can', 3);
INSERT INTO dngrp VALUES (1, 10), (2, 11), (3, 10);
