#!/usr/bin/env bash
# Starts MariaDB on this machine if it is not running, then makes a fresh database named by the
# first argument, loaded with the schema, for the user rejestracje/rejestracje.
set -euo pipefail
cd "$(dirname "$0")/.."
database="$1"

if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do
    mysqladmin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mysql -uroot <<SQL
DROP DATABASE IF EXISTS \`$database\`;
CREATE DATABASE \`$database\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'rejestracje'@'localhost' IDENTIFIED BY 'rejestracje';
CREATE USER IF NOT EXISTS 'rejestracje'@'127.0.0.1' IDENTIFIED BY 'rejestracje';
GRANT ALL ON \`$database\`.* TO 'rejestracje'@'localhost', 'rejestracje'@'127.0.0.1';
SQL
mysql -uroot "$database" < app/src/main/resources/schema.sql
