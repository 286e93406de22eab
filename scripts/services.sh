#!/usr/bin/env bash
# Brings up the real services of the back end on this machine, idempotently: Redis (Debian's
# redis-server), PostgreSQL (the machine's 15/main cluster), the "contact" database and its schema.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v redis-server >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server
fi
redis-cli -h localhost ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes

# pg_isready, not "pg_ctlcluster status": a cluster the machine is still starting is "running" but refuses connections.
pg_isready -q -h localhost || pg_ctlcluster 15 main start || [ $? = 2 ]
for i in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(psql_admin "select 1 from pg_roles where rolname = 'ipu'")" = 1 ] || psql_admin "create user ipu password 'ipu'"
[ "$(psql_admin "select 1 from pg_database where datname = 'ipu_contact'")" = 1 ] || psql_admin "create database ipu_contact owner ipu"
PGPASSWORD=ipu PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U ipu -d ipu_contact -f src/main/resources/schema.sql

for i in $(seq 1 30); do redis-cli -h localhost ping >/dev/null 2>&1 && break; sleep 1; done
echo "Redis and PostgreSQL are up"
