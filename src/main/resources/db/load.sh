#!/usr/bin/env bash
# Creates the repository database afresh and loads the schema and the seed data.
# Usage: bash src/main/resources/db/load.sh [database]   (default: gallarel, as in matrix.properties)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
db=${1:-gallarel}
psql -q -h 127.0.0.1 -U postgres -d postgres -v ON_ERROR_STOP=1 -c "DROP DATABASE IF EXISTS $db WITH (FORCE)" -c "CREATE DATABASE $db"
psql -q -h 127.0.0.1 -U postgres -d "$db" -v ON_ERROR_STOP=1 -f "$here/schema.sql" -f "$here/seed.sql"
