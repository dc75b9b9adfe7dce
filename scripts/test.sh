#!/usr/bin/env bash
# Builds the program and runs every test: prepares what the tests need on this machine, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."

bash stubs/build-lpsolve55j.sh

# Fresh test databases (names from REJESTRACJE_TEST_DB, so parallel checkouts can use their own):
# one for the database tests and one for the program that the tests start.
export REJESTRACJE_TEST_DB="${REJESTRACJE_TEST_DB:-rejestracje_test}"
bash scripts/mariadb.sh "$REJESTRACJE_TEST_DB"
bash scripts/mariadb.sh "${REJESTRACJE_TEST_DB}_program"

mvn -B verify "$@"
