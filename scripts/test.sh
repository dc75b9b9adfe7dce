#!/usr/bin/env bash
# Builds the program and runs every test: prepares what the tests need on this machine, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."

bash stubs/build-lpsolve55j.sh

mvn -B verify "$@"
