#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages where it is missing, starts it, and prepares the user
# healthcheck with the databases healthcheck (the example's) and healthcheck_test (the tests'),
# each holding the schema. Run as root; running it again changes nothing that is already there.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
[ -n "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'healthcheck'")" ] ||
    as_postgres -c "CREATE ROLE healthcheck LOGIN PASSWORD 'healthcheck'"
for db in healthcheck healthcheck_test; do
    [ -n "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ] ||
        as_postgres -c "CREATE DATABASE $db OWNER healthcheck"
    PGPASSWORD=healthcheck PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -q -h localhost -U healthcheck -d "$db" \
        -f src/main/resources/healthcheck-schema.sql
done
