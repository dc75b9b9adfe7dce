#!/usr/bin/env bash
# Starts the program on this machine with its stand-ins: MariaDB with the schema and the demo data
# (stubs/demo-data.sql), the MongoDB, CAS and users-API stand-ins, then the program itself.
# Ctrl-C stops everything it started.
set -euo pipefail
cd "$(dirname "$0")/.."

bash stubs/build-lpsolve55j.sh
mvn -B -q -DskipTests install
mvn -B -q -pl app dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="app/target/classes:$(cat app/target/classpath.txt)"

bash scripts/mariadb.sh rejestracje
mysql -uroot rejestracje < stubs/demo-data.sql

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$classpath" pl.edu.velvaro.rejestracje.stubs.MongoStandIn 27017 &
java -cp "$classpath" pl.edu.velvaro.rejestracje.stubs.CasServer 8081 &
java -cp "$classpath" pl.edu.velvaro.rejestracje.stubs.UsersApiServer 8082 &
sleep 2

# dispatch's HTTP client reads the JDK's hostname checker, which JDK 17 keeps unexported.
java -Djava.library.path=stubs/native --add-exports=java.base/sun.security.util=ALL-UNNAMED \
  -cp "$classpath" pl.edu.velvaro.rejestracje.Application
