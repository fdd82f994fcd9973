#!/usr/bin/env bash
# Data setup for the web app, the index servers and the tools (run as root):
# the /disc_index folders with an empty urls/<hash>.urls for each hash 0..999,
# and the MariaDB database nusearch (user nusearch, password nusearch) with its schema.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p /disc_index/pending /disc_index/urls /disc_index/index /disc_index/deltas /disc_index/old_index
for hash in $(seq 0 999); do touch /disc_index/urls/$hash.urls; done
service mariadb start || (mysqld_safe >/dev/null 2>&1 & sleep 5)
mariadb -e "CREATE DATABASE IF NOT EXISTS nusearch;
  CREATE USER IF NOT EXISTS 'nusearch'@'localhost' IDENTIFIED BY 'nusearch';
  GRANT ALL ON nusearch.* TO 'nusearch'@'localhost';"
mariadb nusearch < src/main/sql/nusearch.sql
