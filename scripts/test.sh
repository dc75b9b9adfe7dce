#!/usr/bin/env bash
# Builds the program and runs every test: prepares what the tests need on this machine, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."

bash stubs/build-lpsolve55j.sh

# MariaDB for the university database tests: started if not running, then a fresh test database
# (name from REJESTRACJE_TEST_DB, so parallel checkouts can use their own) loaded with the schema.
export REJESTRACJE_TEST_DB="${REJESTRACJE_TEST_DB:-rejestracje_test}"
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do
    mysqladmin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mysql -uroot <<SQL
DROP DATABASE IF EXISTS \`$REJESTRACJE_TEST_DB\`;
CREATE DATABASE \`$REJESTRACJE_TEST_DB\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'rejestracje'@'localhost' IDENTIFIED BY 'rejestracje';
CREATE USER IF NOT EXISTS 'rejestracje'@'127.0.0.1' IDENTIFIED BY 'rejestracje';
GRANT ALL ON \`$REJESTRACJE_TEST_DB\`.* TO 'rejestracje'@'localhost', 'rejestracje'@'127.0.0.1';
SQL
mysql -uroot "$REJESTRACJE_TEST_DB" < 002_rejestracje/src/main/resources/schema.sql

mvn -B verify "$@"
