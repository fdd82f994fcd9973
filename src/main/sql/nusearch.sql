-- Tables that URLFiler reads: url records, and the id of the next url to hand out.
CREATE TABLE IF NOT EXISTS url (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url VARCHAR(255) NOT NULL,
  checksum INT NOT NULL DEFAULT -1
);
CREATE TABLE IF NOT EXISTS next_url (
  url_id INT NOT NULL
);
INSERT INTO next_url (url_id) SELECT 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM next_url);
